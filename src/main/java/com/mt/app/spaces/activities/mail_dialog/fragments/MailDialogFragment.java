/*
 * Shows one mail conversation as a message list, loads and sends messages through a
 * MessagesController, and keeps the host MailDialogActivity's subtitle and contact panel in step
 * with online status, typing and ban events. onCreate reads the contact and list byte from the
 * arguments (or the saved bundle), builds the adapter and controller, and starts the first load.
 * onResume and onPause toggle the static flags and online-status tracking. Events from the
 * Observation bus arrive in onAction, and typing changes go through CHandler. Tapping a message
 * opens a menu of ItemActions whose API calls mark the row as sending, then update or remove it.
 */
package com.mt.app.spaces.activities.mail_dialog.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.classes.Observation;
import com.mt.app.spaces.classes.OnlineStatusDetector;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.controllers.MessagesController;
import com.mt.app.spaces.controllers.RecyclerController;
import com.mt.app.spaces.fragments.RecyclerFragment;
import com.mt.app.spaces.models.mail.ContactModel;
import com.mt.app.spaces.models.mail.MessageModel;
import com.mt.app.spaces.notification.NotificationUtils;
import com.mt.app.spaces.views.MessageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class {@link MailDialogFragment} describe fragment of messages list
 */
public class MailDialogFragment extends RecyclerFragment implements Observation.OnActionListener,
        RecyclerController.Observer, MessagesController.OnContactUpdatedListener {

    /**
     * Message codes handled by CHandler: START_TYPING shows the typing indicator and STOP_TYPING
     * clears it.
     */
    public final static int START_TYPING = 0, STOP_TYPING = 1;
    /**
     * Ten seconds in milliseconds; how long the indicator stays after the last START_TYPING before
     * CHandler clears it by itself.
     */
    public final static long TYPING_DELAY = 10 * 1000;

    /**
     * Static, so every instance shares both: active is true only between onResume and onPause, and
     * lastInstance is set on each resume.
     */
    public static boolean active = false;
    public static MailDialogFragment lastInstance = null;

    protected static final String TAG = "MailDialogFragment";
    /**
     * Passed to MessagesController.InitParam and to getItemActions, so it shapes both loading and
     * the per-message menu.
     */
    private byte mList = 0;

    private ContactModel contact;
    /**
     * Ignores the result array and reads online state, last time and gender from the contact,
     * keeping the current mTyping so a status refresh does not hide the typing indicator.
     */
    private OnlineStatusDetector.OnLoadedListener mOnlineListener = new OnlineStatusDetector.OnLoadedListener() {
        @Override
        public void onLoaded(SparseArray<OnlineStatusDetector.OnlineLT> result) {
            MailDialogActivity activity = (MailDialogActivity) getActivity();
            if (activity != null) {
                activity.updateSubtitle(getData().isOnline(), mTyping, getData().getLastTime(), getData().getGender());
            }
        }
    };

    public boolean mTyping = false;

    private MessagesController mMessagesController;
    private MessagesAdapter mAdapter;
    /**
     * Holds the fragment only weakly, so a pending delayed STOP_TYPING does not keep a destroyed
     * fragment alive.
     */
    private CHandler mHandler = new CHandler(MailDialogFragment.this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFromBottom(true);

        // One registration per event type that onAction handles; a new type needs both a line here
        // and a case there. All are removed in onDestroy.
        Observation.getInstance().addListener(MailDialogFragment.this, 0);
        Observation.getInstance().addListener(MailDialogFragment.this, 1);
        Observation.getInstance().addListener(MailDialogFragment.this, 5);
        Observation.getInstance().addListener(MailDialogFragment.this, 6);
        Observation.getInstance().addListener(MailDialogFragment.this, 9);
        Observation.getInstance().addListener(MailDialogFragment.this, 10);

        // After recreation the bundle saved in onSaveInstanceState replaces the arguments. Either
        // way it must hold a "data" parcelable, since getData() is used without null checks.
        Bundle args = getArguments();
        if (savedInstanceState != null) {
            args = savedInstanceState.getBundle("extra_bundle");
        }

        setData((ContactModel) args.getParcelable("data"));
        setList(args.getByte("list", (byte) 0));

        // Page size 15 matches the first LoadParam below; onItemAdd compares the item count with
        // this limit.
        mAdapter = new MessagesAdapter(getActivity(), 15);
        // The unread count drives the first scroll position in newDataLoaded.
        mAdapter.setNewCnt(getData().getNewCnt());

        mMessagesController = new MessagesController(mAdapter, new MessagesController.InitParam(getData(), getList()));
        mMessagesController.loadData(new MessagesController.LoadParam(15, 0));
        mMessagesController.addObserver(this);
        mMessagesController.setOnContactUpdatedListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops bus events from reaching a fragment whose controller is
        // already destroyed.
        Observation.getInstance().removeListener(this);
        mMessagesController.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("extra_bundle", getArguments());
    }

    public ContactModel getData() {
        return contact;
    }

    public void setData(ContactModel data) {
        this.contact = data;
    }

    @Override
    public void onContactUpdated(final ContactModel data) {
        MailDialogActivity activity = (MailDialogActivity) getActivity();
        if (activity != null) {
            activity.updateContact(getData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        lastInstance = this;
        // External contacts get no online tracking; the listener added here is removed in onPause
        // under the same condition.
        if (!getData().isExternal()) {
            OnlineStatusDetector.addListener(mOnlineListener);
            setOnlineIds();
        }
        // Cancels notification id 1 and reports this contact as read while the dialog is on
        // screen.
        NotificationUtils.cancel(null, 1);
        MessagesController.onReadContact((byte) 0, getData().getOuterId(), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
        if (!getData().isExternal()) {
            OnlineStatusDetector.removeListener(mOnlineListener);
        }
    }

    protected List<Integer> getAvails() {
        List<Integer> list = new ArrayList<>();
        // Produces the list [1, 2].
        for (int i = 1; i <= 2; i++) list.add(i);
        return list;
    }

    private void setOnlineIds() {
        OnlineStatusDetector.addContact(getData());
    }

    public byte getList() {
        return mList;
    }

    public void setList(byte list) {
        mList = list;
    }

    @Override
    public void onDataChanged(boolean emptyData, boolean endListReached) {

    }

    @Override
    public void onClear() {
        mMessagesController.reload();
    }

    @Override
    protected void loadData() {
        mMessagesController.loadData();
    }

    @Override
    protected void refreshData() {

        // Default params are flagged prepared, and onRefresh runs before loadData so the refresh
        // starts from the controller's reset state.
        MessagesController.LoadParam params = mMessagesController.createDefaultLoadParams();
        params.prepared = true;

        mMessagesController.onRefresh();
        mMessagesController.loadData(params);

    }

    public void onSentMessage(MessageModel message) {
        mMessagesController.sendMessage(message);
    }

    @Override
    protected MessagesAdapter createAdapter() {
        // Returns the adapter built in onCreate, so the list and the controller share one
        // instance; it is null if called before onCreate.
        return mAdapter;
    }

    @Override
    public void onAction(int type, Object... args) {
        switch (type) {
            // A message from this contact that is not yet in the adapter: show the attach button
            // if the contact has no incoming messages yet, play a sound and mark read if resumed,
            // and clear typing because the message has arrived.
            case 0:
                MessageModel typingMessage = (MessageModel) args[0];
                if (typingMessage.getContact().getContactId() == getData().getContactId()
                        && !mAdapter.hasId(typingMessage.getOuterId())) {

                    if (getData().getInCnt() == 0) {
                        // Posted to the app handler so the view change runs on the main thread;
                        // the activity may be gone by then, hence the null check.
                        SpacesApp.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                MailDialogActivity activity = (MailDialogActivity) getActivity();
                                if (activity == null) return;
                                activity.getTextarea().getAttachButton().setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    if (isResumed()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                NotificationUtils.playNotification();
                            }
                        });
                        MessagesController.onReadContact((byte) 0, getData().getOuterId(), true);
                    }
                    mHandler.sendEmptyMessage(STOP_TYPING);
                }
                break;
            // Same contact and not-yet-shown test as case 0, but only the typing indicator is
            // cleared.
            case 1:
                MessageModel m = (MessageModel) args[0];
                if (m.getContact().getContactId() == getData().getContactId()
                        && !mAdapter.hasId(m.getOuterId())) {
                    mHandler.sendEmptyMessage(STOP_TYPING);
                }
                break;
            // Puts a ban message on the contact, worded for talks or single users, with code 1,
            // and pushes it to the activity.
            case 5:
                if (getData().isTalk()) {
                    getData().setCweMessage(getString(R.string.this_user_was_banned_in_talk));
                } else {
                    getData().setCweMessage(getString(R.string.this_user_was_banned));
                }
                getData().setCweCode((byte) 1);
                if (getActivity() != null) {
                    ((MailDialogActivity)getActivity()).updateContact(getData());
                }
                break;
            // Clears the ban message and sets code -1 on the contact in every case, but refreshes
            // the activity only when args[0] equals the contact's name.
            case 6:
                getData().setCweMessage(null);
                getData().setCweCode((byte) -1);
                if (getActivity() != null && getData().getName().equals(args[0])) {
                    ((MailDialogActivity)getActivity()).updateContact(getData());
                }
                break;
            // Only while resumed, tells the server that this user is typing to the contact; the
            // request has no success or failure handler.
            case 9:
                if (!isResumed()) break;
                ApiParams params = new ApiParams();
                params.put("method", "typing");
                params.put("CK", SpacesApp.getInstance().getCk());
                params.put("contact", getData().getContactId());
                ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params).execute();
                break;
            case 10:
                // args[0] must be an Integer; it is compared with the contact's outer id, not its
                // contact id.
                if (((Integer) args[0]).intValue() == getData().getOuterId())
                    mHandler.sendEmptyMessage(START_TYPING);
                break;
        }
    }

    public void onListItemClick(View view, MessageModel item) {

        // Actions depend on the list byte; the dialog adapter is built from the same list, so
        // index i in onClick maps directly to actions.get(i).
        final List<ItemAction> actions = item.getItemActions(mList);

        final ArrayAdapter<String> adapter = item.getMenuAdapter(actions);

        final MessageModel item_temp = item;

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        final ItemAction action = actions.get(i);
                        final MessageModel item = item_temp;

                        // The local runnable runs first; the network part follows only if the
                        // action has a non-empty request address.
                        if (action.getRun() != null) action.getRun().run();
                        if (action.getGet() != null && action.getGet().length() > 0) {
                            // The item's outer id is added under its multi-check name, and the row
                            // is marked sending and rebound before the request goes out.
                            ApiParams params = action.getPost();
                            params.put(item.getNameForMultiCheck(), item.getOuterId());
                            item.setSending(true);
                            mAdapter.updateItemAt(mAdapter.indexOf(item), item);
                            ApiQuery.post(action.getGet(), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                                @Override
                                public void handle(int statusCode, JSONObject response) {
                                    action.onSuccess();
                                    // Posted to the list view so the removal runs on the UI thread
                                    // after action.onSuccess.
                                    getListView().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (action.isRemove() && item_temp != null) mAdapter.remove(item_temp);
                                        }
                                    });
                                }
                            }).onFailure(new ApiQuery.ApiResponseHandler() {
                                @Override
                                public void handle(int statusCode, JSONObject response) {
                                    try {
                                        // Code 2007 removes the row just as a successful removal
                                        // would; any other code shows the server's message and
                                        // clears the sending state.
                                        if (response.getInt("code") == 2007) {
                                            if (item_temp != null) mAdapter.remove(item_temp);
                                        } else {
                                            SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), 0);
                                            item_temp.setSending(false);
                                            mAdapter.updateItemAt(mAdapter.indexOf(item_temp), item_temp);
                                        }
                                    } catch (JSONException e) {
                                        // A failure body without an int "code" still clears the
                                        // sending state so the row does not stay stuck.
                                        item_temp.setSending(false);
                                        mAdapter.updateItemAt(mAdapter.indexOf(item_temp), item_temp);
                                    }
                                }
                            }).execute();
                        }
                    }
                }).show();

    }

    /**
     * Runs the typing-indicator state machine on the main looper and drops every message once the
     * fragment is collected or detached.
     */
    private static class CHandler extends Handler {

        private WeakReference<MailDialogFragment> mReferrence;

        public CHandler(MailDialogFragment mailDialogFragment) {
            mReferrence = new WeakReference<>(mailDialogFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MailDialogFragment fragment = mReferrence.get();

            if (fragment == null || fragment.getActivity() == null) {
                return ;
            }

            switch (msg.what) {
                case START_TYPING:
                    // Removing the pending STOP before scheduling a new one extends the indicator:
                    // START at 0s and again at 4s clears it at 14s, not 10s.
                    removeMessages(STOP_TYPING);
                    fragment.mTyping = true;
                    ((MailDialogActivity)fragment.getActivity()).updateSubtitle(fragment.getData().isOnline(), true, fragment.getData().getLastTime(), fragment.getData().getGender());
                    sendEmptyMessageDelayed(STOP_TYPING, TYPING_DELAY);
                    break;
                case STOP_TYPING:
                    fragment.mTyping = false;
                    ((MailDialogActivity)fragment.getActivity()).updateSubtitle(fragment.getData().isOnline(), false, fragment.getData().getLastTime(), fragment.getData().getGender());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inner class, so it reads the fragment's swipe layout and layout manager directly; firstShow
     * limits the initial scroll to the first load.
     */
    private class MessagesAdapter extends BaseRecyclerAdapter<ViewHolder, MessageModel> {

        int mNewCnt;
        boolean firstShow = true;
        int mLimit = 0;

        private Context mContext;

        public MessagesAdapter(Context context, int limit) {
            super(MessageModel.class, true);
            mContext = context;
            mLimit = limit;
        }

        public void setNewCnt(int cnt) {
            mNewCnt = cnt;
        }

        public void setLimit(int limit) {
            mLimit = limit;
        }

        @Override
        public ViewHolder onImpCreateViewHolder(ViewGroup parent, int viewType) {
            MessageView itemView = new MessageView(mContext);
            return new ViewHolder(itemView);
        }

        @Override
        public void onImpBindViewHolder(ViewHolder holder, int position) {
            MessageModel current = get(position);

            // Both are called before the view receives the message, so the layout is ready when
            // MessageView draws it.
            current.getPreparedText(null);
            current.generateLayout();

            holder.message = current;
            holder.view.setMessage(current);
        }

        @Override
        public void loadMoreClicked() {
            super.loadMoreClicked();
            // Asks the fragment to load the next page through the controller after the base class
            // has handled the click.
            MailDialogFragment.this.loadData();
        }

        @Override
        public void newDataLoaded() {
            super.newDataLoaded();
            // Ends any pull-to-refresh animation once data arrives.
            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            if (firstShow && getListLayoutManager() != null) {
                // With no unread messages, or when every loaded item is unread, the list shows the
                // last item. Otherwise, with 15 items and 3 unread, it puts position 11 at the
                // top, the last read message above the three new ones.
                if (mNewCnt == 0) {
                    getListLayoutManager();
                    getListLayoutManager().scrollToPosition(getListLayoutManager().getItemCount() - 1);
                } else if (getListLayoutManager().getItemCount() <= mNewCnt) {
                    getListLayoutManager().scrollToPosition(getListLayoutManager().getItemCount() - 1);
                } else {
                    LinearLayoutManager l = getListLayoutManager();
                    l.scrollToPositionWithOffset(l.getItemCount() - mNewCnt - 1, 0);
                }
                changePositionProcessing();
                firstShow = false;
            }
        }

        @Override
        public void onItemAdd() {
            super.onItemAdd();
            // Fewer items than the page limit means the server has nothing older, so load-more is
            // switched off; the list then scrolls to the newest item.
            if (getItems().size() < mLimit) setNoMoreData(true);
            getListLayoutManager().scrollToPosition(getListLayoutManager().getItemCount() - 1);
        }

    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        MessageView view;
        MessageModel message;

        /**
         * Only a MessageView becomes clickable; message is filled in during binding, and onClick
         * forwards the view and message to onListItemClick.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            if (itemView instanceof MessageView) {
                view = (MessageView) itemView;
                view.setClickable(true);
                view.setFocusable(false);
                view.setFocusableInTouchMode(false);
                view.setBackgroundResource(R.drawable.list_item_bg);
                view.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            onListItemClick(view, message);
        }
    }
}
