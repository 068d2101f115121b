package com.mt.app.spaces.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.mt.app.spaces.R;
import com.mt.app.spaces.activities.Registration.fragments.RegistrationFragment;

/**
 * Hosts RegistrationFragment, which returns the new contact under "authAccount" with RESULT_OK and
 * finishes.
 */
public class RegistrationActivity extends AppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setNeedSideMenu(false);
        super.onCreate(savedInstanceState);
        setTitle(R.string.registration);
        // Up returns to the login screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FrameLayout contentView = new FrameLayout(this);
        contentView.setId(R.id.fragment_wrapper);
        setContentView(contentView);
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_wrapper, new RegistrationFragment())
                    .commit();
        }
    }
}
