package com.mt.app.spaces.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.mt.app.spaces.R;
import com.mt.app.spaces.activities.RestoreNick.fragments.RestoreNickFragment;

/**
 * Hosts RestoreNickFragment, which returns "ACCOUNT_NAME" and "ACCOUNT_PASS" with RESULT_OK and
 * finishes. Back first steps through the fragment's stages.
 */
public class RestoreNickActivity extends AppActivity {
    private static final String FRAGMENT_RESTORE = "restore";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setNeedSideMenu(false);
        super.onCreate(savedInstanceState);
        setTitle(R.string.restore_nick_title);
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
                    .replace(R.id.fragment_wrapper, new RestoreNickFragment(), FRAGMENT_RESTORE)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        RestoreNickFragment fragment = (RestoreNickFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_RESTORE);
        if (fragment == null || !fragment.OnBackPressed()) {
            super.onBackPressed();
        }
    }
}
