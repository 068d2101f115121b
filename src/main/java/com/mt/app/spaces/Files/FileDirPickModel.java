/*
 * Describes a folder entry in a file picker: counts, icon, HTML-marked name and subtitle, link,
 * cover file, icon link, password flag and access mode. Most fields carry JSON keys in their
 * annotations. mAccess has none, so setAttributes reads it from a nested object. getName and
 * getSubTitle return decoded HTML text by looking their fields up by name.
 */
package com.mt.app.spaces.Files;

import android.os.Parcel;

import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDirPickModel extends BaseFilePickModel {

    /**
     * Access mode codes matched against the "mode" value inside the "access_settings" JSON object.
     * They fit in a byte, as mAccess stores them.
     */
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

    @BaseModel.HTML
    @ModelField(json = Contract.NAME)
    private String mName;

    @ModelField(json = Contract.SHOW_ICON)
    private boolean mShowIcon;

    @ModelField(json = Contract.URL)
    private String mUrl;

    @BaseModel.HTML
    @ModelField(json = Contract.SUBTITLE)
    private String mSubTitle;

    @ModelField
    private FilePickModel mCover;

    @ModelField(json = Contract.ICONURL)
    private String mIconUrl;

    @ModelField
    private byte mAccess;

    @ModelField(json = Contract.NEED_PASSWORD)
    private boolean mNeedPassword;

    public FileDirPickModel() {
        super();
    }

    public FileDirPickModel(Parcel parcel) {
        super(parcel);
    }

    public FileDirPickModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Defaults before any JSON: the icon is shown and access is ACCESS_ALL. mCover and
     * mNeedPassword are not reset here.
     */
    @Override
    public void init() {
        super.init();

        mCount = 0;
        mIcon = 0;
        mIconUrl = "";
        mName = "";
        mShowIcon = true;
        mUrl = "";
        mSubTitle = "";
        mAccess = ACCESS_ALL;
    }

    @Override
    public FileDirPickModel setAttributes(JSONObject json) {
        super.setAttributes(json);
        try {
            // Input {"access_settings":{"mode":3}} gives ACCESS_FRIENDS. A missing object or key
            // throws JSONException, which is swallowed, so mAccess keeps its earlier value. The
            // byte cast keeps only the low eight bits, so a mode above 127 turns negative.
            mAccess = (byte) json.getJSONObject("access_settings").getInt("mode");
        } catch (JSONException ignore) {
        }
        return this;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public int getIcon() {
        return mIcon;
    }

    public void setIcon(int icon) {
        this.mIcon = icon;
    }

    /**
     * getHtml finds the field by the string "mName", so renaming the field requires changing this
     * string too; the same holds for "mSubTitle" below.
     */
    public String getName() {
        return getHtml("mName").toString();
    }

    public void setName(String name) {
        this.mName = name;
    }

    public boolean isShowIcon() {
        return mShowIcon;
    }

    public void setShowIcon(boolean showIcon) {
        this.mShowIcon = showIcon;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getSubTitle() {
        return getHtml("mSubTitle").toString();
    }

    public void setSubTitle(String subTitle) {
        this.mSubTitle = subTitle;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public byte getAccess() {
        return mAccess;
    }

    public void setAccess(byte access) {
        this.mAccess = access;
    }

    public FilePickModel getCover() {
        return mCover;
    }

    public void setCover(FilePickModel cover) {
        this.mCover = cover;
    }

    public boolean isNeedPassword() {
        return mNeedPassword;
    }

    public void setNeedPassword(boolean mNeedPassword) {
        this.mNeedPassword = mNeedPassword;
    }

    /**
     * URL maps to the "uri" key, not "url".
     */
    public static class Contract extends BaseFilePickModel.Contract {
        public static final String COUNT = "count";
        public static final String ICON = "icon";
        public static final String NAME = "name";
        public static final String SHOW_ICON = "show_icon";
        public static final String URL = "uri";
        public static final String SUBTITLE = "subtitle";
        public static final String ICONURL = "icon_url";
        public static final String NEED_PASSWORD = "needPassword";
    }

}
