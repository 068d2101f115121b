package com.mt.app.spaces.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.classes.MenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J13: the side menu of a screen with a drawer: site, mail, exit. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    @Rule public SiteRule site = new SiteRule();

    @Test
    public void itemsOpenTheSiteAndMailAndExitSignsOut() throws Exception {
        Support.signIn("Alisa", "alisa123");
        ContactsActivity c = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        Support.idle();
        MenuFragment menu = (MenuFragment) c.getSupportFragmentManager().findFragmentById(R.id.side_menu);
        int[] ids = {R.id.site, R.id.mail, R.id.exit};
        assertEquals(ids.length, menu.getListAdapter().getCount());
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], ((MenuItem) menu.getListAdapter().getItem(i)).getId());

        shadowOf(menu.getListView()).performItemClick(0);
        Intent site = shadowOf(c).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, site.getFlags());
        shadowOf(menu.getListView()).performItemClick(1);
        assertEquals(ContactsActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());

        shadowOf(menu.getListView()).performItemClick(2);
        Support.until(() -> !AppAccountManager.getInstance().isAuth());
        assertTrue(c.isFinishing());
        assertFalse(site.getBooleanExtra("no_auth", false));
    }
}
