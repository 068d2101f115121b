package com.mt.app.spaces.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.mt.app.spaces.Extras;
import com.mt.app.spaces.R;
import com.mt.app.spaces.interfaces.FragmentForWrap;

/**
 * Hosts the one fragment named by the "fragment" extra, with "extra_bundle" as its arguments.
 * "action_bar_hidden" is read from the intent or from that bundle. The hosted fragment sets the
 * result and finishes.
 */
public class WrapActivity extends AppActivity {
    /**
     * A WrapActivity opened from another one returns its OK result through it.
     */
    private static final int REQUEST_NESTED = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getIntent().getBundleExtra(Extras.EXTRA_BUNDLE);
        // AppActivity reads the flag from the intent only, so a flag in the bundle is copied there
        // before super.onCreate builds the bar.
        if (args != null && args.getBoolean(Extras.EXTRA_ACTION_BAR_HIDDEN, false)) {
            getIntent().putExtra(Extras.EXTRA_ACTION_BAR_HIDDEN, true);
        }
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(Extras.EXTRA_ACTION_BAR_HIDDEN, false) && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        FrameLayout contentView = new FrameLayout(this);
        contentView.setId(R.id.fragment_wrapper);
        setContentView(contentView);
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(Extras.EXTRA_FRAGMENT), args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_wrapper, fragment)
                    .commit();
        }
    }

    public static void start(Context context, Bundle args, Class<? extends Fragment> fragmentClass) {
        start(context, args, fragmentClass, true);
    }

    /**
     * With newActivity false inside a WrapActivity, the fragment replaces the current one and goes
     * on the back stack, so its result still reaches the original caller.
     */
    public static void start(Context context, Bundle args, Class<? extends Fragment> fragmentClass, boolean newActivity) {
        if (!newActivity && context instanceof WrapActivity) {
            WrapActivity activity = (WrapActivity) context;
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_wrapper, Fragment.instantiate(activity, fragmentClass.getName(), args))
                    .addToBackStack(null)
                    .commit();
            return;
        }
        Intent intent = new Intent(context, WrapActivity.class);
        intent.putExtra(Extras.EXTRA_FRAGMENT, fragmentClass.getName());
        intent.putExtra(Extras.EXTRA_BUNDLE, args);
        if (context instanceof WrapActivity) {
            ((WrapActivity) context).startActivityForResult(intent, REQUEST_NESTED);
        } else {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NESTED && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    public void goBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    public void onFragmentResume(FragmentForWrap fragment) {
        // A fragment without a title keeps the current one.
        if (fragment.getTitle() != null) {
            setTitle(fragment.getTitle());
        }
        setSubtitle(fragment.getSubtitle());
        setNeedSideMenu(fragment.isNeedSideMenu());
        setTop(fragment.isTop());
    }
}
