/*
 * Base activity that wraps every screen in a shared frame. onCreate picks a layout with or without
 * a side drawer, and the overridden setContentView puts subclass content into its drawer_content
 * container, so subclasses must set content only after super.onCreate. When there is no platform
 * action bar and the user is signed in, an ActionBarFragment sits at the top, and each resume
 * refreshes its counters from SpacesApp. Lifecycle events go to SpacesApp, a logout broadcast
 * finishes the activity, and a thin indeterminate progress bar can be laid over the window. Up and
 * back handling depend on the side-menu flag and the top flag.
 */
package com.mt.app.spaces.activities;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.classes.BackPressedStack;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.fragments.ActionBarFragment;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressWarnings("deprecation")
public abstract class AppActivity extends AppCompatActivity {

    /**
     * Title for the closed drawer; setTitle stores it and onDrawerClosed applies it.
     */
    private CharSequence mTitle;
    private CharSequence mSubtitle;
    /**
     * Title for the open drawer; like mTitle, it starts as the activity title.
     */
    private CharSequence mDrawerTitle;

    /**
     * The drawer layout, toggle and menu view are created only with the side-menu layout;
     * otherwise they stay null.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private FrameLayout mDrawerContent;
    private View mMenuView;

    /**
     * One-shot callback set by closeMenu; onDrawerClosed runs it and then clears it.
     */
    private OnMenuClosedListener mOnMenuClosedListener;
    /**
     * Set through setTop; it decides whether the home button opens the drawer or goes up.
     */
    private boolean mTop = false;
    /**
     * onCreate reads this to choose the layout, so setNeedSideMenu changes the layout only if
     * called before super.onCreate; later calls only lock or unlock the drawer.
     */
    private boolean mNeedSideMenu = true;
    /**
     * Non-null only after onCreate or revealActionBar adds the fragment; haveDefaultActionBar
     * tests this.
     */
    ActionBarFragment mActionBar;

    private FrameLayout  mDecorView;
    private ProgressBar mProgressBar;
    /**
     * Kept in a field so setProgressBar and removeProgressBar can remove this same listener again.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mProgressLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    reLayoutProgressBar();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SpacesApp is told before super.onCreate, so it sees the activity before the superclass
        // restores any state.
        SpacesApp.getInstance().onActivityCreated(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        mTitle = mDrawerTitle = getTitle();
        if (getSupportActionBar() != null) {
            mSubtitle = getSupportActionBar().getSubtitle();
        }
        if (mNeedSideMenu) {
            // super.setContentView is needed here, because this class's own setContentView writes
            // into mDrawerContent, which is not set yet.
            super.setContentView(R.layout.drawer);
            mMenuView = findViewById(R.id.side_menu);
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            // The toggle swaps titles when the drawer opens and closes, and draws the drawer
            // indicator on the home button.
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,
                    mDrawerLayout,
                    R.drawable.ic_drawer,
                    R.string.drawer_open,
                    R.string.drawer_close) {

                /** Called when a drawer has settled in a completely closed state. */
                @Override
                public void onDrawerClosed(View view) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(mTitle);
                        getSupportActionBar().setSubtitle(mSubtitle);
                    }
                    supportInvalidateOptionsMenu();
                    // Clearing the listener after one use keeps a later close by the user from
                    // firing it again.
                    if (mOnMenuClosedListener != null) mOnMenuClosedListener.onMenuClosed();
                    mOnMenuClosedListener = null;
                }

                /** Called when a drawer has settled in a completely open state. */
                @Override
                public void onDrawerOpened(View drawerView) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(mDrawerTitle);
                        getSupportActionBar().setSubtitle(null);
                    }
                    supportInvalidateOptionsMenu();
                }
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerLayout.closeDrawer(mMenuView);
        } else {
            // The layout without a drawer must still provide drawer_content for the container
            // found below.
            super.setContentView(R.layout.antidrawer);
        }
        // Both layouts supply this container, and subclass content goes into it through
        // setContentView.
        mDrawerContent = (FrameLayout) findViewById(R.id.drawer_content);
        if (getSupportActionBar() == null) {
            // The fragment stands in for the action bar only for signed-in users and never in
            // MailDialogActivity. The intent extra action_bar_hidden is passed on to it and
            // defaults to false.
            if (!(this instanceof MailDialogActivity) && AppAccountManager.getInstance().isAuth()) {
                mActionBar = new ActionBarFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("action_bar_hidden", getIntent().getBooleanExtra("action_bar_hidden", false));
                mActionBar.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.action_bar, mActionBar).commit();
            }
        } else {
            // When a platform action bar exists, it is styled with the logo, the title and the
            // blue background instead.
            getSupportActionBar().setLogo(R.drawable.logo_with_padding);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_USE_LOGO|ActionBar.DISPLAY_SHOW_TITLE);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(SpacesApp.getInstance()
                    .getResources().getColor(R.color.blue_bg)));
        }
        // close this activity on logout broadcast
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mt.app.spaces.LOGOUT");
        // Only senders holding the named permission can deliver this broadcast; onDestroy
        // unregisters the receiver.
        registerReceiver(mExitReceiver, intentFilter, "com.mtgroup.app.spaces.permission.ACCESS_DATA", null);
    }

    /**
     * A field initializer creates the receiver before onCreate registers it; it finishes the
     * activity only for the logout action.
     */
    private BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mt.app.spaces.LOGOUT".equals(intent.getAction())) {
                AppActivity.this.finish();
            }
        }
    };

    /**
     * Uses the same conditions as onCreate. An existing fragment just has its view made visible;
     * otherwise a new fragment is added, this time without the action_bar_hidden argument.
     */
    public void revealActionBar() {
        if (getSupportActionBar() == null && !(this instanceof MailDialogActivity) && AppAccountManager.getInstance().isAuth()) {
            if (mActionBar != null) {
                mActionBar.getView().setVisibility(View.VISIBLE);
            } else {
                mActionBar = new ActionBarFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.action_bar, mActionBar).commit();
            }
        }
    }

    /**
     * GONE hides the fragment's view and frees its space in the layout; nothing happens when no
     * fragment was added.
     */
    public void hideActionBar() {
        if (getSupportActionBar() == null && !(this instanceof MailDialogActivity) && mActionBar != null) {
            mActionBar.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Removes the old listener and bar first, so repeated calls stack neither. The new bar is full
     * width and 24 px high, since layout params are in pixels. It is added straight to the decor
     * FrameLayout so it floats over the window, and the layout listener repositions it on every
     * global layout.
     */
    public void setProgressBar() {
        mDecorView = (FrameLayout) getWindow().getDecorView();
        mDecorView.getViewTreeObserver().removeGlobalOnLayoutListener(mProgressLayoutListener);
        if(mProgressBar!=null){
            mDecorView.removeView(mProgressBar);
        }
        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 24));
        mProgressBar.setIndeterminate(true);
        mDecorView.addView(mProgressBar);
        ViewTreeObserver vto = mDecorView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(mProgressLayoutListener);
    }

    /**
     * Detaches the listener and the bar from its parent; the field keeps the old bar until
     * setProgressBar replaces it.
     */
    public void removeProgressBar() {
        if(mProgressBar != null) {
            if (mDecorView != null) {
                mDecorView.getViewTreeObserver().removeGlobalOnLayoutListener(mProgressLayoutListener);
            }
            ViewGroup parent = (ViewGroup) mProgressBar.getParent();
            if (parent != null) {
                parent.removeView(mProgressBar);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void reLayoutProgressBar() {
        // Puts the bar 10 px above the top of the content view: content at Y 80 places the 24 px
        // bar from 70 to 94, across the content's top edge. setY exists only from API 11, hence
        // the version check.
        View rootView = mDecorView.findViewById(android.R.id.content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mProgressBar.setY(rootView.getY() - 10);
        }
    }

    /**
     * Shows a shared progress dialog through Toolkit with the loading text; stopLoading hides it.
     */
    public void startLoading() {
        Toolkit.showProgressDialog(R.string.loading, this);
    }

    public void stopLoading() {
        Toolkit.hideProgressDialog();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // SpacesApp adds its state after the superclass has filled outState.
        SpacesApp.getInstance().onActivitySaveInstanceState(this, outState);
    }

    /**
     * Both overrides discard the previous content. They need mDrawerContent from onCreate, so
     * calling them before super.onCreate throws a NullPointerException.
     */
    @Override
    public void setContentView(int layoutResID) {
        mDrawerContent.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, mDrawerContent);
    }

    @Override
    public void setContentView(View view) {
        mDrawerContent.removeAllViews();
        mDrawerContent.addView(view);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // syncState runs after state restore, so the indicator matches whether the drawer came
        // back open or closed.
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null && mNeedSideMenu)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is always stored but reaches the action bar only when there is no drawer or it
        // is closed. While the drawer is open the bar shows mDrawerTitle, and onDrawerClosed
        // applies the stored title later. The null toggle check comes first, so mDrawerLayout is
        // never used in the layout without a drawer.
        mTitle = title;
        if (mDrawerToggle == null || !mDrawerLayout.isDrawerOpen(mMenuView)) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(mTitle);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        mSubtitle = subtitle;
        if (mDrawerToggle == null || !mDrawerLayout.isDrawerOpen(mMenuView)) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setSubtitle(mSubtitle);
        }
    }

    public void setDrawerTitle(CharSequence title) {
        mDrawerTitle = title;
        // Mirror of setTitle: the drawer title is applied at once only while the drawer is open.
        if (mDrawerToggle != null && mDrawerLayout.isDrawerOpen(mMenuView)) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(mDrawerTitle);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Counters reload on every resume, so changes made while another screen was shown appear
        // here.
        if (haveDefaultActionBar()) {
            refreshActionBarCounts();
        }
        SpacesApp.getInstance().onActivityResumed(this);
    }

    private void refreshActionBarCounts() {
        mActionBar.setCount(ActionBarFragment.JOURNAL, SpacesApp.getInstance().getTopCount(ActionBarFragment.JOURNAL));
        mActionBar.setCount(ActionBarFragment.MAIL, SpacesApp.getInstance().getTopCount(ActionBarFragment.MAIL));
        mActionBar.setCount(ActionBarFragment.LENTA, SpacesApp.getInstance().getTopCount(ActionBarFragment.LENTA));
    }

    @Override
    public void onPause(){
        super.onPause();
        SpacesApp.getInstance().onActivityPaused(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        SpacesApp.getInstance().onActivityDestroyed(this);
        // Unregistering here pairs with the registration in onCreate, so the receiver does not
        // outlive the activity.
        if(mExitReceiver != null) unregisterReceiver(mExitReceiver);
    }

    @Override
    public void onStart(){
        super.onStart();
        SpacesApp.getInstance().onActivityStarted(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        SpacesApp.getInstance().onActivityStopped(this);
    }

    public boolean isTop() {
        return mTop;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On a top screen with a drawer, the toggle handles the item first, through an adapter
        // that carries only the item id. Otherwise the home item is always consumed: without a
        // side menu, or when not top, the activity finishes. If it was the only activity of the
        // foreground task, MainActivity is started. A top screen whose toggle declines home does
        // nothing.
        if (mDrawerToggle != null && mNeedSideMenu && mTop && mDrawerToggle.onOptionsItemSelected(getMenuItem(item))) {
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            if (!mNeedSideMenu) {
                finishActivityOrFragment();
            } else if (!mTop) {
                finishActivityOrFragment();
                if (isLast())
                    startActivity(new Intent(this, MainActivity.class));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Top screens show the drawer indicator when a drawer exists and the up arrow otherwise; other
     * screens turn the indicator off and always show the up arrow.
     */
    public void setTop(boolean top) {
        mTop = top;
        if (mTop) {
            if (mDrawerToggle != null && mNeedSideMenu) {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                }
            }
        } else {
            if (mDrawerToggle != null) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        }
    }

    private void finishActivityOrFragment() {
        finish();
    }

    /**
     * Checks the foreground task. One activity with this class as its base gives true; two
     * activities give false.
     */
    private boolean isLast() {
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> l = am.getRunningTasks(1);
        return l.get(0).numActivities == 1
                && l.get(0).baseActivity.getClassName().equals(getClass().getName());
    }

    /**
     * Adapter passed to the drawer toggle: it reports the wrapped item's id and enabled as true.
     * Every other getter returns an empty default, and every setter returns null without storing
     * anything.
     */
    private android.view.MenuItem getMenuItem(final MenuItem item) {
        return new android.view.MenuItem() {

            @Override
            public int getItemId() {
                return item.getItemId();
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public boolean collapseActionView() {
                return false;
            }

            @Override
            public boolean expandActionView() {
                return false;
            }

            @Override
            public ActionProvider getActionProvider() {
                return null;
            }

            @Override
            public View getActionView() {
                return null;
            }

            @Override
            public char getAlphabeticShortcut() {
                return 0;
            }

            @Override
            public int getGroupId() {
                return 0;
            }

            @Override
            public Drawable getIcon() {
                return null;
            }

            @Override
            public Intent getIntent() {
                return null;
            }

            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return null;
            }

            @Override
            public char getNumericShortcut() {
                return 0;
            }

            @Override
            public int getOrder() {
                return 0;
            }

            @Override
            public SubMenu getSubMenu() {
                return null;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public CharSequence getTitleCondensed() {
                return null;
            }

            @Override
            public boolean hasSubMenu() {
                return false;
            }

            @Override
            public boolean isActionViewExpanded() {
                return false;
            }

            @Override
            public boolean isCheckable() {
                return false;
            }

            @Override
            public boolean isChecked() {
                return false;
            }

            @Override
            public boolean isVisible() {
                return false;
            }

            @Override
            public android.view.MenuItem setActionProvider(ActionProvider actionProvider) {
                return null;
            }

            @Override
            public android.view.MenuItem setActionView(int resId) {
                return null;
            }

            @Override
            public android.view.MenuItem setActionView(View view) {
                return null;
            }

            @Override
            public android.view.MenuItem setAlphabeticShortcut(char alphaChar) {
                return null;
            }

            @Override
            public android.view.MenuItem setCheckable(boolean checkable) {
                return null;
            }

            @Override
            public android.view.MenuItem setChecked(boolean checked) {
                return null;
            }

            @Override
            public android.view.MenuItem setEnabled(boolean enabled) {
                return null;
            }

            @Override
            public android.view.MenuItem setIcon(int iconRes) {
                return null;
            }

            @Override
            public android.view.MenuItem setIcon(Drawable icon) {
                return null;
            }

            @Override
            public android.view.MenuItem setIntent(Intent intent) {
                return null;
            }

            @Override
            public android.view.MenuItem setNumericShortcut(char numericChar) {
                return null;
            }

            @Override
            public android.view.MenuItem setOnActionExpandListener(
                    OnActionExpandListener listener) {
                return null;
            }

            @Override
            public android.view.MenuItem setOnMenuItemClickListener(
                    OnMenuItemClickListener menuItemClickListener) {
                return null;
            }

            @Override
            public android.view.MenuItem setShortcut(char numericChar, char alphaChar) {
                return null;
            }

            @Override
            public void setShowAsAction(int actionEnum) {
            }

            @Override
            public android.view.MenuItem setShowAsActionFlags(int actionEnum) {
                return null;
            }

            @Override
            public android.view.MenuItem setTitle(int title) {
                return null;
            }

            @Override
            public android.view.MenuItem setTitle(CharSequence title) {
                return null;
            }

            @Override
            public android.view.MenuItem setTitleCondensed(CharSequence title) {
                return null;
            }

            @Override
            public android.view.MenuItem setVisible(boolean visible) {
                return null;
            }
        };
    }
    public void closeMenu(OnMenuClosedListener onMenuClosedListener) {
        // The listener runs from onDrawerClosed once the drawer has closed, or at once if the
        // drawer is already closed. It must be non-null, and the drawer layout must exist.
        if (mDrawerLayout.isDrawerOpen(mMenuView)) {
            mOnMenuClosedListener = onMenuClosedListener;
            mDrawerLayout.closeDrawer(mMenuView);
        } else {
            onMenuClosedListener.onMenuClosed();
        }
    }

    @Override
    public void onBackPressed() {
        // BackPressedStack gets the key first. If nothing there takes it, an open drawer is
        // closed; otherwise the default back behaviour runs.
        if (!BackPressedStack.getInstance().onBackPressed()) {
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mMenuView))
                mDrawerLayout.closeDrawers();
            else
                super.onBackPressed();
        }
    }

    /**
     * Before onCreate this only picks the layout, since mDrawerLayout is still null. Afterwards it
     * locks the drawer closed or unlocks it, but the layout and toggle from onCreate stay.
     */
    protected void setNeedSideMenu(boolean needSideMenu){
        mNeedSideMenu = needSideMenu;
        if(mDrawerLayout != null) {
            if (mNeedSideMenu) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }
    public boolean isNeedSideMenu(){
        return mNeedSideMenu;
    }

    /**
     * Requires the drawer layout, which exists only when onCreate chose the side-menu layout;
     * closeSideMenu has the same requirement.
     */
    public void switchSideMenu() {
        if (mDrawerLayout.isDrawerOpen(mMenuView)) {
            mDrawerLayout.closeDrawer(mMenuView);
        } else {
            mDrawerLayout.openDrawer(mMenuView);
        }
    }

    public void closeSideMenu() {
        if (mDrawerLayout.isDrawerOpen(mMenuView)) {
            mDrawerLayout.closeDrawer(mMenuView);
        }
    }

    /**
     * True once the custom action bar fragment exists; without it, onResume and setActionBarCount
     * skip count updates.
     */
    public boolean haveDefaultActionBar() {
        return mActionBar != null;
    }

    public void setActionBarCount(int key, int count) {
        if (haveDefaultActionBar()) mActionBar.setCount(key, count);
    }

    /**
     * Callback for closeMenu. It runs once after the drawer has closed, or at once if the drawer
     * was already closed.
     */
    public interface OnMenuClosedListener {
        public void onMenuClosed();
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    protected void refresh(){}
}
