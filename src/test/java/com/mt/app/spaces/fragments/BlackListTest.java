/*
 * Covers the black list screen, which BlackListFragment.start opens inside a WrapActivity. Four
 * bans are more than the site's page of three, so the list only reaches four rows if it loads a
 * second page. The first row is then removed through its dialog. The test checks that the row
 * leaves the list, that observers get the name, and that the site no longer lists it.
 */
package com.mt.app.spaces.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.activities.WrapActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.Observation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The black list screen (BlackListFragment in WrapActivity): pages of the site's list, removal through the site. */
@RunWith(RobolectricTestRunner.class)
public class BlackListTest {
    @Rule public SiteRule site = new SiteRule();

    /**
     * Converts item index k through the adapter's own getAdapterPosition before looking up the
     * view holder. An unbound row has no holder, and reading its itemView then throws.
     */
    static View row(RecyclerView list, int k) {
        return list.findViewHolderForAdapterPosition(((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getAdapterPosition(k)).itemView;
    }

    @Test
    public void allPagesShowAndARemovedUserLeavesTheList() throws Exception {
        Support.signIn("Alisa", "alisa123");
        // Four users with a page size of 3 means two pages must be fetched.
        for (String u : new String[]{"Boris", "Vera", "Gleb", "Zloy"}) Support.ban(u); // the site pages them by 3
        BlackListFragment.start(SpacesApp.getInstance());
        Intent i = shadowOf(SpacesApp.getInstance()).getNextStartedActivity();
        WrapActivity w = Robolectric.buildActivity(WrapActivity.class, i).setup().get();
        RecyclerView list = StickersTest.first(w.findViewById(R.id.fragment_wrapper), RecyclerView.class);
        BaseRecyclerAdapter<?, ?> rows = (BaseRecyclerAdapter<?, ?>) list.getAdapter();
        // Waiting for four rows proves the second page was requested and appended.
        Support.until(() -> rows.size() == 4);
        assertEquals("Boris", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
        assertEquals("навсегда", ((TextView) row(list, 0).findViewById(R.id.time)).getText().toString());
        List<Object> removed = new ArrayList<>();
        // Records the first argument of each event on observer channel 6, which is where the
        // removal is reported.
        Observation.OnActionListener l = (id, args) -> removed.add(args[0]);
        Observation.getInstance().addListener(l, 6);
        row(list, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Support.until(() -> rows.size() == 3);
        // The listener is removed once the row is gone so that it does not catch events from later
        // tests.
        Observation.getInstance().removeListener(l);
        assertEquals(List.of("Boris"), removed);
        // Checks that the removal reached the site as well as the screen.
        assertFalse(Support.call(ApiQuery.get(ApiQuery.getAction("blacklist"))).toString().contains("Boris"));
    }
}
