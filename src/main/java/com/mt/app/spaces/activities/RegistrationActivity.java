package com.mt.app.spaces.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.mt.app.spaces.R;
import com.mt.app.spaces.activities.Registration.fragments.RegistrationFragment;

/**
 * Hosts RegistrationFragment, which returns the new contact under "authAccount" with RESULT_OK and
 * finishes. RestoreNickActivity hosts its fragment the same way.
 */
public class RegistrationActivity extends AppActivity {
    protected static final String FRAGMENT_TAG = "auth";

    protected int getTitleRes() {
        return R.string.registration;
    }

    protected Fragment createFragment() {
        return new RegistrationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setNeedSideMenu(false);
        super.onCreate(savedInstanceState);
        setTitle(getTitleRes());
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
                    .replace(R.id.fragment_wrapper, createFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }
}
