/*
 * Describes a file attached from outside, with its link, name, size, an md5 sum and up to four
 * save-to links, and renders it as a view. Data arrives as JSON through ModelField keys, where
 * setAttributes also derives the md5 from the files link, or from a packet through unpack, whose
 * read order mirrors pack. inflateView builds the row once, as a clickable name plus a sentence of
 * clickable save targets, and caches it in mView. Later calls return that same view after
 * detaching it from any previous parent.
 */
package com.mt.app.spaces.models.files.attach;

import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.main.MainActivity;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.mail.MessageModel;

import org.json.JSONObject;

public class ExternalAttachModel extends BaseModel {
    public static class Contract extends BaseModel.Contract {
        public static final String LINK = "link";
        public static final String NAME = "name";
        public static final String MD5 = "md5sum";
        public static final String SIZE = "size";
        public static final String MESSAGE = "message";
        public static final String SAVE_TO_FILES_LINK = "save_to_files_link";
        public static final String SAVE_TO_PHOTOS_LINK = "save_to_photos_link";
        public static final String SAVE_TO_VIDEO_LINK = "save_to_video_link";
        public static final String SAVE_TO_MUSIC_LINK = "save_to_music_link";
    }
    
    @ModelField(json = Contract.LINK) private String mLink;
    @ModelField(json = Contract.NAME) private String mName;
    /**
     * Not bound to a JSON key; setAttributes extracts it from the save-to-files link.
     */
    @ModelField private String mMd5;
    @ModelField(json = Contract.SIZE) private String mSize;
    /**
     * Set only through setMessage; pack and unpack do not carry it.
     */
    @ModelField private MessageModel mMessage;
    @ModelField(json = Contract.SAVE_TO_FILES_LINK) private String mSaveToFilesLink;
    @ModelField(json = Contract.SAVE_TO_PHOTOS_LINK) private String mSaveToPhotosLink;
    @ModelField(json = Contract.SAVE_TO_MUSIC_LINK) private String mSaveToMusicLink;
    @ModelField(json = Contract.SAVE_TO_VIDEO_LINK) private String mSaveToVideoLink;
    
    /**
     * The row built by the first inflateView call; setters called afterwards do not update it.
     */
    private ViewGroup mView;
    
    @Override
    protected void init() {
        super.init();
        
        mLink = mName = mMd5 = mSize = mSaveToFilesLink =
        mSaveToMusicLink = mSaveToPhotosLink = mSaveToVideoLink = "";
    }
    
    @Override
    public BaseModel setAttributes(JSONObject data) {
        super.setAttributes(data);
        
        // The regex keeps only the 32 lowercase hex characters after md5sum=, so a link ending in
        // md5sum= followed by 32 hex digits and then &a=1 yields just those digits. With no match,
        // replaceFirst returns the link unchanged, and that whole string becomes the md5 value.
        if (mSaveToFilesLink != null) {
            mMd5 = mSaveToFilesLink.replaceFirst(".*?md5sum=([a-f0-9]{32}).*", "$1");
        }
        
        return this;
    }
    
    @Override
    public ExternalAttachModel pack(AbstractSerializedData packet, int flags) {
        // Eight strings are written in a fixed order, with music written before video, and unpack
        // reads them back in exactly this order.
        super.pack(packet, flags);
    
        packet.writeString(getLink());
        packet.writeString(getName());
        packet.writeString(getMd5());
        packet.writeString(getSize());
        packet.writeString(getSaveToFilesLink());
        packet.writeString(getSaveToPhotosLink());
        packet.writeString(getSaveToMusicLink());
        packet.writeString(getSaveToVideoLink());
        
        return this;
    }
    
    @Override
    public ExternalAttachModel unpack(AbstractSerializedData packet, boolean scalar, boolean abridged) {
        // Each string is read with the abridged flag passed through; the sequence must stay
        // aligned with pack.
        super.unpack(packet, scalar, abridged);
    
        setLink(packet.readString(abridged));
        setName(packet.readString(abridged));
        setMd5(packet.readString(abridged));
        setSize(packet.readString(abridged));
        setSaveToFilesLink(packet.readString(abridged));
        setSaveToPhotosLink(packet.readString(abridged));
        setSaveToMusicLink(packet.readString(abridged));
        setSaveToVideoLink(packet.readString(abridged));
        
        return this;
    }
    
    public ExternalAttachModel() {
        super();
    }
    
    public ExternalAttachModel(JSONObject data) {
        super(data);
    }
    
    public ExternalAttachModel(String jsonData) {
        super(jsonData);
    }
    
    public ExternalAttachModel(Parcel in) {
        super(in);
    }
    
    public String getLink() {
        return mLink;
    }
    
    public void setLink(String link) {
        mLink = link;
    }
    
    public String getName() {
        return mName;
    }
    
    public void setName(String name) {
        mName = name;
    }
    
    public String getMd5() {
        return mMd5;
    }
    
    public void setMd5(String mMd5sum) {
        mMd5 = mMd5sum;
    }
    
    public String getSize() {
        return mSize;
    }
    
    public void setSize(String size) {
        mSize = size;
    }
    
    public MessageModel getMessage() {
        return mMessage;
    }
    
    public void setMessage(MessageModel message) {
        mMessage = message;
    }
    
    public String getSaveToFilesLink() {
        return mSaveToFilesLink;
    }
    
    public void setSaveToFilesLink(String saveToFilesLink) {
        mSaveToFilesLink = saveToFilesLink;
    }
    
    public String getSaveToPhotosLink() {
        return mSaveToPhotosLink;
    }
    
    public void setSaveToPhotosLink(String saveToPhotosLink) {
        mSaveToPhotosLink = saveToPhotosLink;
    }
    
    public String getSaveToVideoLink() {
        return mSaveToVideoLink;
    }
    
    public void setSaveToVideoLink(String saveToVideoLink) {
        mSaveToVideoLink = saveToVideoLink;
    }
    
    public String getSaveToMusicLink() {
        return mSaveToMusicLink;
    }
    
    public void setSaveToMusicLink(String saveToMusicLink) {
        mSaveToMusicLink = saveToMusicLink;
    }
    
    public View inflateView(LayoutInflater inflater, ViewGroup parent) {
        ViewGroup parentView;
    
        if (mView == null) {
            // links and linksNames are parallel arrays: index i pairs a target link with the label
            // shown for it.
            final String[] links = {
                getSaveToFilesLink(),
                getSaveToPhotosLink(),
                getSaveToVideoLink(),
                getSaveToMusicLink()
            };
            int[] linksNames = {
                R.string.files, R.string.photos, R.string.video, R.string.music
            };
        
            SpannableStringBuilder saveTo = new SpannableStringBuilder();
            saveTo.append(SpacesApp.getInstance().getString(R.string.save_to)).append(' ');
        
            // The length of the prefix alone, used later to tell whether any target was appended.
            final int prefixLen = saveTo.length();
            String or = (" " + SpacesApp.getInstance().getString(R.string.or) + " ");
            for (int i = 0, s = links.length; i < s; ++i) {
                // A final copy of the loop index, so the click handler can capture it.
                final int fi = i;
            
                // Targets with a null or empty link get neither a label nor a separator.
                if (TextUtils.isEmpty(links[i])) continue;
            
                // The span covers only the label appended between startLen and endLen, so just the
                // word is clickable, not the separator.
                int startLen = saveTo.length();
                saveTo.append(SpacesApp.getInstance().getString(linksNames[i]));
                final int endLen = saveTo.length();
                saveTo.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.redirectOnClick(v, links[fi]);
                    }
                }, startLen, endLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Every added label is followed by the separator, which leaves one extra separator
                // at the end.
                saveTo.append(or);
            }
            // With files and video links set, the text is the prefix, files, or, video, or;
            // deleting the last or.length() characters removes the trailing separator. With no
            // targets only the prefix remains, and the whole text is cleared so the field shows
            // nothing.
            if (saveTo.length() > prefixLen) {
                saveTo.delete(saveTo.length() - or.length(), saveTo.length());
            } else {
                saveTo.clear();
            }
        
            // attachToRoot is false: the parent only supplies layout parameters, and the inflated
            // view is not added to it here.
            mView = (ViewGroup) inflater.inflate(R.layout.external_attachment, parent, false);
        
            TextView name = (TextView) mView.findViewById(R.id.name);
            SpannableStringBuilder linkSpannableStringBuilder = new SpannableStringBuilder();
            linkSpannableStringBuilder.append(getName());
            // The whole name is one clickable span that opens the main link, read through getLink
            // at click time.
            linkSpannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    MainActivity.redirectOnClick(v, getLink());
                }
            }, 0, linkSpannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            name.setText(linkSpannableStringBuilder);
            name.setMovementMethod(LinkMovementMethod.getInstance());
            // setMovementMethod makes the TextView focusable, so focus is turned off again
            // afterwards to keep this view from taking focus; the save-to text below repeats this.
            name.setFocusable(false);
            name.setFocusableInTouchMode(false);
            
            ((TextView) mView.findViewById(R.id.size)).setText("(" + getSize() + ")");
        
            TextView saveToText = (TextView) mView.findViewById(R.id.saveTo);
            saveToText.setText(saveTo);
            saveToText.setMovementMethod(LinkMovementMethod.getInstance());
            saveToText.setFocusable(false);
            saveToText.setFocusableInTouchMode(false);
        }
        else {
            // A cached view must be detached from its old parent before reuse
            if ((parentView = (ViewGroup) mView.getParent()) != null) {
                parentView.removeView(mView);
            }
        }
    
        // The same instance is returned on every call for this model.
        return mView;
    }
}
