/*
 * Model for an image that holds its id, preview link, full-size link, thumbnail link, directory id
 * and aspect ratio. Every link setter and setAttributes cut everything from the first '?' onward,
 * so stored links carry no query string. pack and unpack serialize the fields in a fixed order,
 * and setRatio clamps the ratio to the range 0.5 to 2.
 */
package com.mt.app.spaces.Files;

import android.text.TextUtils;

import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;
import com.mt.app.spaces.classes.AbstractSerializedData;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureModel extends BaseModel {

    @ModelField(json = Contract.ID)
    private int mId;
    @ModelField(json = Contract.LINK)
    private String mLink;
    @ModelField(json = Contract.FULL_LINK)
    private String mFullLink;
    @ModelField(json = Contract.THUMB_LINK)
    private String mThumbLink;
    /**
     * Set to -1 by init.
     */
    @ModelField(json = Contract.DIR_ID)
    private int mDirId;
    /**
     * setRatio clamps this to 0.5 through 2; init sets 1.
     */
    @ModelField(json = Contract.RATIO)
    private double mRatio;

    public static class Contract extends BaseModel.Contract {

        public static final String ID = "id";
        public static final String LINK = "link";
        public static final String FULL_LINK = "fullLink";
        public static final String THUMB_LINK = "thumbLink";
        public static final String DIR_ID = "dir_id";
        public static final String RATIO = "ratio";
    }

    public PictureModel() {
        super();
    }

    @Override
    public PictureModel pack(AbstractSerializedData out, int flags) {
        super.pack(out, flags);
        out.writeInt32(mId);
        out.writeString(mLink);
        out.writeString(mFullLink);
        out.writeString(mThumbLink);
        out.writeInt32(mDirId);
        out.writeDouble(mRatio);
        return this;
    }

    @Override
    public PictureModel unpack(AbstractSerializedData source, boolean unpack_parent, boolean unpack_json) {
        super.unpack(source, unpack_parent, unpack_json);
        mId = source.readInt32(true);
        mLink = source.readString(true);
        mFullLink = source.readString(true);
        mThumbLink = source.readString(true);
        mDirId = source.readInt32(true);
        mRatio = source.readDouble(true);
        return this;
    }

    @Override
    public BaseModel setAttributes(JSONObject attributes) {
        try {
            JSONObject preview = attributes.getJSONObject("preview");
            if (preview.getInt("extType") == 7) {
                attributes.put("fullLink", preview.getString("downloadLink"));
            }
        } catch (JSONException e) {
        }
        super.setAttributes(attributes);
        // Drops the query from each mapped link, e.g. "a.jpg?x=1" becomes "a.jpg"; empty or null
        // links are left as they are.
        if (!TextUtils.isEmpty(mLink)) {
            mLink = mLink.replaceFirst("\\?.*", "");
        }
        if (!TextUtils.isEmpty(mFullLink)) {
            mFullLink = mFullLink.replaceFirst("\\?.*", "");
        }
        if (!TextUtils.isEmpty(mThumbLink)) {
            mThumbLink = mThumbLink.replaceFirst("\\?.*", "");
        }
        return this;
    }

    @Override
    protected void init() {
        super.init();
        mLink = "";
        mFullLink = "";
        mThumbLink = "";
        mDirId = -1;
        mRatio = 1;
    }

    public PictureModel(JSONObject json) {
        super(json);
    }

    public PictureModel(String body) {
        super(body);
    }

    public PictureModel setLink(String mLink) {
        // Null is stored as null; otherwise the query is dropped.
        this.mLink = mLink == null ? null : mLink.replaceFirst("\\?.*", "");
        return this;
    }

    public String getLink() {
        return mLink;
    }

    public PictureModel setFullLink(String mLink) {
        this.mFullLink = mLink == null ? null : mLink.replaceFirst("\\?.*", "");
        return this;
    }

    public String getFullLink() {
        return mFullLink;
    }

    public PictureModel setThumbLink(String mLink) {
        // After the query is dropped, the markers p.129.128 and p.500.500 are rewritten to
        // p.128.128.
        this.mThumbLink = mLink == null ? null : mLink.replaceFirst("\\?.*", "")
                .replace("p.129.128", "p.128.128")
                .replace("p.500.500", "p.128.128");
        return this;
    }

    public String getThumbLink() {
        return mThumbLink;
    }

    public PictureModel setRatio(double ratio) {
        // Clamps into 0.5 through 2, e.g. 0.3 becomes 0.5, 3 becomes 2, and 1.5 is kept.
        if (ratio < 0.5) {
            ratio = 0.5;
        } else if (ratio > 2) {
            ratio = 2;
        }
        this.mRatio = ratio;
        return this;
    }

    public double getRatio() {
        return mRatio;
    }

    public PictureModel setDirId(int mDirId) {
        this.mDirId = mDirId;
        return this;
    }

    public int getDirId() {
        return mDirId;
    }

    @Override
    public int getOuterId() {
        return mId;
    }

    @Override
    public PictureModel setOuterId(int id) {
        this.mId = id;
        return this;
    }

}
