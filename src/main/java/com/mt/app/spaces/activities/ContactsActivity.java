/*
 * Shows a contacts list fragment, optionally in a send mode where the chosen contact receives
 * shared text or images. onCreate turns an Android share intent into the "send" extras, then
 * runFragment builds a new fragment whose arguments come from setSendData and puts it in the
 * container. Two mail-contact events from Observation refresh the fragment's counters, and
 * updateList rebuilds the fragment only while the activity is resumed.
 */
package com.mt.app.spaces.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.mt.app.spaces.R;
import com.mt.app.spaces.activities.Contacts.fragments.ContactsFragment;
import com.mt.app.spaces.classes.Observation;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;

public class ContactsActivity extends AppActivity implements Observation.OnActionListener {

    private static final String FRAGMENT_LIST = "list";

    ContactsFragment mFragment;

    Button mNewContactBtn;
    View mRootView;

    private String mSendKey;
    private boolean mSend = false;
    private boolean mResumed = false;

    SwipyRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts);

        mSwipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.contactsRefresh);
        mNewContactBtn = (Button) findViewById(R.id.new_contact_btn);

        shareToSend(getIntent());
        mSendKey = getIntent().getStringExtra("send");
        // Send mode is on whenever the send extra is non-empty, whether the caller set it or
        // shareToSend did.
        if (!TextUtils.isEmpty(mSendKey)) mSend = true;
        // The list index defaults to 0 and is cast to byte for runFragment.
        int list = getIntent().getIntExtra("list", 0);

        mRootView = findViewById(R.id.root);

        Observation.getInstance().addListener(this, Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE);
        Observation.getInstance().addListener(this, Observation.ACTION_MAIL_CONTACT_SWAP);

        // Both branches show the same list; send mode only changes the title and skips refreshing
        // the options menu.
        if (mSend) {
            setTitle(R.string.choose_contact);
            runFragment((byte)list, 0);
        } else {
            runFragment((byte)list, 0);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mRootView.requestFocus();
        mResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
    }

    /** Android's share (ACTION_SEND, ACTION_SEND_MULTIPLE) starts the send mode under the extras read below. */
    private static void shareToSend(Intent intent) {
        // A missing MIME type becomes empty, so no branch matches and the intent is left as it
        // came.
        String type = intent.getType() == null ? "" : intent.getType();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && type.startsWith("text/")) {
            intent.putExtra("send", "text").putExtra("text", intent.getStringExtra(Intent.EXTRA_TEXT));
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && type.startsWith("image/")) {
            intent.putExtra("send", "image").putExtra("image", (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) && type.startsWith("image/")) {
            // Multiple items are copied only for image types; other multi-item shares get no send
            // extra.
            intent.putExtra("send", "images").putParcelableArrayListExtra("images", intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
    }

    /**
     * The name extra is moved into the arguments once and removed from the intent, so fragments
     * built later by updateList do not receive it again.
     */
    private Bundle setSendData(Bundle args) {
        if (getIntent().hasExtra("name")) {
            args.putString("name", getIntent().getStringExtra("name"));
            getIntent().removeExtra("name");
        }

        // Outside send mode only the name is passed.
        if (!mSend) return args;

        args.putString("send", mSendKey);
        if ("text".equals(mSendKey)) {
            args.putString("text", getIntent().getStringExtra("text"));
        } else if ("image".equals(mSendKey)) {
            args.putParcelable("image", getIntent().getParcelableExtra("image"));
        } else if ("images".equals(mSendKey)) {
            args.putParcelableArrayList("images", getIntent().getParcelableArrayListExtra("images"));
        }

        return args;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the two addListener calls in onCreate, so events stop reaching a destroyed
        // activity.
        Observation.getInstance().removeListener(this);
    }

    public void updateList(byte list) {
        // Ignored while paused; an update that arrives then is dropped, not queued.
        if (!mResumed) return;
        runFragment(list, 0);
        supportInvalidateOptionsMenu();
    }

    /**
     * Each call builds a fresh fragment, so no list state carries over. A negative list keeps the
     * fragment's own default, and the tag lets getFragment find it.
     */
    private void runFragment(byte list, int item) {
        mFragment = new ContactsFragment();
        mFragment.setPosition(item);

        if (list > -1) mFragment.setList(list);
        mFragment.setRefresher(mSwipeRefreshLayout);
        mFragment.setArguments(setSendData(new Bundle()));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mFragment, FRAGMENT_LIST)
                .commit();

        // Rebound on each run so the button targets the newest fragment.
        mNewContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment.newContactButtonClicked();
            }
        });
    }

    public ContactsFragment getFragment() {
        return (ContactsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST);
    }

    @Override
    public void onAction(int aId, Object... aParams) {
        // Both events only refresh counters on mFragment, the latest fragment built by
        // runFragment.
        switch (aId) {
            case Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE:
                mFragment.updateCounters();
                break;
            case Observation.ACTION_MAIL_CONTACT_SWAP:
                mFragment.updateCounters();
        }
    }
}
