/*
 * An abstract message composer: a length-limited text field, an emoji popup sized like the soft
 * keyboard, an attach menu with an attachment list, and a send button that flies in and out. Text
 * changes post TEXT_CHANGED to a handler, which throttles ACTION_TYPING posts and re-checks the
 * send button; that check then posts SHOW_BUTTON or HIDE_BUTTON back to the same handler. onCreate
 * makes the handler and restores a pending capture URI, and onCreateView binds views and restores
 * text and attachments. onActivityCreated then builds the emoji popup, starts keyboard-height
 * measuring and imports shared content named by the "key" argument. Subclasses supply sendMessage,
 * getMax and getMaxTextLength.
 */
package com.mt.app.spaces.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.Files.FilePickModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.adapters.EmojiPagerAdapter;
import com.mt.app.spaces.classes.Observation;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.Uploader;
import com.mt.app.spaces.widgets.AttachmentEditView;
import com.mt.app.spaces.widgets.EmojiView;
import com.mt.app.spaces.widgets.PopupMenu;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance serves as listener for its own field, buttons, attach menu, attachment count and
 * upload callbacks, so every callback below reaches the same fields.
 */
public abstract class TextareaFragment extends Fragment implements
        TextView.OnEditorActionListener, View.OnClickListener, TextWatcher, View.OnKeyListener,
        PopupMenu.OnMenuItemClickListener, AttachmentEditView.OnCountChangeListener, AttachModel.UploadListener {

    /**
     * Invoked near the end of onCreateView, once all views are bound but before the field is
     * focused and the send button is first evaluated.
     */
    public interface OnViewCreated {
        public void onViewCreated();
    }

    /**
     * Bundle keys written in onSaveInstanceState; ATTACHMENT_URI is read back in onCreate, TEXT
     * and ATTACHMENTS in onCreateView.
     */
    private static final String ATTACHMENT_URI = "attachmentUri";
    private static final String ATTACHMENTS = "attachments";
    private static final String TEXT = "text";

    /**
     * Phrase searched for in setCwe; a match that does not start at index 0 becomes a link to the
     * black list screen.
     */
    private static final String BL_STRING = "чёрный список";

    private ImageView mBtnAttach;
    private View mSend;

    public ImageView getAttachButton() {
        return mBtnAttach;
    }

    /**
     * Message codes handled by CHandler.
     */
    private static final int SHOW_BUTTON = 1;
    private static final int HIDE_BUTTON = 2;
    private static final int TEXT_CHANGED = 0;

    private PopupMenu mAttachPopup;

    private EditText mTextarea;
    private OnViewCreated mOnViewCreated;

    private ImageView mBtnEmoji;

    public ImageView getBtnEmoji() {
        return mBtnEmoji;
    }

    private PopupWindow mPopupWindow;

    public EditText getEditText() {
        return mTextarea;
    }

    public OnViewCreated getOnViewCreated() {
        return mOnViewCreated;
    }

    public void setOnViewCreated(OnViewCreated onViewCreated) {
        this.mOnViewCreated = onViewCreated;
    }

    private View mParentLayout;
    private View mDrawerContent;
    private ViewGroup mPopUpView;

    /**
     * Last keyboard height above 100 px, seeded from a dimension resource and updated by the
     * global layout listener; the emoji popup and the bottom margin both use it.
     */
    private int mKeyboardHeight;
    /**
     * Obscured height from the previous layout pass, used to spot the keyboard closing.
     */
    private int mPreviousHeightDiffrence = 0;
    private boolean isKeyBoardVisible;

    private AttachmentEditView mAttachmentEditView;

    public static final String TAG = "TextareaFragment";

    @Override
    public void onResume() {
        super.onResume();
    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    @Override
    public void onDestroyView() {
        // The listener is on the activity's container, which outlives this view, so it is removed
        // here; otherwise it would keep touching this fragment's popup after the view is gone.
        if (mGlobalLayoutListener != null && mParentLayout != null) {
            mParentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
            mGlobalLayoutListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a queued TEXT_CHANGED so no typing event or button change runs while paused, and
        // closes the popup window.
        mHandler.removeMessages(TEXT_CHANGED);
        mPopupWindow.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Also reached from onEditorAction with mSend, so the keyboard send action passes the same
        // checks as a tap.
        switch (v.getId()) {
            case R.id.btnAttach:
                mAttachPopup.show();
                break;
            case R.id.btnEmoji:

                if (!mPopupWindow.isShowing()) {

                    // Focus makes sure emoji inserted at the selection land in this field.
                    mTextarea.requestFocus();

                    mPopupWindow.setHeight(mKeyboardHeight);

                    // With the keyboard up the popup covers it and needs no margin; without it,
                    // the drawer content is pushed up by the keyboard height so the popup does not
                    // hide it.
                    if (isKeyBoardVisible) {
                        hideMargin();
                    } else {
                        showMargin();
                    }
                    // A failure to show the popup is only logged, and the click is otherwise
                    // ignored.
                    try {
                        mPopupWindow.showAtLocation(mParentLayout, Gravity.BOTTOM, 0, 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                } else {
                    mPopupWindow.dismiss();
                }
                break;

            case R.id.send:
                final String message = mTextarea.getText().toString().trim();

                // Blank text is allowed only with attachments: "   " plus one attachment sends ""
                // with that attachment.
                if (TextUtils.isEmpty(message)) {
                    if (mAttachmentEditView == null || mAttachmentEditView.getAttachments().isEmpty()) {
                        Toast.makeText(getActivity(),
                                R.string.text_id_empty,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Sending is refused while any attachment is still loading.
                if (mAttachmentEditView != null && mAttachmentEditView.isLoading()) {
                    Toast.makeText(getActivity(), R.string.wait_is_loading, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The field is not cleared here; onSentMessage does that once the subclass reports
                // success.
                sendMessage(message, mAttachmentEditView == null ? null : mAttachmentEditView.getAttachments());

                break;
        }

    }

    protected abstract void sendMessage(String text, List<AttachModel> drawables);

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            onClick(mSend);
        }
        // Returning false leaves the editor's default handling in place.
        return false;
    }


    /**
     * Holds the fragment weakly so queued messages do not keep it alive; a message arriving after
     * it was collected is ignored.
     */
    private static class CHandler extends Handler {

        private WeakReference<TextareaFragment> mTarget;

        public CHandler(TextareaFragment target) {
            mTarget = new WeakReference<TextareaFragment>(target);
        }

        /**
         * At most one typing event per 5000 ms.
         */
        private static final long TYPING_DELAY = 5000;
        private long mLastTyping = 0;

        @Override
        public void handleMessage(Message msg) {
            final TextareaFragment textareaFragment = mTarget.get();
            if (textareaFragment == null) {
                return;
            }
            switch (msg.what) {
                case TEXT_CHANGED:
                    Date date = new Date();

                    // Since mLastTyping starts at 0, the first change at time T posts; a change at
                    // T+2000 does not (T-3000 is not above T), one at T+6000 does.
                    if (date.getTime() - TYPING_DELAY > mLastTyping) {
                        // typing notification event
                        Observation.getInstance().post(Observation.ACTION_TYPING);
                        mLastTyping = date.getTime();

                        Log.d(TAG, "Typing");
                    }

                    textareaFragment.invalidateSendBtn();
                    break;
                case SHOW_BUTTON:

                    // The button may not exist yet, so show and hide are skipped without it.
                    if (textareaFragment.mSend == null) break;
                    textareaFragment.mSend.clearAnimation();

                    final Animation flyInAnimation = AnimationUtils.loadAnimation(textareaFragment.getActivity(),
                            R.anim.fly_in);
                    flyInAnimation.setDuration(200);

                    // Visibility changes at once, so a later invalidateSendBtn sees the button as
                    // shown and queues no second SHOW_BUTTON.
                    textareaFragment.mSend.setVisibility(View.VISIBLE);
                    textareaFragment.mSend.startAnimation(flyInAnimation);

                    break;
                case HIDE_BUTTON:

                    if (textareaFragment.mSend == null) break;

                    textareaFragment.mSend.clearAnimation();

                    final Animation flyAwayAnimation = AnimationUtils.loadAnimation(textareaFragment.getActivity(),
                            R.anim.fly_away);
                    flyAwayAnimation.setDuration(200);

                    // The button stays VISIBLE until this animation ends, so text typed during the
                    // fly-away makes invalidateSendBtn see no change; the re-check at the end
                    // sends the SHOW_BUTTON that was skipped.
                    flyAwayAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            TextareaFragment fragment = mTarget.get();
                            if (fragment != null && fragment.mSend != null) {
                                fragment.mSend.setVisibility(View.INVISIBLE);
                                // Text may have been typed while the button was flying away.
                                fragment.invalidateSendBtn();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    textareaFragment.mSend.startAnimation(flyAwayAnimation);
                    break;
            }
        }
    }

    private CHandler mHandler;

    /**
     * The button should show when trimmed text is non-empty or any attachment exists; a message is
     * posted only when that differs from the current visibility, and an identical queued command
     * is dropped first. Needs the views from onCreateView.
     */
    protected void invalidateSendBtn() {

        boolean needSetVisible = TextUtils.getTrimmedLength(mTextarea.getText()) != 0
                || !getAttachmentEditView().getAttachments().isEmpty();

        boolean current = mSend.getVisibility() == View.VISIBLE;
        if (current != needSetVisible) {
            int cmd = needSetVisible ? SHOW_BUTTON : HIDE_BUTTON;
            mHandler.removeMessages(cmd);
            mHandler.sendEmptyMessage(cmd);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    public void setText(CharSequence text) {
        mTextarea.setText(text);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change only queues a message; the typing throttle and button check run from the
        // handler.
        if (mHandler != null)
            mHandler.sendEmptyMessage(TEXT_CHANGED);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // "key" chooses what to import from the activity's intent: "text", "image" or "images".
        // Without arguments it is "", and a missing key gives null; TextUtils.isEmpty skips both.
        String key = getArguments() == null ? "" : getArguments().getString("key");

        // Views already exist here, so the notice text is applied at once.
        if (getArguments() != null)
            setCwe(getArguments().getCharSequence("cwe_mess"));

        // Both views belong to the activity: the container anchors the popup and is measured for
        // the keyboard, the drawer layout receives the bottom margin.
        mParentLayout = getActivity().findViewById(R.id.container);
        mDrawerContent = getActivity().findViewById(R.id.drawer_layout);

        mPopUpView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.emoticons_popup, null);

        final EmojiView emojiView = new EmojiView(getActivity(), new EmojiPagerAdapter.KeyClickListener() {
            @Override
            public void keyClickedIndex(CharSequence emoticonCode) {
                // Each emoji code is inserted at the cursor's start position.
                mTextarea.getText().insert(mTextarea.getSelectionStart(), emoticonCode);
            }
        });
        mPopUpView.addView(emojiView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Seeding gives the popup a height before any keyboard has been measured.
        changeKeyboardHeight((int) getResources().getDimension(R.dimen.keyboard_height));
        checkKeyboardHeight(mParentLayout);
        // Full width and not focusable, so the field keeps focus and keyboard input while the
        // popup is open.
        mPopupWindow = new PopupWindow(mPopUpView, -1, mKeyboardHeight, false);

        mPopUpView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Synthesises a delete key press on the field so the back key erases like keyboard
                // backspace; onKey lets delete through, so the popup stays open.
                KeyEvent event = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
                mTextarea.dispatchKeyEvent(event);
            }
        });
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal, from any path, resets the drawer margin.
                hideMargin();
            }
        });
        mTextarea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow.isShowing())
                    mPopupWindow.dismiss();
            }
        });
        mBtnEmoji.setOnClickListener(this);

        // Only the key's presence matters; onCountChange can make the button visible again later.
        if (getArguments() != null && getArguments().containsKey("attach_btn_hide"))
            mBtnAttach.setVisibility(View.INVISIBLE);


        List<AttachModel> attachModels = new ArrayList<AttachModel>();
        List<FilePickModel> list = new ArrayList<FilePickModel>();

        if (!TextUtils.isEmpty(key)) {
            Intent i = new Intent();

            // The shared text becomes the field's content through setText, so the send button
            // updates via onTextChanged.
            if ("text".equals(key)) {
                setText(getActivity().getIntent().getStringExtra(key));
            } else if ("image".equals(key)) {
                FilePickModel m = new FilePickModel();
                m.setUrl(((Uri) getActivity().getIntent().getParcelableExtra(key)).toString());
                list.add(m);
                i.putExtra("list", (Serializable) list);
                attachModels.addAll(getUploader().parseAttachment(1000, i));
            } else if ("images".equals(key)) {
                // Same wrapping for each Uri in the shared list, parsed in one call.
                for (Uri f : getActivity().getIntent().<Uri>getParcelableArrayListExtra(key)) {
                    FilePickModel m = new FilePickModel();
                    m.setUrl(f.toString());
                    // a picture is its own preview (an empty one made every image a duplicate of the first)
                    m.setPreviewUrl(f.toString());
                    list.add(m);
                }
                i.putExtra("list", (Serializable) list);
                attachModels.addAll(getUploader().parseAttachment(1000, i));
            }
        }

        // Each parsed attachment goes into the attachment view, which drives onCountChange.
        if (!attachModels.isEmpty()) {
            for (AttachModel model : attachModels) {
                addAttachment(model);
            }
        }
    }


    /**
     * Attachment limit, used by the uploader, the attachment view and the remaining-slot count in
     * onMenuItemClick.
     */
    protected abstract int getMax();

    /**
     * Text limit enforced by the field's length filter.
     */
    protected abstract int getMaxTextLength();

    /**
     * On every layout pass the obscured height is the root view height minus the visible frame
     * bottom; e.g. 1920 - 1100 = 820 marks the keyboard visible with height 820. A drop of more
     * than 50 px, such as 820 to 0, means the keyboard closed, so the popup is dismissed. The
     * listener is kept in a field so onDestroyView can remove it.
     */
    private void checkKeyboardHeight(final View parentLayout) {

        parentLayout
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(mGlobalLayoutListener =
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                Rect r = new Rect();
                                parentLayout.getWindowVisibleDisplayFrame(r);
                                int screenHeight = parentLayout.getRootView()
                                        .getHeight();
                                int heightDifference = screenHeight
                                        - (r.bottom);

                                if (mPreviousHeightDiffrence - heightDifference > 50) {
                                    mPopupWindow.dismiss();
                                }
                                mPreviousHeightDiffrence = heightDifference;
                                // Up to 100 px counts as no keyboard.
                                if (heightDifference > 100) {
                                    isKeyBoardVisible = true;
                                    changeKeyboardHeight(heightDifference);
                                } else {
                                    isKeyBoardVisible = false;
                                }
                            }
                        });

    }

    /**
     * Only values above 100 are stored, so a closed keyboard never shrinks the popup's height; the
     * last measured height stays.
     */
    private void changeKeyboardHeight(int heightDifference) {
        if (heightDifference > 100) {
            mKeyboardHeight = heightDifference;
        }
    }

    /**
     * Reserves space under the drawer content equal to the keyboard height, so a popup shown
     * without the keyboard sits where the keyboard would be.
     */
    private void showMargin() {
        ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams)
                mDrawerContent.getLayoutParams());

        lp.bottomMargin = mKeyboardHeight;

        mDrawerContent.requestLayout();

    }

    /**
     * Removes that space; called on every popup dismissal and when the popup opens over a visible
     * keyboard.
     */
    private void hideMargin() {
        ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams)
                mDrawerContent.getLayoutParams());

        lp.bottomMargin = 0;
        mDrawerContent.requestLayout();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // While the emoji popup is open, any key other than delete only closes it and is consumed.
        if (mPopupWindow.isShowing() && keyCode != KeyEvent.KEYCODE_DEL) {
            mPopupWindow.dismiss();
            return true;
        }
        // False lets the key, including the popup's synthetic delete, reach the field's normal
        // handling.
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The uploader may pick only the remaining slots: with getMax() 10 and 3 attached, the
        // limit is 7.
        getUploader().setLimit(getMax() - getAttachmentEditView().getAttachments().size());
        // The uploader gets -2 for TextEditorFragment and -1 otherwise; items it does not handle
        // fall back to the default options handling.
        return getUploader().onMenuItemClick(item, this instanceof TextEditorFragment ? -2 : -1) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each parsed attachment is added, and unfinished ones get this fragment as upload
        // listener so failures reach onFailed. The finally clears the pending capture URI even if
        // parsing throws.
        if (resultCode == Activity.RESULT_OK) {
            try {
                List<AttachModel> list = getUploader().parseAttachment(requestCode, data);
                if (!list.isEmpty()) {
                    for (AttachModel m : list) {
                        addAttachment(m);
                        if (!m.isLoaded())
                            m.addUploadListener(this);
                    }
                }
            } finally {
                getUploader().setAttachmentUri(null);
            }
        }

        // Also clears it for cancelled or failed results.
        getUploader().setAttachmentUri(null);
    }

    @Override
    public void onProgress(AttachModel attachModel, int progress, int max) {

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onFailed(AttachModel attachModel, Exception e) {
        // Upload errors are shown through the uploader's alert.
        getUploader().alertError(getActivity(), e);
    }

    @Override
    public void onUploaded(AttachModel attachModel) {

    }

    public EditText getTextEdit() {
        return mTextarea;
    }

    /**
     * Created lazily on first use, which can be in onCreate when restoring a URI, so getMax must
     * already answer there and an activity must be attached.
     */
    public Uploader getUploader() {
        if (mUploader == null) {
            mUploader = new Uploader(getActivity(), this, getMax());
        }
        return mUploader;
    }

    private Uploader mUploader;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are dropped when no uploader has been created yet.
        if (mUploader != null) {
            mUploader.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Subclasses may supply another layout, but it must contain textarea, btnEmoji, btnAttach,
     * attachmentEditView, ft_root, cwe and send, because onCreateView uses each of them without
     * null checks.
     */
    protected View createMainView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_textarea, group, false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = createMainView(inflater, group, savedInstanceState);

        mTextarea = (EditText) view.findViewById(R.id.textarea);
        mTextarea.setOnEditorActionListener(this);
        // Text beyond getMaxTextLength, typed or pasted, is cut off by the filter.
        mTextarea.setFilters(new InputFilter[] {new InputFilter.LengthFilter(getMaxTextLength())});
        mTextarea.addTextChangedListener(this);
        mTextarea.setOnKeyListener(this);

        // The watcher is already attached, so restoring text here also queues TEXT_CHANGED.
        if (savedInstanceState != null)
            mTextarea.setText(savedInstanceState.getCharSequence(TEXT));

        mBtnEmoji = (ImageView) view.findViewById(R.id.btnEmoji);
        mBtnAttach = (ImageView) view.findViewById(R.id.btnAttach);
        mBtnAttach.setOnClickListener(this);

        mAttachmentEditView = (AttachmentEditView) view.findViewById(R.id.attachmentEditView);
        mAttachmentEditView.setOnCountChangeListener(this);

        // Saved attachments are restored before the limit is set.
        if (savedInstanceState != null)
            mAttachmentEditView.setParcelableAttachments(savedInstanceState.getParcelableArrayList(ATTACHMENTS));
        mAttachmentEditView.setMax(getMax());

        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.PopupMenuWhite_Spaces);
        mAttachPopup = new PopupMenu(wrapper, mBtnAttach);
        mAttachPopup.getMenuInflater().inflate(R.menu.attach, mAttachPopup.getMenu());
        mAttachPopup.setOnMenuItemClickListener(this);

        mRoot = view.findViewById(R.id.ft_root);
        mCwe = (TextView) view.findViewById(R.id.cwe);
        // Needed for the clickable span added in setCwe to receive taps.
        mCwe.setMovementMethod(LinkMovementMethod.getInstance());

        mSend = view.findViewById(R.id.send);
        mSend.setOnClickListener(this);

        // Starts hidden but keeps its layout space; invalidateSendBtn decides whether it flies in.
        if (mSend.getVisibility() == View.VISIBLE)
            mSend.setVisibility(View.INVISIBLE);

        if (getOnViewCreated() != null)
            getOnViewCreated().onViewCreated();

        setFieldFocused(true);

        // e.g. restored non-blank text or attachments queue SHOW_BUTTON right away.
        invalidateSendBtn();
        return view;
    }

    private TextView mCwe;

    private View mRoot;

    private void addAttachment(AttachModel model) {
        getAttachmentEditView().addAttachment(model);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler exists before onCreateView, so text listeners set up there always find it.
        if (mHandler == null)
            mHandler = new CHandler(TextareaFragment.this);

        if (savedInstanceState != null) {
            // onSaveInstanceState writes "" when there is no URI, so an empty value means none.
            String attachmentUri = savedInstanceState.getString(ATTACHMENT_URI);
            if (!TextUtils.isEmpty(attachmentUri)) {
                Log.v("RESTOrE", attachmentUri);
                getUploader().setAttachmentUri(Uri.parse(attachmentUri));
            } else {
                Log.v("RESTOrE", "null");

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Calling getUploader here can create the uploader if none exists yet.
        outState.putParcelableArrayList(ATTACHMENTS, mAttachmentEditView.getParcelableAttachments());
        outState.putCharSequence(TEXT, mTextarea.getText().toString());
        outState.putString(ATTACHMENT_URI, getUploader().getAttachmentUri() == null ? "" : getUploader().getAttachmentUri().toString());
    }

    @Override
    public void onCountChange(int count) {
        // The attach button is removed from layout once no more can be attached; the send check
        // follows because attachments alone can show the button.
        mBtnAttach.setVisibility(getAttachmentEditView().canAttach() ? View.VISIBLE : View.GONE);
        invalidateSendBtn();
    }

    /**
     * Clearing the text fires onTextChanged, which hides the send button through the handler.
     */
    public void onSentMessage() {
        mTextarea.setText("");
        mAttachmentEditView.clear();

        if (isHideKeyboard()) {
            Toolkit.hideKeyboard(mTextarea);
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    }

    /**
     * Subclasses override this to return false to keep the keyboard and popup open after sending.
     */
    public boolean isHideKeyboard() {
        return true;
    }

    /**
     * Non-empty text shows the notice and hides the whole input root; empty text does the reverse.
     * Calls made before onCreateView are ignored. If the phrase starts at index 12, the span
     * covers 12 to 12 plus the phrase length and opens the black list screen.
     */
    public void setCwe(CharSequence cweText) {
        if (mCwe == null || mRoot == null) {
            return;
        }

        if (TextUtils.isEmpty(cweText)) {
            mCwe.setVisibility(View.GONE);
            mRoot.setVisibility(View.VISIBLE);
        } else {
            mCwe.setVisibility(View.VISIBLE);
            mRoot.setVisibility(View.GONE);
            int blIndex = TextUtils.indexOf(cweText, BL_STRING);
            if (blIndex > 0) {
                int end = blIndex + BL_STRING.length();
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(cweText);
                ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        BlackListFragment.start(getActivity());
                    }
                }, blIndex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                cweText = ssb;
            }
            mCwe.setText(cweText);
        }
    }

    /**
     * Focus is requested 600 ms later via the field's queue, and only if it is not already
     * focused; clearing focus happens only while the keyboard is hidden.
     */
    public void setFieldFocused(final boolean fieldFocused) {
        if (mTextarea == null) {
            return;
        }
        if (fieldFocused) {
            if (!mTextarea.isFocused()) {
                mTextarea.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mTextarea != null) {
                            try {
                                mTextarea.requestFocus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 600);
            }
        } else {
            if (mTextarea.isFocused() && !isKeyBoardVisible) {
                mTextarea.clearFocus();
            }
        }
    }

    public AttachmentEditView getAttachmentEditView() {
        return mAttachmentEditView;
    }
}
