/*
 * Describes a single pickable file: address, web address, preview address, name, extension,
 * weight, counters, adult and blocked flags, ratio and a local URI. setAttributes fills the fields
 * from JSON and then removes query strings from the file and preview addresses. When resizing is
 * on, it also rewrites part of the preview address. getPreviewUri picks a name-based URI or the
 * preview address from the type inherited from BaseFilePickModel.
 */
package com.mt.app.spaces.Files;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;

import org.json.JSONObject;

public class FilePickModel extends BaseFilePickModel {

    /**
     * Carries no ModelField annotation; it only steers the preview rewrite in setAttributes and is
     * changed through resize.
     */
    private boolean mResize = true;
    /**
     * mUrl and mWebUrl carry the same "URL" key, but setAttributes trims only mUrl.
     */
    @ModelField(json = Contract.URL)
    private String mUrl;
    @ModelField(json = Contract.URL)
    private String mWebUrl;
    @ModelField(json = Contract.ADULT)
    private boolean mAdult;

    @ModelField(json = Contract.RATIO)
    private double mRatio;

    @ModelField(json = Contract.BLOCKED)
    private boolean mBlocked;

    @ModelField(json = Contract.COMMENTS_CNT)
    private int mCommentsCnt;

    @ModelField(json = Contract.DOWNLOADS_CNT)
    private int mDownloadsCnt;

    @ModelField(json = Contract.SHARES_CNT)
    private int mSharesCnt;

    @ModelField(json = Contract.PREVIEW_URL)
    private String mPreviewUrl;

    @ModelField(json = Contract.FILEEXT)
    private String mExt;

    @BaseModel.HTML
    @ModelField(json = Contract.FILENAME)
    private String mName;

    @ModelField(json = Contract.WEIGHT)
    private String mWeight;

    @ModelField
    private String mLocalUri;


    public FilePickModel() {
        super();
    }

    public FilePickModel(Parcel parcel) {
        super(parcel);
    }

    public FilePickModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public BaseModel setAttributes(JSONObject json) {
        super.setAttributes(json);

        // Everything from the first "?" is dropped: "a/b.jpg?x=1" becomes "a/b.jpg". Null or empty
        // values are left alone.
        if (!TextUtils.isEmpty(mUrl)) {
            mUrl = mUrl.replaceFirst("\\?.*", "");
        }
        // With resizing on, the preview address also loses its query, and each "129.128" becomes
        // "280.280". setPreviewUrl substitutes "128.128" instead and ignores mResize.
        if (mResize && !TextUtils.isEmpty(mPreviewUrl)) {
            mPreviewUrl = mPreviewUrl.replaceFirst("\\?.*", "").replace("129.128", "280.280");
        }

        return this;
    }

    /**
     * Does not call super.init(), so the type reset there does not run through this override;
     * mRatio and mWebUrl also keep their values.
     */
    @Override
    public void init() {
        mUrl = "";
        mAdult = false;
        mBlocked = false;
        mCommentsCnt = 0;
        mDownloadsCnt = 0;
        mSharesCnt = 0;
        mPreviewUrl = "";
        mExt = "";
        mName = "";
        mWeight = "";
        mLocalUri = "";
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Affects only later setAttributes calls and returns this for chaining.
     */
    public FilePickModel resize(boolean resize) {
        mResize = resize;
        return this;
    }

    public void setUrl(String url) {
        this.mUrl = url == null ? null : url.replaceFirst("\\?.*", "");
    }

    public boolean isAdult() {
        return mAdult;
    }

    public void setAdult(boolean adult) {
        this.mAdult = adult;
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    public void setBlocked(boolean blocked) {
        this.mBlocked = blocked;
    }

    public int getCommentsCnt() {
        return mCommentsCnt;
    }

    public void setCommentsCnt(int commentsCnt) {
        this.mCommentsCnt = commentsCnt;
    }

    public int getDownloadsCnt() {
        return mDownloadsCnt;
    }

    public void setDownloadsCnt(int downloadsCnt) {
        this.mDownloadsCnt = downloadsCnt;
    }

    public int getSharesCnt() {
        return mSharesCnt;
    }

    public void setSharesCnt(int sharesCnt) {
        this.mSharesCnt = sharesCnt;
    }

    public String getExt() {
        return mExt;
    }

    public void setExt(String ext) {
        this.mExt = ext;
    }

    public String getName() {
        return getHtml("mName").toString();
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getWeight() {
        return mWeight;
    }

    public void setWeight(String weight) {
        this.mWeight = weight;
    }

    public String getPreviewUrl() {
        return mPreviewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        mPreviewUrl = previewUrl == null ? null : previewUrl.replaceFirst("\\?.*", "").replace("129.128", "128.128");
    }

    public Uri getPreviewUri() {
        // Music and plain files give a URI from name and extension: name "song" and ext "mp3" give
        // "song.mp3". Every other type, including an unset 0, uses the preview address.
        switch (getType()) {
            case TYPE_MUSIC:
            case TYPE_FILE:
                return Uri.parse(getName() + "." + getExt());
            case TYPE_VIDEO:
            case TYPE_PICTURE:
            default:
                return Uri.parse(getPreviewUrl());
        }
    }

    public Uri getLocalUri() {
        return Uri.parse(mLocalUri);
    }

    /**
     * Needs a non-null Uri; it stores the string form, which getLocalUri parses back.
     */
    public FilePickModel setLocalUri(Uri uri) {
        mLocalUri = uri.toString();
        return this;
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public void setWebUrl(String webUrl) {
        this.mWebUrl = webUrl;
    }

    public double getRatio() {
        return mRatio;
    }

    public void setRatio(double ratio) {
        mRatio = ratio;
    }

    public static class Contract extends BaseFilePickModel.Contract {

        public static final String FILENAME = "filename";
        public static final String URL = "URL";
        public static final String ADULT = "adult";
        public static final String RATIO = "ratio";
        public static final String BLOCKED = "blocked";
        public static final String COMMENTS_CNT = "commentsCnt";
        public static final String DOWNLOADS_CNT = "downloadsCnt";
        public static final String SHARES_CNT = "sharesCnt";
        public static final String PREVIEW_URL = "previewURL";
        public static final String FILEEXT = "fileext";
        public static final String TYPE = "type";
        public static final String WEIGHT = "weight";
    }
}
