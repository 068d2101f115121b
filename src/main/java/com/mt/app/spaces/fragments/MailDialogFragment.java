/*
 * Shows one mail conversation as a list anchored at the bottom. A MessagesController loads,
 * refreshes and sends its messages through the inner MessagesAdapter. onCreate subscribes to
 * Observation events for new messages, typing and bans, and onDestroy removes those subscriptions.
 * CHandler drives the typing indicator: START_TYPING sets the flag and schedules STOP_TYPING after
 * TYPING_DELAY. For contacts that are not external, onResume registers the online-status listener
 * and onPause removes it. Tapping a message opens a menu of actions, and some actions post a
 * request and mark the row as sending until the reply arrives.
 */
package com.mt.app.spaces.fragments;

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

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.Notification.NotificationUtils;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.classes.Observation;
import com.mt.app.spaces.classes.OnlineStatusDetector;
import com.mt.app.spaces.controllers.MessagesController;
import com.mt.app.spaces.controllers.RecyclerController;
import com.mt.app.spaces.widgets.MessageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every callback here dereferences getData(), so the contact must already be set; onCreate
 * sets it before the controller or any listener can deliver anything.
 */
public class MailDialogFragment extends RecyclerFragment implements Observation.OnActionListener, RecyclerController.Observer, MessagesController.OnContactUpdatedListener {
    protected static final String TAG = "MailDialogFragment";
    private MessagesController mMessagesController;
    /**
     * List selector read from the "list" argument (default 0); it is passed to the controller's
     * InitParam and to item.getItemActions, so it decides which menu actions a message offers.
     */
    private byte mList;

    /**
     * Ignores the array it receives and rebuilds the subtitle from the current contact state plus
     * mTyping, so a status refresh keeps an active typing indicator; the null check covers
     * callbacks arriving after detach.
     */
    private OnlineStatusDetector.OnLoadedListener mOnlineListener = new OnlineStatusDetector.OnLoadedListener() {
        @Override
        public void onLoaded(SparseArray<OnlineStatusDetector.OnlineLT> array) {
            MailDialogActivity activity = (MailDialogActivity) getActivity();
            if (activity != null) {
                activity.updateSubtitle(getData().isOnline(), mTyping, getData().getLastTime(), getData().getGender());
            }
        }
    };
    /**
     * Created once per fragment and shared by onAction and the typing timer, so all subtitle
     * updates from typing events run through the same queue.
     */
    private CHandler mHandler = new CHandler(this);
    public static final int START_TYPING = 0;
    public static final int STOP_TYPING = 1;
    /**
     * 10000 ms, i.e. ten seconds after the last START_TYPING the indicator is cleared.
     */
    public static final long TYPING_DELAY = 10000;
    /**
     * Read by mOnlineListener so an online-status update does not wipe a typing indicator that
     * CHandler has set.
     */
    public boolean mTyping = false;
    private MessagesAdapter mAdapter;

    /**
     * True only between onResume and onPause; lastInstance points at the fragment most recently
     * resumed.
     */
    public static boolean active = false;
    public static MailDialogFragment lastInstance = null;

    /**
     * The controller's data-change callback does nothing here; scrolling after loads and inserts
     * is handled in MessagesAdapter.newDataLoaded and onItemAdd.
     */
    @Override
    public void onDataChanged(boolean loadMoreVisible, boolean fromEnd) {

    }

    /**
     * Static with a weak reference so delayed STOP_TYPING messages in the queue do not hold the
     * fragment in memory.
     */
    private static class CHandler extends Handler {
        private WeakReference<MailDialogFragment> mReferrence;

        public CHandler(MailDialogFragment context) {
            mReferrence = new WeakReference<MailDialogFragment>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            MailDialogFragment context = mReferrence.get();
            // Drops the message once the fragment is collected or detached, because both cases
            // need the activity to update the subtitle.
            if (context == null || context.getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case START_TYPING:
                    // Cancelling the pending stop extends the indicator on repeated events: START
                    // at 0 s and again at 6 s hides it at 16 s, not at 10 s.
                    removeMessages(STOP_TYPING);
                    context.mTyping = true;
                    ((MailDialogActivity) context.getActivity()).updateSubtitle(context.getData().isOnline(), true, context.getData().getLastTime(), context.getData().getGender());
                    sendEmptyMessageDelayed(STOP_TYPING, TYPING_DELAY);
                    break;
                case STOP_TYPING:
                    context.mTyping = false;
                    ((MailDialogActivity) context.getActivity()).updateSubtitle(context.getData().isOnline(), false, context.getData().getLastTime(), context.getData().getGender());
                    break;
            }
        }
    }

    private ContactModel contact;

    @Override
    public void onAction(int action, Object... params) {
        switch (action) {
            case Observation.ACTION_NEW_MESSAGE:
                // Only messages for this conversation count, and a message whose outer id is
                // already in the adapter is ignored so the same message is not handled twice.
                if (((MessageModel) params[0]).getContact().getContactId() == getData().getContactId()) {
                    if (mAdapter.hasId(((MessageModel) params[0]).getOuterId())) {
                        return;
                    }
                    // An incoming count of zero means no incoming message was recorded before this
                    // one, so the attach button is revealed; the runnable re-checks the activity
                    // because it may be gone when it runs.
                    if (getData().getInCnt() == 0)
                        SpacesApp.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                MailDialogActivity activity = (MailDialogActivity) getActivity();
                                if (activity != null)
                                    activity.getTextarea().getAttachButton().setVisibility(View.VISIBLE);
                            }
                        });
                    // Sound and the read mark happen only while the fragment is in front;
                    // otherwise the read mark waits for onResume.
                    if (isResumed()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                NotificationUtils.playNotification();
                            }
                        });
                        MessagesController.onReadContact((byte) 0, getData().getOuterId(), true);
                    }
                    // A received message ends the contact's typing indicator immediately, without
                    // waiting for the timer.
                    mHandler.sendEmptyMessage(MailDialogFragment.STOP_TYPING);
                }
                break;

            case Observation.ACTION_NEW_SELF_MESSAGE:
                if (((MessageModel) params[0]).getContact().getContactId() == getData().getContactId()) {
                    if (mAdapter.hasId(((MessageModel) params[0]).getOuterId()))
                        return;
                    mHandler.sendEmptyMessage(MailDialogFragment.STOP_TYPING);
                }
                break;

            // Local typing is reported to the server with the CK value and the contact id, and
            // only while the fragment is resumed.
            case Observation.ACTION_TYPING:
                if (!isResumed())
                    return;
                RequestParams request = new RequestParams();
                request.put("method", "typing");
                request.put("CK", SpacesApp.getInstance().getCk());
                request.put("contact", getData().getContactId());
                ApiQuery.post(ApiQuery.getAction("neoapi/mail"), request).execute();
                break;

            case Observation.ACTION_IN_TYPING:
                // This event is matched on the outer id, not the contact id used by the message cases.
                if (((Integer) params[0]) == getData().getOuterId()) {
                    mHandler.sendEmptyMessage(MailDialogFragment.START_TYPING);
                }
                break;

            // Ban sets the cwe message and code 1; unban below resets them to null and -1, but
            // refreshes the activity only when params[0] equals the contact name.
            case Observation.ACTION_USER_BAN:
                getData().setCweMessage(getString(R.string.this_user_was_banned));
                getData().setCweCode((byte) 1);
                if (getActivity() != null)
                    ((MailDialogActivity) getActivity()).updateContact(getData());
                break;
            case Observation.ACTION_USER_UNBAN:
                getData().setCweMessage(null);
                getData().setCweCode((byte) -1);
                if (getActivity() != null)
                    if (getData().getName().equals(params[0]))
                        ((MailDialogActivity) getActivity()).updateContact(getData());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setFromBottom(true) makes the list grow from the bottom; the listeners are registered
        // before the contact is read, so onDestroy's removeListener clears all of them.
        super.onCreate(savedInstanceState);
        setFromBottom(true);
        Observation.getInstance().addListener(this, Observation.ACTION_NEW_MESSAGE);
        Observation.getInstance().addListener(this, Observation.ACTION_NEW_SELF_MESSAGE);
        Observation.getInstance().addListener(this, Observation.ACTION_USER_BAN);
        Observation.getInstance().addListener(this, Observation.ACTION_USER_UNBAN);
        Observation.getInstance().addListener(this, Observation.ACTION_TYPING);
        Observation.getInstance().addListener(this, Observation.ACTION_IN_TYPING);
        Bundle data = getArguments();
        // After recreation the contact and list come from "extra_bundle", which
        // onSaveInstanceState fills with the original arguments.
        if (savedInstanceState != null)
            data = savedInstanceState.getBundle("extra_bundle");
        ContactModel contact = data.getParcelable("data");
        setData(contact);
        setList(data.getByte("list", (byte) 0));
        // The adapter must exist before the controller, which takes it in its constructor; its new
        // count comes from the contact's unread count and steers the first scroll.
        mAdapter = new MessagesAdapter(getActivity());
        mAdapter.setNewCnt(getData().getNewCnt());
        mMessagesController = new MessagesController(mAdapter, new MessagesController.InitParam(getData(), getList()));
        // Initial load is issued immediately on creation with LoadParam(15, 0); the observer and
        // contact listener are attached after it.
        mMessagesController.loadData(new MessagesController.LoadParam(15, 0));
        mMessagesController.addObserver(this);
        mMessagesController.setOnContactUpdatedListener(this);
    }

    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribes every Observation action at once and then tears down the controller.
        Observation.getInstance().removeListener(this);
        mMessagesController.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the original arguments, not the live contact, so changes such as cwe fields do
        // not survive recreation through this bundle.
        outState.putBundle("extra_bundle", getArguments());
    }

    public ContactModel getData() {
        return contact;
    }

    public void setData(ContactModel data) {
        this.contact = data;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        lastInstance = this;
        // External contacts get no online tracking; onPause applies the same check so registration
        // and removal stay paired.
        if (!getData().isExternal()) {
            OnlineStatusDetector.addListener(mOnlineListener);
            setOnlineIds();
        }
        // Cancels the notification with a null tag and id 1, then marks the contact read the same
        // way as a new message received while resumed.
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

    /**
     * Returns the list [1, 2].
     */
    protected List<Integer> getAvails() {
        List<Integer> avails = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            avails.add(i);
        }
        return avails;
    }

    private void setOnlineIds() {
        OnlineStatusDetector.addContact(getData());
    }

    public byte getList() {
        return this.mList;
    }

    public void setList(byte aList) {
        this.mList = aList;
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
        // Default params flagged prepared; onRefresh is called before loadData so the controller
        // resets its state before the reload request.
        MessagesController.LoadParam param = mMessagesController.createDefaultLoadParams();
        param.prepared = true;
        mMessagesController.onRefresh();
        mMessagesController.loadData(param);
    }

    public void onSentMessage(MessageModel output) {
        // Sending is delegated to the controller, which updates the adapter; onItemAdd then
        // scrolls to the bottom.
        mMessagesController.sendMessage(output);
    }

    /**
     * view is set only when itemView is a MessageView, which onImpCreateViewHolder always
     * supplies; message is replaced at each bind, so a click acts on the current row's item.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MessageView view;
        MessageModel message;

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

    @Override
    protected MessagesAdapter createAdapter() {
        return mAdapter;
    }

    /**
     * The adapter is created in onCreate and createAdapter returns that same instance, so the
     * controller and the list share it.
     */
    private class MessagesAdapter extends BaseRecyclerAdapter<ViewHolder, MessageModel> {
        boolean firstShow = true;
        private Context mContext;

        /**
         * Unread count at open, used once by newDataLoaded for the first scroll position.
         */
        public void setNewCnt(int newCnt) {
            this.mNewCnt = newCnt;
        }

        int mNewCnt;

        public MessagesAdapter(Context context) {
            super(MessageModel.class, true);
            mContext = context;
        }

        @Override
        public ViewHolder onImpCreateViewHolder(ViewGroup parent, int viewType) {
            final MessageView view = new MessageView(mContext);
            return new ViewHolder(view);
        }

        @Override
        public void onImpBindViewHolder(ViewHolder holder, int position) {
            final MessageModel message = get(position);
            // Text and layout are prepared on the model before binding so MessageView receives a
            // fully built message.
            message.getPreparedText(null);
            message.generateLayout();
            holder.message = message;
            holder.view.setMessage(message);
        }

        @Override
        public void loadMoreClicked() {
            super.loadMoreClicked();
            // Forwards a "load more" tap to the fragment's loadData, which asks the controller for
            // the next page.
            MailDialogFragment.this.loadData();
        }

        @Override
        public void newDataLoaded() {
            // Stops the pull-to-refresh spinner, then positions the list on the first load only.
            // With 30 items and mNewCnt 5 it scrolls to index 24, the last read message, at the
            // top. With mNewCnt 0, or at least as many unread as items, it scrolls to the last
            // item.
            super.newDataLoaded();
            if (mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);
            if (firstShow) {
                if (mNewCnt == 0) {
                    getListLayoutManager();
                    getListLayoutManager().scrollToPosition(getListLayoutManager().getItemCount() - 1);
                } else {
                    if (getListLayoutManager().getItemCount() <= mNewCnt) {
                        getListLayoutManager().scrollToPosition(getListLayoutManager().getItemCount() - 1);
                    } else {
                        LinearLayoutManager mgr = getListLayoutManager();
                        mgr.scrollToPositionWithOffset(getListLayoutManager().getItemCount() - mNewCnt - 1, 0);
                    }
                }
                changePositionProcessing();
                // Cleared after the first positioning so later pages keep the user's scroll
                // position.
                firstShow = false;
            }
        }

        @Override
        public void onItemAdd() {
            super.onItemAdd();
            // Every inserted item, including sent messages, scrolls the list to the newest row.
            getListLayoutManager().scrollToPosition(getListLayoutManager().getItemCount() - 1);
        }
    }

    public void onListItemClick(View v, final MessageModel item) {
        // The menu is built from the actions for mList; pos indexes the same list, so the
        // adapter's item order must match actions.
        final List<ItemAction> actions = item.getItemActions(mList);
        ArrayAdapter<String> adapter = item.getMenuAdapter(actions);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        final ItemAction action = actions.get(pos);
                        // A local runnable runs first; a non-empty getGet value then also posts a
                        // request with the action's params plus the message id under its
                        // multi-check name.
                        if (action.getRun() != null)
                            action.getRun().run();
                        if (action.getGet() != null && action.getGet().length() > 0) {
                            RequestParams req = action.getPost();
                            req.put(item.getNameForMultiCheck(), item.getOuterId());
                            // Marks the row as sending and rebinds it until the server answers.
                            item.setSending(true);
                            mAdapter.updateItemAt(mAdapter.indexOf(item), item);
                            ApiQuery query = ApiQuery.post(action.getGet(), req)
                                    .onSuccess(new ApiQuery.ApiResponseHandler() {
                                        @Override
                                        public void handle(int statusCode, JSONObject response) {
                                            action.onSuccess();
                                            // Removal is posted to the list view's queue and
                                            // happens only for actions flagged isRemove.
                                            getListView().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (action.isRemove() && item != null)
                                                        mAdapter.remove(item);
                                                }
                                            });
                                        }
                                    })
                                    .onFailure(new ApiQuery.ApiResponseHandler() {
                                        @Override
                                        public void handle(int statusCode, JSONObject response) {
                                            try {
                                                int code = response.getInt("code");

                                                // A not-found code means the message no longer
                                                // exists, so the row is removed rather than
                                                // restored.
                                                if (code == ApiConst.API_CODE.MAIL.ERR_MESSAGE_NOT_FOUND) {
                                                    if (item != null)
                                                        mAdapter.remove(item);
                                                } else {
                                                    // Any other code shows the server's message as a
                                                    // toast and clears the sending state.
                                                    SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), 0);
                                                    item.setSending(false);
                                                    mAdapter.updateItemAt(mAdapter.indexOf(item), item);
                                                }
                                            } catch (JSONException e) {
                                                // An error body without a code clears the sending
                                                // state with no toast.
                                                item.setSending(false);
                                                mAdapter.updateItemAt(mAdapter.indexOf(item), item);
                                            }
                                        }
                                    });
                            query.execute();
                        }
                    }
                });
        alert.show();
    }

    @Override
    public void onContactUpdated(ContactModel actual) {
        // The activity is refreshed with the contact the fragment holds via getData(); the actual
        // argument is not read here.
        MailDialogActivity activity = (MailDialogActivity) getActivity();
        if (activity != null) {
            activity.updateContact(getData());
        }
    }
}
