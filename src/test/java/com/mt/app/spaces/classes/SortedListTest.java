/*
 * Checks the sorted list behind BaseRecyclerAdapter the way the contact list fills it. Contacts
 * sort by mtime, newest first, and a second page replaces items with the same nid instead of
 * adding them. An item whose mtime changes moves when it is updated in place. The helpers build
 * minimal contacts and an adapter whose holders do nothing, and names() turns the order into one
 * string for the asserts.
 */
package com.mt.app.spaces.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** SortedList as the contacts list uses it: through BaseRecyclerAdapter, filled the way RecyclerController and ContactsController fill it. */
@RunWith(RobolectricTestRunner.class)
public class SortedListTest {

    /**
     * Only nid, name and mtime are set. In these tests nid is the identity that getItemById and
     * deduplication use, and mtime is the sort key.
     */
    static ContactModel contact(int nid, String name, int mtime) throws Exception {
        return new ContactModel(new JSONObject().put("nid", nid).put("name", name).put("mtime", mtime));
    }

    static BaseRecyclerAdapter<RecyclerView.ViewHolder, ContactModel> adapter() {
        // Binding does nothing, because the tests read order through getItems, not through views.
        return new BaseRecyclerAdapter<RecyclerView.ViewHolder, ContactModel>(ContactModel.class, false) {
            @Override
            public RecyclerView.ViewHolder onImpCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onImpBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
        };
    }

    static String names(BaseRecyclerAdapter<?, ContactModel> a) {
        StringBuilder sb = new StringBuilder();
        // Joins the names with commas in list order, so a whole ordering can be checked with one
        // assert.
        for (ContactModel c : a.getItems().toArray()) sb.append(sb.length() > 0 ? "," : "").append(c.getName());
        return sb.toString();
    }

    @Test
    public void cachedThenNetworkPageKeepsNewestFirstWithoutDuplicates() throws Exception {
        BaseRecyclerAdapter<RecyclerView.ViewHolder, ContactModel> a = adapter();
        // the cached page, then the network page: Boris unchanged, Gleb with a newer message since the cache
        a.addAll(Arrays.asList(contact(104, "Gleb", 100), contact(103, "Vera", 300), contact(102, "Boris", 200)));
        assertEquals("Vera,Boris,Gleb", names(a));
        ContactModel boris = contact(102, "Boris", 200), gleb = contact(104, "Gleb", 400);
        // Boris keeps mtime 200 and stays in place, but the new instance replaces the old one.
        // Gleb's 400 lifts him above Vera's 300.
        a.addAll(Arrays.asList(boris, gleb));
        assertEquals("Gleb,Vera,Boris", names(a));
        // The item held now is the newer object from the second page, not the cached one.
        assertSame(boris, a.getItemById(102));
        assertSame(gleb, a.get(0));
    }

    @Test
    public void newMessageMovesTheContactUpAndCachedIndexFollows() throws Exception {
        BaseRecyclerAdapter<RecyclerView.ViewHolder, ContactModel> a = adapter();
        ContactModel boris = contact(102, "Boris", 200), vera = contact(103, "Vera", 100);
        a.addAll(Arrays.asList(boris, vera, contact(104, "Gleb", 300)));
        // The order is Gleb 300, Boris 200, Vera 100, so Vera's cached index is 2.
        assertEquals(2, a.indexOfCached(vera));
        // ContactsController.addNewMessage: index first, then the new mtime, then updateItemAt
        int pos = a.indexOf(vera);
        vera.setMtime(500);
        a.updateItemAt(pos, vera);
        assertEquals("Vera,Gleb,Boris", names(a));
        // The cached indexes follow the move: Vera 0, Gleb 1, Boris 2.
        assertEquals(0, a.indexOfCached(vera));
        assertEquals(2, a.indexOfCached(boris));
        a.remove(a.getItemById(104));
        // Removing Gleb shifts Boris from 2 to 1.
        assertEquals(1, a.indexOfCached(boris));
        // A contact that is not in the list gives -1, even when it has the removed item's nid and
        // mtime.
        assertEquals(-1, a.indexOfCached(contact(104, "Gleb", 300)));
        assertNull(a.getItemById(104));
        // removeItemAt returns the item it took out.
        assertSame(vera, a.removeItemAt(0));
        assertEquals("Boris", names(a));
    }
}
