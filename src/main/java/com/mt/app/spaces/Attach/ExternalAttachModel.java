/*
 * Models an external attachment of a message: a display name, a main link, a size string, an md5
 * value and up to four optional "save to" links. setAttributes fills the fields from JSON and then
 * derives the md5 from the save-to-files link. pack and unpack write and read the same eight
 * strings in one fixed order. inflateView turns the model into a cached view with clickable links
 * and reuses that view on later calls.
 */
package com.mt.app.spaces.Attach;

import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.Toolkit;

import org.json.JSONObject;

public class ExternalAttachModel extends BaseModel {

    /**
     * Not written by pack or read by unpack; setMessage is the only setter shown here.
     */
    @ModelField
    private MessageModel mMessage;

    @ModelField(json = Contract.NAME)
    private String mName;

    @ModelField(json = Contract.LINK)
    private String mLink;

    @ModelField(json = Contract.SIZE)
    private String mSize;

    /**
     * Has no JSON key of its own: it is derived in setAttributes from the save-to-files link, or
     * comes from setMd5 or unpack.
     */
    @ModelField
    private String mMd5;

    @ModelField(json = Contract.SAVE_TO_FILES_LINK)
    private String mSaveToFilesLink;

    @ModelField(json = Contract.SAVE_TO_PHOTOS_LINK)
    private String mSaveToPhotosLink;

    @ModelField(json = Contract.SAVE_TO_VIDEO_LINK)
    private String mSaveToVideoLink;

    @ModelField(json = Contract.SAVE_TO_MUSIC_LINK)
    private String mSaveToMusicLink;

    private ViewGroup mView;

    public ExternalAttachModel() {
        super();
    }

    public ExternalAttachModel(Parcel parcel) {
        super(parcel);
    }

    public ExternalAttachModel(String jsonString) {
        super(jsonString);
    }

    public ExternalAttachModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Calls super first so that mSaveToFilesLink already holds the JSON value. The lazy prefix
     * skips up to the first "md5sum=" followed by exactly 32 lowercase hex digits, and the whole
     * string is replaced by those digits: a link ending in "&md5sum=" plus 32 hex digits and
     * "&x=1" yields just the 32 digits. If nothing matches, replaceFirst returns the link
     * unchanged and mMd5 receives the whole link. A null link leaves mMd5 as it was.
     */
    @Override
    public BaseModel setAttributes(JSONObject json) {
        super.setAttributes(json);

        if (mSaveToFilesLink != null) {
            mMd5 = mSaveToFilesLink.replaceFirst(".*?md5sum=([a-f0-9]{32}).*", "$1");
        }

        return this;
    }

    /**
     * After the base fields, writes link, name, md5, size, then the files, photos, music and video
     * links, with music before video. unpack reads in exactly this order, so a change here must be
     * mirrored there or later strings land in the wrong fields.
     */
    @Override
    public ExternalAttachModel pack(AbstractSerializedData stream, int constructor) {
        super.pack(stream, constructor);
        stream.writeString(mLink);
        stream.writeString(mName);
        stream.writeString(mMd5);
        stream.writeString(mSize);
        stream.writeString(mSaveToFilesLink);
        stream.writeString(mSaveToPhotosLink);
        stream.writeString(mSaveToMusicLink);
        stream.writeString(mSaveToVideoLink);
        return this;
    }

    @Override
    public ExternalAttachModel unpack(AbstractSerializedData stream, boolean constructorExists, boolean exception) {
        super.unpack(stream, constructorExists, exception);
        mLink = stream.readString(exception);
        mName = stream.readString(exception);
        mMd5 = stream.readString(exception);
        mSize = stream.readString(exception);
        mSaveToFilesLink = stream.readString(exception);
        mSaveToPhotosLink = stream.readString(exception);
        mSaveToMusicLink = stream.readString(exception);
        mSaveToVideoLink = stream.readString(exception);
        return this;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        this.mLink = link;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setMd5(String md5) {
        this.mMd5 = md5;
    }

    public String getSize() {
        return mSize;
    }

    public void setSize(String size) {
        this.mSize = size;
    }

    public MessageModel getMessage() {
        return mMessage;
    }

    public void setMessage(MessageModel message) {
        this.mMessage = message;
    }

    public String getSaveToFilesLink() {
        return mSaveToFilesLink;
    }

    public void setSaveToFilesLink(String saveToFilesLink) {
        this.mSaveToFilesLink = saveToFilesLink;
    }

    public String getSaveToPhotosLink() {
        return mSaveToPhotosLink;
    }

    public void setSaveToPhotosLink(String saveToPhotosLink) {
        this.mSaveToPhotosLink = saveToPhotosLink;
    }

    public String getSaveToVideoLink() {
        return mSaveToVideoLink;
    }

    public void setSaveToVideoLink(String saveToVideoLink) {
        this.mSaveToVideoLink = saveToVideoLink;
    }

    public String getSaveToMusicLink() {
        return mSaveToMusicLink;
    }

    public void setSaveToMusicLink(String saveToMusicLink) {
        this.mSaveToMusicLink = saveToMusicLink;
    }

    /**
     * Builds the view only once: the first call inflates the layout without attaching it, fills
     * the name, size and save-to texts and caches it in mView. Later calls return the same
     * instance after detaching it from its old parent, because Android refuses to add a view that
     * already has one. The parent argument only shapes layout parameters on the first call, and
     * later model changes are not shown because the view is not rebuilt.
     */
    public View inflateView(LayoutInflater inflater, ViewGroup parent) {
        if (mView == null) {
            final String[] savetoLinks = {
                    getSaveToFilesLink(),
                    getSaveToPhotosLink(),
                    getSaveToVideoLink(),
                    getSaveToMusicLink()
            };
            // Labels line up by index with savetoLinks, so both arrays must keep the same order
            // and length.
            final int[] saveToItems = {R.string.files, R.string.photos, R.string.video, R.string.music};
            final SpannableStringBuilder saveToBuilder = new SpannableStringBuilder();
            saveToBuilder.append(SpacesApp.getInstance().getString(R.string.save_to)).append(' ');
            final String or = " " + SpacesApp.getInstance().getString(R.string.or) + " ";
            // Each non-empty link adds its localized label, spanned with a URLSpan to the link
            // after Toolkit.linksReplace, followed by the separator. Null or empty links are
            // skipped. With only the files and video links set, the text is the save_to label, a
            // space, "files", " or ", "video", " or ".
            for (int i = 0, l = savetoLinks.length; i < l; i++) {
                if (!TextUtils.isEmpty(savetoLinks[i])) {
                    int from = saveToBuilder.length();
                    saveToBuilder.append(SpacesApp.getInstance().getString(saveToItems[i]));
                    int to = saveToBuilder.length();
                    saveToBuilder.setSpan(new URLSpan(Toolkit.linksReplace(savetoLinks[i])), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    saveToBuilder.append(or);
                }
            }
            // Drops the separator after the last label. With no links at all, only the save_to
            // label and a space remain.
            if (saveToBuilder.toString().endsWith(or)) {
                saveToBuilder.delete(saveToBuilder.length() - or.length(), saveToBuilder.length());
            }

            mView = (ViewGroup) inflater.inflate(R.layout.external_attachment, parent, false);
            TextView nameView = (TextView) mView.findViewById(R.id.name);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getName());
            builder.setSpan(new URLSpan(Toolkit.linksReplace(getLink())), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameView.setText(builder);
            ((TextView) mView.findViewById(R.id.size)).setText("(" + getSize() + ")");
            TextView saveToView = (TextView) mView.findViewById(R.id.saveTo);
            saveToView.setText(saveToBuilder);

            // Setting a movement method makes a TextView focusable, so the focusable flags must be
            // cleared after these calls, not before.
            nameView.setMovementMethod(LinkMovementMethod.getInstance());
            saveToView.setMovementMethod(LinkMovementMethod.getInstance());
            nameView.setFocusable(false);
            nameView.setFocusableInTouchMode(false);
            saveToView.setFocusable(false);
            saveToView.setFocusableInTouchMode(false);
        } else {
            ViewParent viewParent = mView.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(mView);
            }
        }
        return mView;
    }

    public static class Contract extends BaseModel.Contract {
        public static final String MESSAGE = "message";
        public static final String NAME = "name";
        public static final String MD5 = "md5sum";
        public static final String SIZE = "size";
        public static final String LINK = "link";
        public static final String SAVE_TO_FILES_LINK = "save_to_files_link";
        public static final String SAVE_TO_PHOTOS_LINK = "save_to_photos_link";
        public static final String SAVE_TO_VIDEO_LINK = "save_to_video_link";
        public static final String SAVE_TO_MUSIC_LINK = "save_to_music_link";
    }
}
