package com.mt.app.spaces.activities;

import android.support.v4.app.Fragment;

import com.mt.app.spaces.R;
import com.mt.app.spaces.activities.RestoreNick.fragments.RestoreNickFragment;

/**
 * Hosts RestoreNickFragment, which returns "ACCOUNT_NAME" and "ACCOUNT_PASS" with RESULT_OK and
 * finishes. Back first steps through the fragment's stages.
 */
public class RestoreNickActivity extends RegistrationActivity {

    @Override
    protected int getTitleRes() {
        return R.string.restore_nick_title;
    }

    @Override
    protected Fragment createFragment() {
        return new RestoreNickFragment();
    }

    @Override
    public void onBackPressed() {
        RestoreNickFragment fragment = (RestoreNickFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null || !fragment.OnBackPressed()) {
            super.onBackPressed();
        }
    }
}
