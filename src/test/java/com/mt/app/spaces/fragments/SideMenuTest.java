/*
 * Covers the side menu in the contact list's drawer. The menu lists site, mail and exit in that
 * order. Site opens MainActivity with only CLEAR_TOP set, mail opens the contacts screen, and exit
 * signs out. Exit is run twice across fresh sign-ins. Each time it must empty the list and the
 * cached contact table, and the database handler thread must stay alive so that the second sign-in
 * can use it.
 */
package com.mt.app.spaces.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.MenuItem;
import com.mt.app.spaces.controllers.RecyclerController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The side menu of a screen with a drawer: site, mail, exit (logout with the contact list open). */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    @Rule public SiteRule site = new SiteRule();

    @Test
    public void itemsOpenTheSiteAndMailAndExitSignsOut() throws Exception {
        Support.signIn("Alisa", "alisa123");
        ContactsActivity c = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // Lets the contacts screen finish its startup work before the menu fragment is looked up.
        Support.idle();
        MenuFragment menu = (MenuFragment) c.getSupportFragmentManager().findFragmentById(R.id.side_menu);
        int[] ids = {R.id.site, R.id.mail, R.id.exit};
        assertEquals(ids.length, menu.getListAdapter().getCount());
        // Checks the ids position by position, so the clicks below at 0, 1 and 2 hit site, mail
        // and exit.
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], ((MenuItem) menu.getListAdapter().getItem(i)).getId());

        shadowOf(menu.getListView()).performItemClick(0);
        Intent site = shadowOf(c).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), site.getComponent().getClassName());
        // The flags must equal CLEAR_TOP exactly; any other flag set on the intent fails this
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, site.getFlags());
        shadowOf(menu.getListView()).performItemClick(1);
        assertEquals(ContactsActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());

        exit(c);
        assertTrue(c.isFinishing());
        // The site intent captured earlier did not carry "no_auth" set to true.
        assertFalse(site.getBooleanExtra("no_auth", false));
        // again, from a fresh sign-in: the database thread that cleared the cache lives on
        Support.signIn("Alisa", "alisa123");
        exit(Robolectric.buildActivity(ContactsActivity.class).setup().get());
    }

    /** Exit from the contact list once its rows show: the list is emptied and the cached rows deleted, nothing throws on the database thread. */
    private static void exit(ContactsActivity c) {
        BaseRecyclerAdapter<?, ?> rows = (BaseRecyclerAdapter<?, ?>) c.getFragment().getListView().getAdapter();
        // Waits for the rows first, so that exit has a populated list and cached table to clear.
        Support.until(() -> rows.size() > 0);
        MenuFragment menu = (MenuFragment) c.getSupportFragmentManager().findFragmentById(R.id.side_menu);
        // Position 2 is exit, by the order checked in the test above.
        shadowOf(menu.getListView()).performItemClick(2);
        SQLiteDatabase db = SpacesApp.getInstance().getSpacDbHelper().getWritableDatabase();
        // Sign-out, the empty adapter and the empty contact table can all arrive at different
        // times, so the test waits for all three together.
        Support.until(() -> !AppAccountManager.getInstance().isAuth() && rows.size() == 0 && DatabaseUtils.queryNumEntries(db, "contact") == 0);
        // Reads the private static database handler by reflection and checks that its looper
        // thread is still alive after the clear.
        assertTrue(ReflectionHelpers.<Handler>getStaticField(RecyclerController.class, "sDbHandler").getLooper().getThread().isAlive());
    }
}
