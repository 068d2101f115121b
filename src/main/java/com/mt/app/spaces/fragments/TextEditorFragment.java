/*
 * Runs an editor screen for writing an entry or a reply and hands the result back to the calling
 * activity. It reads initial text, a quoted reply and attachments from its arguments, and its
 * toolbar buttons wrap the current selection in bracket markup tags, some through colour or link
 * dialogs. Views are looked up in onCreateView and get their listeners in onActivityCreated, so
 * that order must hold. The send menu item packs text, title, reply id, attachments and poll id
 * into a RESULT_OK Intent and finishes the activity. A length counter appears near the limit, and
 * the window's soft input mode is changed only while the fragment is resumed.
 */
package com.mt.app.spaces.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;
import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.activities.WrapActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.interfaces.FragmentForWrap;
import com.mt.app.spaces.widgets.AnimatedTextView;
import com.mt.app.spaces.widgets.FloatingTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Фрагмент для написания записей
 */
public class TextEditorFragment extends TextareaFragment implements FragmentForWrap {
    /**
     * -1 means no reply. getTitle tests for a value above zero, so 0 is also treated as a new
     * entry.
     */
    private int mReplyId = -1;
    private AnimatedTextView mReplyView;
    /**
     * The body limit of 20000 is used as an input filter and is also returned from
     * getMaxTextLength. The title limit of 80 is used only as a filter.
     */
    private static final int MAX_LEN = 20000, MAX_TITLE_LEN = 80;
    private FloatingTextView mStrlen;
    /**
     * Records whether the counter is shown, so show and hide run only when the state changes and
     * not on every keystroke.
     */
    private boolean mStrlenVisible = false;
    /**
     * mView keeps the parent's root view so that each toolbar button can be found inside it.
     */
    private View mInsertLink, mBold, mItalic, mUnderline, mStriked, mForeground, mBackground, mView;
    private ImageView mPollBtn;
    private final static int CODE_POLL = 1;
    private int mPollId;
    private EditText mTitle;

    /**
     * Shows the poll button and the title field only when true. Otherwise both are GONE.
     */
    private boolean mIsDiary = false;
    private int mObjectId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The reply banner, counter and title field are looked up in the same root view as the
        // buttons.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        mInsertLink  = mView.findViewById(R.id.insertLink);
        mBold  = mView.findViewById(R.id.bold);
        mItalic  = mView.findViewById(R.id.italic);
        mUnderline  = mView.findViewById(R.id.underline);
        mStriked  = mView.findViewById(R.id.striked);
        mForeground  = mView.findViewById(R.id.foreground);
        mBackground  = mView.findViewById(R.id.background);
        mPollBtn = (ImageView) mView.findViewById(R.id.btnPoll);
        mReplyView = (AnimatedTextView) mView.findViewById(R.id.reply);
        mStrlen = (FloatingTextView) mView.findViewById(R.id.strlen);
        mTitle = (EditText) mView.findViewById(R.id.title);
        // Without this call onCreateOptionsMenu is not invoked, and the send item never appears.
        setHasOptionsMenu(true);
        if(getArguments() != null) {
            // A missing key yields -1, which matches the field's default.
            mReplyId = getArguments().getInt("reply_id", -1);
            mIsDiary = getArguments().getBoolean("is_diary");
            String reply = getArguments().getString("reply");
            if(!TextUtils.isEmpty(reply)) {
                // processText runs on a background thread. Only onPostExecute touches mReplyView,
                // because views must be changed on the UI thread. A null or empty reply leaves the
                // banner untouched.
                new AsyncTask<String, Void, CharSequence>() {
                    @Override
                    protected CharSequence doInBackground(String... params) {
                        return Toolkit.processText(params[0]);
                    }

                    @Override
                    protected void onPostExecute(CharSequence charSequence) {
                        mReplyView.setVisibility(View.VISIBLE);
                        mReplyView.setText(charSequence);
                    }
                }.execute(reply);
            }
            getEditText().setText(getArguments().getString("text"));
            // Each passed attachment is added to the attachment view and then marked uploaded. A
            // null or empty list adds nothing.
            ArrayList<Parcelable> temp = getArguments().getParcelableArrayList("attachments");
            if(temp != null && !temp.isEmpty())
                for(Parcelable attach : temp) {
                    // The cast assumes every element is an AttachModel. Any other Parcelable
                    // throws ClassCastException here.
                    getAttachmentEditView().addAttachment((AttachModel) attach);
                    ((AttachModel) attach).setUploaded();
                }
        }
        return mView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment itself is the listener for every button, and onClick dispatches on the view
        // id.
        mInsertLink.setOnClickListener(this);
        mBold.setOnClickListener(this);
        mItalic.setOnClickListener(this);
        mUnderline.setOnClickListener(this);
        mStriked.setOnClickListener(this);
        mForeground.setOnClickListener(this);
        mBackground.setOnClickListener(this);
        mPollBtn.setOnClickListener(this);
        // Diary mode alone decides whether the poll button and title are visible.
        mPollBtn.setVisibility(mIsDiary ? View.VISIBLE : View.GONE);
        mTitle.setVisibility(mIsDiary ? View.VISIBLE : View.GONE);
        // The new array replaces any filters already on the field. Typing or pasting past 20000
        // characters is truncated.
        getTextEdit().setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LEN) });
        mTitle.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_TITLE_LEN) });
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_texteditor, container, false);
    }

    @Override
    public boolean isTop() { return false; }

    private int mOriginSoftInputMode;
    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() instanceof WrapActivity)
            ((WrapActivity) getActivity()).onFragmentResume(this);
        // The current mode must be read before ADJUST_RESIZE is set. Reading it afterwards would
        // store the forced mode, and onPause would have nothing else to restore.
        mOriginSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Puts back the mode saved in onResume, so other screens of the activity keep their own
        // resize behaviour.
        getActivity().getWindow().setSoftInputMode(mOriginSoftInputMode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the attachment view when the fragment is destroyed.
        getAttachmentEditView().clear();
    }

    @Override
    public CharSequence getTitle() {
        // For example, a reply_id of 5 gives to_answer, while -1 or 0 gives new_entry.
        return mReplyId > 0 ? getActivity().getString(R.string.to_answer) : getActivity().getString(R.string.new_entry);
    }



    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Group 0 and order 1. The id R.id.send is what onOptionsItemSelected matches.
        MenuItem send = menu.add(0, R.id.send, 1, R.string.send);
        send.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        send.setIcon(R.drawable.ic_action_action_done);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.send) {
            Intent result = new Intent();
            // Whitespace-only text such as "  \n " trims to "", which triggers the empty-entry
            // toast below.
            String text = getEditText().getText().toString().trim();
            // putParcelableArrayListExtra needs an ArrayList. If getAttachments returns another
            // List type, this cast throws.
            ArrayList<AttachModel> attachs = (ArrayList<AttachModel>) getAttachmentEditView().getAttachments();
            if(TextUtils.isEmpty(text.trim())) {
                Toast.makeText(getActivity(), R.string.entry_id_empty, Toast.LENGTH_LONG).show();
                return true;
            }
            // The checks run in order, and the first one that fails shows its toast and returns
            // true. The event is consumed and the screen stays open.
            if(getAttachmentEditView().isLoading()) {
                Toast.makeText(getActivity(), R.string.attachments_not_uploaded_yet, Toast.LENGTH_LONG).show();
                return true;
            }
            result.putExtra("text", text);
            // The title is sent even when its field is hidden outside diary mode.
            result.putExtra("title", mTitle.getText().toString());
            result.putExtra("reply_id", mReplyId);
            result.putParcelableArrayListExtra("attachments", attachs);
            result.putExtra("poll_id", mPollId);
            // The result is set before finish, so the caller receives it in onActivityResult.
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
            return true;
        }
        // Returning false lets other handlers process any other menu item.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results return early and never reach the parent's handler.
        if(resultCode != Activity.RESULT_OK)
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // A selection made backwards has start greater than end, for example 10 and 4, and min/max
        // normalise it to 4..10. With no selection both bounds equal the cursor, so an empty pair
        // such as "[b][/b]" is inserted there.
        final int selStart = Math.min(getEditText().getSelectionStart(), getEditText().getSelectionEnd());
        final int selEnd = Math.max(getEditText().getSelectionStart(), getEditText().getSelectionEnd());
        switch (v.getId()) {
            case R.id.bold:
                // The range is replaced by the opening tag, the selected text and the closing tag.
                // For "hi" selected, the result is "[b]hi[/b]".
                getEditText().getText().replace(selStart, selEnd, new SpannableStringBuilder().append("[b]").append(getEditText().getText().subSequence(selStart, selEnd)).append("[/b]"));
                break;
            case R.id.underline:
                getEditText().getText().replace(selStart, selEnd, new SpannableStringBuilder().append("[u]").append(getEditText().getText().subSequence(selStart, selEnd)).append("[/u]"));
                break;
            case R.id.italic:
                getEditText().getText().replace(selStart, selEnd, new SpannableStringBuilder().append("[i]").append(getEditText().getText().subSequence(selStart, selEnd)).append("[/i]"));
                break;
            case R.id.striked:
                getEditText().getText().replace(selStart, selEnd, new SpannableStringBuilder().append("[s]").append(getEditText().getText().subSequence(selStart, selEnd)).append("[/s]"));
                break;
            case R.id.background:
                // A new picker is built on each click. The listener captures it, along with the
                // selection bounds taken when the button was pressed.
                final ColorPickerView bgColorPickier = new ColorPickerView(getActivity());
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.choose_background)
                        .setIcon(R.drawable.ic_editor_format_color_fill)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six
                                // hex digits. For example, 0xFF00FF00 becomes "00FF00", which
                                // gives "[fon=#00FF00]text[/fon]".
                                getEditText().getText().replace(selStart, selEnd,
                                    new SpannableStringBuilder().append("[fon=#")
                                        .append(String.format("%06X", 0xFFFFFF & bgColorPickier.getColor()))
                                            .append(']')
                                        .append(getEditText().getText().subSequence(selStart, selEnd))
                                        .append("[/fon]"));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(true)
                        .setView(bgColorPickier)
                        .create()
                        .show();
                break;
            case R.id.foreground:
                final ColorPickerView colorPickier = new ColorPickerView(getActivity());
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.choose_foreground)
                        .setIcon(R.drawable.ic_editor_format_color_text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This uses the same masking as the background dialog. 0xFFFF0000
                                // yields "[color=#FF0000]text[/color]".
                                getEditText().getText().replace(selStart, selEnd,
                                        new SpannableStringBuilder().append("[color=#")
                                                .append(String.format("%06X", 0xFFFFFF & colorPickier.getColor()))
                                                .append(']')
                                                .append(getEditText().getText().subSequence(selStart, selEnd))
                                                .append("[/color]"));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(true)
                        .setView(colorPickier)
                        .create()
                        .show();
                break;
            case R.id.insertLink:
                final EditText linkView = new EditText(getActivity());
                // The URI variation asks the keyboard for a layout suited to addresses.
                linkView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.enter_url)
                        .setIcon(R.drawable.ic_editor_insert_link)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The link is inserted as typed. An empty field produces
                                // "[url=]text[/url]".
                                getEditText().getText().replace(selStart, selEnd,
                                        new SpannableStringBuilder().append("[url=")
                                                .append(linkView.getText().toString())
                                                .append(']')
                                                .append(getEditText().getText().subSequence(selStart, selEnd))
                                                .append("[/url]"));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(true)
                        .setView(linkView)
                        .create()
                        .show();
                // Focus is requested after show, so the link field is focused when the dialog
                // appears.
                linkView.requestFocus();
                break;
        default:
            // Any id not handled above is passed to the parent's click handling.
            super.onClick(v);
            break;
        }
    }

    @Override
    public boolean isNeedSideMenu() {
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        // The length is read from getTextEdit, the same field that carries the MAX_LEN filter.
        int length = getTextEdit().length();
        // the counter appears once 80% of the limit is used
        if(length > MAX_LEN * 0.8f) {
            // With MAX_LEN 20000 the threshold is 16000. At a length of 16001 the counter shows
            // "16001/20000".
            if(!mStrlenVisible) {
                mStrlen.show();
                mStrlenVisible = true;
            }
            mStrlen.setText(String.valueOf(length) + '/' + MAX_LEN);
        }else {
            // At a length of 16000 or less the counter is hidden, but only if it was showing.
            if(mStrlenVisible) {
                mStrlen.hide();
                mStrlenVisible = false;
            }
        }
    }

    /**
     * Results leave through the send menu item's Intent, not through this hook.
     */
    @Override
    protected void sendMessage(String text, List<AttachModel> attachments) {
        //NONE
    }

    @Override
    protected int getMax() {
        return 3;
    }

    @Override
    protected int getMaxTextLength() {
        // Reports the same 20000 limit to the parent as the input filter applies.
        return MAX_LEN;
    }

    @Override
    public void invalidateSendBtn() {

    }
}
