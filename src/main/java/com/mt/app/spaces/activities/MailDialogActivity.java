/*
 * Runs a one-to-one mail conversation screen for the ContactModel passed in the "data" extra,
 * closing at once when that extra is missing. onCreate builds the toolbar (name, status subtitle,
 * avatar, action menu) and adds two fragments under fixed tags: MailDialogFragment holds the
 * message list, and _TextareaFragment holds the input box, which is left out for system contacts
 * and list code 4. Text typed in the textarea returns through sendMessage, which passes the new
 * message to the list fragment and then resets the textarea. Menu actions run through createDialog
 * and onClick, which must filter the contact's actions the same way so the clicked index matches.
 * Observation events for the same contact id close the screen, and the static openDialog entry
 * point first looks up a contact that has no outer id yet.
 */
package com.mt.app.spaces.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Text.TextObject;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.classes.Observation;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.fragments.MailDialogFragment;
import com.mt.app.spaces.fragments.TextareaFragment;
import com.mt.app.spaces.widgets.AvatarView;
import com.mt.app.spaces.widgets.PopupMenu;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MailDialogActivity extends ChatActivity implements DialogInterface.OnClickListener, Observation.OnActionListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Fragment tags used by getDialog and getTextarea to find the fragments again, including after
     * the activity is recreated.
     */
    private static final String FRAGMENT_DIALOG = "dialog";
    private static final String FRAGMENT_TEXTAREA = "textarea";
    /**
     * Upper bound in characters: sendMessage cuts longer text to this length, and
     * _TextareaFragment reports the same value as its limit.
     */
    private static final int MAX_MESSAGE_LENGTH = 20000;
    protected int keyboardHeight;
    protected boolean isKeyBoardVisible;
    private Toolbar mToolbar;
    protected Drawable mAvatarIcon;
    protected PopupWindow popupWindow;
    ImageButton mActionBarMenuButton;
    private AvatarView mAvaImageView;
    TextView mTitleView;
    TextView mSubtitleView;
    private SwipyRefreshLayout mSwipeRefreshLayout;
    /**
     * List code read from the "list" extra (default 0). It is passed on to the dialog fragment and
     * used to pick item actions, and code 4 hides the textarea.
     */
    private byte list;
    /**
     * Current contact. It is replaced by updateContact, and every UI update reads it through
     * getData.
     */
    private ContactModel data;
    private FrameLayout mTextarea;
    /**
     * Tracks whether the subtitle blink animation is running, so show and hide each act only once
     * per state change.
     */
    private boolean mShowTyping = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTextarea = (FrameLayout) findViewById(R.id.textarea);
        setTop(false);

        setData((ContactModel) getIntent().getParcelableExtra("data"));
        setList(getIntent().getByteExtra("list", (byte) 0));

        // The checks below and the Observation listeners all read getData, so the activity
        // finishes before any of them can run with a null contact.
        if (getData() == null) {
            finish();
            return;
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mActionBarMenuButton = (ImageButton) mToolbar.findViewById(R.id.menu_button);
        mActionBarMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A contact marked new (set by openDialog when the lookup fails) gets no action
                // menu.
                if (getData().isNew()) {
                    return;
                }
                AppCompatDialog dialog = createDialog();
                if (dialog != null) {
                    dialog.show();
                }
            }
        });

        mTitleView = (TextView) mToolbar.findViewById(R.id.title);
        mSubtitleView = (TextView) mToolbar.findViewById(R.id.subtitle);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mAvaImageView = (AvatarView) mToolbar.findViewById(R.id.avatar);
        mAvaImageView.setSquare((byte) 2);
        mAvaImageView.setOnline(getData().isOnline());
        // Placeholder icon, replaced by a drawable of the loaded bitmap once the avatar download
        // completes. Failure and cancel leave the placeholder.
        mAvatarIcon = getResources().getDrawable(R.drawable.ic_empava);
        SpacesApp.getInstance().getImageAvatarLoader().loadImage(getData().getAvatar(),
                ImageSizeUtils.defineTargetSizeForView(new ImageViewAware(mAvaImageView), new ImageSize(512, 512)), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mAvaImageView.setImageBitmap(loadedImage);
                        mAvatarIcon = new BitmapDrawable(getResources(), loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
        mAvaImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only ordinary contacts (not talk, external or system) open their profile page in
                // MainActivity. Clicks on the others do nothing.
                if (!getData().isTalk() && !getData().isExternal() && !getData().isSystem()) {
                    Bundle b = new Bundle();
                    b.putString("url", Const.getDomain() + "/mysite/?name=" + getData().getName());
                    b.putInt("type", MainActivity.RESTORE_INTENT);
                    MainActivity.startMainActivity(SpacesApp.getInstance(), b);
                }
            }
        });


        // Fragments are added only on first creation. After recreation the fragment manager
        // restores them under the same tags.
        if (savedInstanceState == null) {
            Bundle chatBundle = new Bundle();
            chatBundle.putByte("list", getList());
            chatBundle.putParcelable("data", getData());

            mSwipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.messagesRefresh);
            MailDialogFragment chat = new MailDialogFragment();
            chat.setArguments(chatBundle);
            chat.setRefresher(mSwipeRefreshLayout);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.list, chat, FRAGMENT_DIALOG)
                    .commit();

            // Same condition as updateCwe uses to hide the textarea container, so the fragment and
            // its frame stay consistent.
            if (!getData().isSystem() && getList() != 4) {
                TextareaFragment mTextare = new _TextareaFragment();

                Bundle textareaBundle = new Bundle();
                textareaBundle.putString("key", mSendKey);
                textareaBundle.putByte("cwe_code", getData().getCweCode());
                textareaBundle.putCharSequence("cwe_mess", getData().getCweMessage());
                mTextare.setArguments(textareaBundle);

                // A contact with zero incoming messages gets the attach button hidden.
                if (getData().getInCnt() == 0) {
                    textareaBundle.putBoolean("attach_btn_hide", true);
                }

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.textareaFragment, mTextare, FRAGMENT_TEXTAREA)
                        .commit();
            }
        }

        mTitleView.setText(getData().getName());
        // The initial subtitle never shows typing. Later calls from outside can switch it on.
        updateSubtitle(getData().isOnline(), false, getData().getLastTime(), getData().getGender());
        updateCwe();

        Observation.getInstance().addListener(this, Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE);
        Observation.getInstance().addListener(this, Observation.ACTION_MAIL_CONTACT_SWAP);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listeners added at the end of onCreate, so events for this contact no
        // longer reach a destroyed activity.
        Observation.getInstance().removeListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Popup menu clicks are routed to the superclass options-menu handling.
        return super.onOptionsItemSelected(item);
    }


    public byte getList() {
        return list;
    }

    private void setList(byte list) {
        this.list = list;
    }

    public ContactModel getData() {
        return data;
    }

    private void setData(ContactModel data) {
        this.data = data;
    }

    @SuppressLint("SimpleDateFormat")
    public void sendMessage(String text, List<AttachModel> attachs) {
        if (text.length() > MAX_MESSAGE_LENGTH) {
            text = text.substring(0, MAX_MESSAGE_LENGTH);
        }
        MessageModel message = MessageModel.newMessage(text, getData());
        if (attachs != null && !attachs.isEmpty()) {
            message.setAttachments(attachs);
        }
        getDialog().onSentMessage(message);
        getTextarea().onSentMessage();
    }

    public MailDialogFragment getDialog() {
        return (MailDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG);
    }

    @Override
    public TextareaFragment getTextarea() {
        // Uses the same "textarea" tag as FRAGMENT_TEXTAREA. Returns null when the textarea
        // fragment was never added (system contact or list 4).
        return (TextareaFragment) getSupportFragmentManager().findFragmentByTag("textarea");
    }

    private void updateCwe() {
        // Hides the input frame for system contacts and list 4. Otherwise it shows the frame and
        // pushes the contact's cwe message into the textarea, if present.
        if (getData().isSystem() || getList() == 4) {
            mTextarea.setVisibility(View.GONE);
            return;
        }
        mTextarea.setVisibility(View.VISIBLE);
        TextareaFragment tx = getTextarea();
        if (tx != null) {
            tx.setCwe(getData().getCweMessage());
        }
    }

    public void updateSubtitle(boolean isOnline, boolean isTyping, int lastTime, byte gender) {
        // External, system and sync contacts show an empty subtitle and keep their current
        // animation and avatar online state.
        if (getData().isExternal() || getData().isSystem() || getData().isSync()) {
            mSubtitleView.setText(null);
            return;
        }
        // Priority is typing, then online, then last seen. For example, offline with lastTime 1500
        // and gender 1 gives the was_fem_online string, a space and the normalized date. Offline
        // with lastTime 0 gives an empty subtitle.
        mSubtitleView.setText(isTyping ? getString(R.string.typing) : ((isOnline) ? getString(R.string.online) : ((lastTime > 0) ? ((gender == 1) ? getString(R.string.was_fem_online) : getString(R.string.was_online)) + ' ' + Toolkit.normalizeDate(lastTime, true) : "")));

        if (isTyping) {
            showTypingIcon();
        } else {
            hideTypingIcon();
        }

        // The avatar view is null if this runs before onCreate has looked it up.
        if (mAvaImageView != null) {
            mAvaImageView.setOnline(isOnline);
        }
    }

    public void showTypingIcon() {
        if (mShowTyping)
            return;
        // Fades the subtitle between 10% and full opacity every 600 ms, reversing forever until
        // hideTypingIcon clears it.
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1f);
        animation.setDuration(600);
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        mSubtitleView.startAnimation(animation);
        mShowTyping = true;
    }

    public void hideTypingIcon() {
        if (!mShowTyping)
            return;

        mSubtitleView.clearAnimation();
        mShowTyping = false;
    }

    /**
     * A null contact is ignored. Otherwise the stored contact is replaced, the title is
     * re-rendered, the options menu is rebuilt and the textarea visibility and cwe message are
     * refreshed.
     */
    public void updateContact(ContactModel contact) {
        if (contact == null) {
            return;
        }
        setData(contact);
        mTitleView.setText(new TextObject(getData().getName()).prepare());
        supportInvalidateOptionsMenu();

        updateCwe();
    }

    /**
     * Builds a list dialog from the contact's item actions for the current list, keeping only
     * those with a non-empty name. It returns null when none remain, so the menu button then shows
     * nothing. The dialog's click handler is this activity's onClick.
     */
    public AppCompatDialog createDialog() {
        ArrayList<String> list = new ArrayList<>();
        if (getData() != null) {
            List<ItemAction> actions = getData().getItemActions(getList());
            for (ItemAction action : actions) {
                if (!TextUtils.isEmpty(action.getName())) {
                    list.add(action.getName());
                }
            }
        }
        if (list.size() > 0) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            CharSequence[] items = new CharSequence[list.size()];
            b.setItems(list.toArray(items), this);
            if (getData() != null && !TextUtils.isEmpty(getData().getName())) {
                b.setTitle(new TextObject(getData().getName()).prepare());
            }
            AppCompatDialog dialog = b.create();
            return dialog;
        }
        return null;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (getData() != null) {
            // Rebuilds the same name-filtered action list as createDialog so that the clicked
            // position points at the same action.
            List<ItemAction> all = getData().getItemActions(getList());
            List<ItemAction> actions = null;
            if (all != null) {
                actions = new ArrayList<>();
                for (ItemAction item : all) {
                    if (item != null && !TextUtils.isEmpty(item.getName())) {
                        actions.add(item);
                    }
                }
            }
            // `which` indexes the named actions from getItemActions(getList()), as listed by
            // createDialog. Out-of-range values do nothing.
            if (actions != null && which >= 0 && which < actions.size()) {
                final ItemAction action = actions.get(which);
                if (action != null) {
                    // An action may carry a local Runnable, a server request, or both. The
                    // Runnable runs first, before the request is sent.
                    if (action.getRun() != null)
                        action.getRun().run();
                    if (action.getGet() != null && action.getGet().length() > 0) {
                        Toolkit.showProgressDialog(R.string.loading);
                        RequestParams params = action.getPost();
                        // The contact's outer id is added to the action's post params under the
                        // key from getNameForMultiCheck, then posted to the action's URL.
                        params.put(getData().getNameForMultiCheck(), getData().getOuterId());

                        ApiQuery.post(action.getGet(), params)
                                .onSuccess(new ApiQuery.ApiResponseHandler() {
                                    public void handle(int status, JSONObject json) {
                                        action.onSuccess();
                                        // A removing action closes this screen and broadcasts
                                        // REMOVE_CONTACT with the contact, limited to receivers
                                        // holding the app's data permission.
                                        if (action.isRemove()) {
                                            finish();
                                            Intent intent = new Intent();
                                            intent.putExtra("contact", getData());
                                            intent.setAction("com.mt.app.spaces.REMOVE_CONTACT");
                                            sendBroadcast(intent, "com.mt.app.spaces.permission.ACCESS_DATA");
                                        }
                                    }
                                })
                                .onFailure(new ApiQuery.ApiResponseHandler() {
                                    public void handle(int status, JSONObject json) {
                                        try {
                                            // Only an error response with a code is shown
                                            json.getInt("code");
                                            // getInt throws when the response has no "code", so
                                            // only coded errors produce a toast and the rest are
                                            // silently dropped.
                                            SpacesApp.getInstance().showToast(ApiQuery.getCodeString(json), 0);
                                        } catch (JSONException e) {
                                        }
                                    }
                                })
                                .execute();
                    }
                }
            }
        }

    }

    @Override
    public void onAction(int action, final Object... args) {
        switch (action) {
            case Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE:
                // Both event types carry the affected contact's outer id in args[0]. A match
                // closes the screen through the app handler instead of inside the listener call.
                if (((int) args[0] == getData().getOuterId())) {
                    SpacesApp.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
                break;
            case Observation.ACTION_MAIL_CONTACT_SWAP:
                if ((int) args[0] == getData().getOuterId()) {
                    SpacesApp.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
                break;
        }
    }


    /**
     * A contact with outer id 0 or below is first looked up with findContact by user id, under a
     * progress dialog. On success the returned "contact" JSON opens the dialog, and a response
     * without it opens nothing. On request failure the original contact is marked new and opened
     * anyway.
     */
    public static void openDialog(final Context context, final ContactModel contact) {
        if (contact.getOuterId() <= 0) {
            Toolkit.showProgressDialog(R.string.searching_contact, context);
            RequestParams params = new RequestParams();
            params.put("method", "findContact");
            params.put("User_id", contact.getUserId());
            ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params)
                    .onSuccess(new ApiQuery.ApiResponseHandler() {
                        public void handle(int status, JSONObject json) {
                            try {
                                _openDialog(context, new ContactModel(json.getJSONObject("contact")));
                            } catch (JSONException e) {
                            }
                        }
                    })
                    .onFailure(new ApiQuery.ApiResponseHandler() {
                        public void handle(int status, JSONObject json) {
                            contact.setNew(true);
                            _openDialog(context, contact);
                        }
                    })
                    .execute();
        } else {
            _openDialog(context, contact);
        }

    }

    private static void _openDialog(Context context, ContactModel model) {
        Intent d = new Intent(context, MailDialogActivity.class);
        // The model is converted with toContact before going into the "data" extra that onCreate
        // reads.
        d.putExtra("data", model.toContact());
        context.startActivity(d);
    }

    /**
     * Textarea variant that sends through the hosting MailDialogActivity, so it must only be
     * attached to that activity. Its text limit matches MAX_MESSAGE_LENGTH.
     */
    public static final class _TextareaFragment extends TextareaFragment {
        @Override
        protected void sendMessage(String message, List<AttachModel> attaches) {
            ((MailDialogActivity) getActivity()).sendMessage(message, attaches);
        }

        @Override
        protected int getMax() {
            return 10;
        }

        @Override
        protected int getMaxTextLength() {
            return MAX_MESSAGE_LENGTH;
        }

        @Override
        public boolean isHideKeyboard() {
            return false;
        }
    }
}
