/*
 * Models one folder in the file picker. Its count, icon, name, link and flag fields are bound to
 * the JSON keys listed in Contract, and setAttributes pulls the access mode by hand from a nested
 * object. init supplies defaults for most fields, and the name and subtitle getters go through
 * getHtml rather than returning the stored string. The ACCESS_ constants are the values that
 * getAccess is compared with.
 */
package com.mt.app.spaces.models.files.pick;

import android.os.Parcel;

import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDirPickModel extends BaseFilePickModel {
	public static final byte ACCESS_USER = 1;
	public static final byte ACCESS_ALL = 2;
	public static final byte ACCESS_FRIENDS = 3;
	public static final byte ACCESS_FRIENDS_OF_FRIENDS = 4;
	public static final byte ACCESS_COMM_MEMBERS = 5;
	public static final byte ACCESS_COMM_MODERS = 6;
	public static final byte ACCESS_COMM_ADMINS = 7;
	public static final byte ACCESS_AUTHED_BY_PASSWORD = 8;
	public static final byte ACCESS_CUSTOM = 9;
	public static final byte ACCESS_CITY_AREA_RESIDENT = 10;
	public static final byte ACCESS_STREET_RESIDENT = 11;
	public static final byte ACCESS_HOUSE_RESIDENT = 12;
	public static final byte ACCESS_SCHOOLMATES = 13;
	public static final byte ACCESS_COLLEGEMATES = 14;
	public static final byte ACCESS_COWORKERS = 15;
	public static final byte ACCESS_BROTHER_SOLDIERS = 16;
	public static final byte ACCESS_NEIGHBORS = 17;
	public static final byte ACCESS_SITE_USERS = 18;

	@ModelField(json = Contract.COUNT)
	private int mCount;
	@ModelField(json = Contract.ICON)
	private int mIcon;
	@ModelField(json = Contract.ICONURL)
	private String mIconUrl;
	@ModelField(json = Contract.NAME)
	@BaseModel.HTML
	private String mName;
	@ModelField(json = Contract.SHOW_ICON)
	private boolean mShowIcon;
	@ModelField(json = Contract.URL)
	private String mUrl;
	@ModelField(json = Contract.SUBTITLE)
	@BaseModel.HTML
	private String mSubTitle;
	/**
	 * No JSON key is given here; setAttributes fills this from access_settings.mode instead.
	 */
	@ModelField
	private byte mAccess;
	/**
	 * Cover file for the folder; init does not reset it.
	 */
	@ModelField
	private FilePickModel mCover;
	@ModelField(json = Contract.NEED_PASSWORD)
	private boolean mNeedPassword;

	public FileDirPickModel() {}
	public FileDirPickModel(JSONObject json) { super(json);	}
	public FileDirPickModel(Parcel parcel) { super(parcel); }

	@Override
	public FileDirPickModel setAttributes(JSONObject json) {
		super.setAttributes(json);
		try {
			// A missing access_settings object or mode key throws JSONException, which is
			// swallowed, so the fields parsed by super still stand and mAccess keeps its prior
			// value. The int is narrowed to byte, so a mode of 300 would become 44.
			mAccess = (byte) json.getJSONObject("access_settings").getInt("mode");
		} catch (JSONException e) {}

		return this;
	}

	@Override
	public void init() {
		super.init();
		mCount = 0;
		mIcon = 0;
		mIconUrl = "";
		mName = "";
		// Icons are shown unless the data says otherwise; mNeedPassword and mCover are not reset
		// here.
		mShowIcon = true;
		mUrl = "";
		mSubTitle = "";
		mAccess = ACCESS_ALL;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int mCount) {
		this.mCount = mCount;
	}

	public int getIcon() {
		return mIcon;
	}

	public void setIcon(int mIcon) {
		this.mIcon = mIcon;
	}

	public String getName() {
		// Passes the field's literal name to getHtml, so renaming mName means changing this string
		// as well; the result is converted to a String.
		return getHtml("mName").toString();
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public boolean isShowIcon() {
		return mShowIcon;
	}

	public void setShowIcon(boolean mShowIcon) {
		this.mShowIcon = mShowIcon;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public String getSubTitle() {
		// Looks up mSubTitle by literal name, the same way as getName.
		return getHtml("mSubTitle").toString();
	}

	public void setSubTitle(String mSubTitle) {
		this.mSubTitle = mSubTitle;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String mIconUrl) {
		this.mIconUrl = mIconUrl;
	}

	public byte getAccess() {
		return mAccess;
	}

	public void setAccess(byte mAccess) {
		this.mAccess = mAccess;
	}

	public FilePickModel getCover() {
		return mCover;
	}

	public void setCover(FilePickModel mCover) {
		this.mCover = mCover;
	}

	public boolean isNeedPassword() {
		return mNeedPassword;
	}

	public void setNeedPassword(boolean mNeedPassword) {
		this.mNeedPassword = mNeedPassword;
	}

	public static class Contract extends BaseFilePickModel.Contract {
		public static final String COUNT = "count";
		public static final String ICON = "icon";
		public static final String ICONURL = "icon_url";
		public static final String NAME = "name";
		public static final String SHOW_ICON = "show_icon";
		/**
		 * The folder link comes from the "uri" key, whereas FilePickModel reads "URL".
		 */
		public static final String URL = "uri";
		public static final String SUBTITLE = "subtitle";
		public static final String NEED_PASSWORD = "needPassword";
	}
}
