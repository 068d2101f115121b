/*
 * Model for one variant of a video: a link, whether it is converted, and a height read from the
 * "res" key. The fields are serialized in a fixed order by pack and unpack, and getP turns the
 * height into a label such as "240p". VideoModel keeps a list of these and packs each one in turn.
 */
package com.mt.app.spaces.Files;

import android.net.Uri;
import android.os.Parcel;

import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;
import com.mt.app.spaces.classes.AbstractSerializedData;

import org.json.JSONObject;

public class ResolutionModel extends BaseModel {

    @ModelField(json = Contract.CONVERTED)
    private boolean mConverted;
    @ModelField(json = Contract.LINK)
    private String mLink;
    @ModelField(json = Contract.RES)
    private int mHeight;

    public static class Contract extends BaseModel.Contract {
        public static final String CONVERTED = "converted";
        public static final String LINK = "link";
        public static final String RES = "res";
    }

    public ResolutionModel() {
    }

    public ResolutionModel(JSONObject json) {
        super(json);
    }

    public ResolutionModel(Parcel in) {
        super(in);
    }

    public ResolutionModel(String raw) {
        super(raw);
    }

    @Override
    public void init() {
        super.init();

        mConverted = false;
        mLink = "";
        mHeight = 240;
    }

    @Override
    public ResolutionModel pack(AbstractSerializedData out, int flags) {
        super.pack(out, flags);
        out.writeBool(mConverted);
        out.writeString(mLink);
        out.writeInt32(mHeight);
        return this;
    }

    @Override
    public ResolutionModel unpack(AbstractSerializedData source, boolean unpack_parent, boolean unpack_json) {
        super.unpack(source, unpack_parent, unpack_json);
        mConverted = source.readBool(unpack_json);
        mLink = source.readString(unpack_json);
        mHeight = source.readInt32(unpack_json);
        return this;
    }

    public boolean isConverted() {
        return mConverted;
    }

    public void setConverted(boolean mConverted) {
        this.mConverted = mConverted;
    }

    public String getLink() {
        return mLink;
    }

    public Uri getUri() {
        // Parses the link again on each call, with no caching.
        return Uri.parse(getLink());
    }

    public void setLink(String mLink) {
        this.mLink = mLink;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Appends "p" to the height, e.g. 720 gives "720p".
     */
    public String getP() {
        return String.valueOf(mHeight) + "p";
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }
}
