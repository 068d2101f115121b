/*
 * Models one file in the picker: remote links, counters, name and extension, plus a local Uri for
 * a file chosen on the device. setAttributes and setUrl both strip the query string from the main
 * link. getPreviewUri picks its source by the type code from the base class: plain files and music
 * get a name-plus-extension Uri, and every other type gets the preview link.
 */
package com.mt.app.spaces.models.files.pick;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;

import org.json.JSONObject;

public class FilePickModel extends BaseFilePickModel {
	@ModelField(json = Contract.ADULT)
	private boolean mAdult;
	@ModelField(json = Contract.BLOCKED)
	private boolean mBlocked;
	@ModelField(json = Contract.COMMENTS_CNT)
	private int mCommentsCnt;
	@ModelField(json = Contract.DOWNLOADS_CNT)
	private int mDownloadsCnt;
	/**
	 * mWebUrl and mUrl both read the same "URL" key; only mUrl has its query string removed
	 * afterwards.
	 */
	@ModelField(json = Contract.URL)
	private String mWebUrl;
	@ModelField(json = Contract.PREVIEW_URL)
	private String mPreviewUrl;
	@ModelField(json = Contract.FILEEXT)
	private String mExt;
	@ModelField(json = Contract.FILENAME)
	@BaseModel.HTML
	private String mName;
	/**
	 * Has no JSON key; setLocalUri stores the Uri here as a string, and getLocalUri parses it
	 * back.
	 */
	@ModelField
	private String mLocalUri;
	@ModelField(json = Contract.SHARES_CNT)
	private int mSharesCnt;
	@ModelField(json = Contract.URL)
	private String mUrl;
	@ModelField(json = Contract.WEIGHT)
	private String mWeight;
	@ModelField(json = Contract.RATIO)
	private double mRatio;

	private boolean mResize = true;

	public FilePickModel() {}
	public FilePickModel(Parcel parcel) { super(parcel); }
	public FilePickModel(JSONObject json) { super(json); }

	@Override
	public BaseModel setAttributes(JSONObject json) {
		super.setAttributes(json);
		if (!TextUtils.isEmpty(mUrl)) {
			// Drops everything from the first '?' onward, so "/f/a.jpg?size=2" becomes "/f/a.jpg".
			// The isEmpty check skips both null and empty values.
			mUrl = mUrl.replaceFirst("\\?.*", "");
		}
		return this;
	}

	@Override
	public void init() {
		// Does not call super.init(), so mType is not reset here; mRatio and mWebUrl are also left
		// as they were.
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

	public FilePickModel resize(boolean flag) {
		mResize = flag;
		return this;
	}

	public void setUrl(String mUrl) {
		// Same query-string trim as setAttributes, except that null is stored as null instead of
		// being trimmed.
		this.mUrl = mUrl == null ? null : mUrl.replaceFirst("\\?.*", "");
	}

	public boolean isAdult() {
		return mAdult;
	}

	public void setAdult(boolean mAdult) {
		this.mAdult = mAdult;
	}

	public boolean isBlocked() {
		return mBlocked;
	}

	public void setBlocked(boolean mBlocked) {
		this.mBlocked = mBlocked;
	}

	public int getCommentsCnt() {
		return mCommentsCnt;
	}

	public void setCommentsCnt(int mCommentsCnt) {
		this.mCommentsCnt = mCommentsCnt;
	}

	public int getDownloadsCnt() {
		return mDownloadsCnt;
	}

	public void setDownloadsCnt(int mDownloadsCnt) {
		this.mDownloadsCnt = mDownloadsCnt;
	}

	public int getSharesCnt() {
		return mSharesCnt;
	}

	public void setSharesCnt(int mSharesCnt) {
		this.mSharesCnt = mSharesCnt;
	}

	public String getExt() {
		return mExt;
	}

	public void setExt(String ext) {
		mExt = ext;
	}

	public String getName() {
		return getHtml("mName").toString();
	}

	public void setName(String name) {
		mName = name;
	}

	public String getWeight() {
		return mWeight;
	}

	public void setWeight(String weight) {
		mWeight = weight;
	}

	public String getPreviewUrl() {
		return mPreviewUrl;
	}

	public void setPreviewUrl(String url) {
		mPreviewUrl = url;
	}

	public Uri getPreviewUri() {
		switch (getType()) {
			// For a file named "song" with extension "mp3", this yields a Uri of "song.mp3"; a
			// null extension would give "song.null".
			case TYPE_FILE: case TYPE_MUSIC: return Uri.parse(getName() + "." + getExt());
			default: return Uri.parse(getPreviewUrl());
		}
	}

	public Uri getLocalUri() {
		return Uri.parse(mLocalUri);
	}

	public FilePickModel setLocalUri(Uri uri) {
		// uri must be non-null, since toString is called on it.
		mLocalUri = uri.toString();
		return this;
	}

	public String getWebUrl() {
		return mWebUrl;
	}

	public void setWebUrl(String webUrl) {
		mWebUrl = webUrl;
	}

	public double getRatio() {
		return mRatio;
	}

	public void setRatio(double mRatio) {
		this.mRatio = mRatio;
	}

	public static class Contract extends BaseFilePickModel.Contract {
		public static final String ADULT = "adult";
		public static final String BLOCKED = "blocked";
		public static final String COMMENTS_CNT = "commentsCnt";
		public static final String DOWNLOADS_CNT = "downloadsCnt";
		public static final String FILEEXT = "fileext";
		public static final String FILENAME = "filename";
		public static final String SHARES_CNT = "sharesCnt";
		/**
		 * Repeats the base class's TYPE key with the same value.
		 */
		public static final String TYPE = "type";
		public static final String URL = "URL";
		public static final String PREVIEW_URL = "previewURL";
		public static final String WEIGHT = "weight";
		public static final String RATIO = "ratio";
	}
}
