/*
 * Describes one rendition of a video: whether it has been converted, its link, and its height in
 * pixels. It is filled from JSON keys named in Contract and written to or read from a stream by
 * pack and unpack in the same fixed order.
 */
package com.mt.app.spaces.models.files;

import android.net.Uri;
import android.os.Parcel;

import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;

import org.json.JSONObject;

public class ResolutionModel extends BaseModel {
    public static class Contract extends BaseModel.Contract {
        public static final String CONVERTED = "converted";
        public static final String LINK = "link";
        public static final String RES = "res"; // только номер высоты
    }

    @ModelField(json = Contract.CONVERTED)
    private boolean mConverted;

    @ModelField(json = Contract.LINK)
    private String mLink;

    /**
     * Takes the JSON "res" value, used here as a pixel height.
     */
    @ModelField(json = Contract.RES)
    private int mHeight;

    public ResolutionModel() {
        super();
    }

    public ResolutionModel(Parcel in) {
        super(in);
    }

    @Override
    public void init() {
        super.init();
        mConverted = false;
        mLink = "";
        // A rendition without data defaults to 240 pixels high.
        mHeight = 240;
    }

    @Override
    public ResolutionModel pack(AbstractSerializedData stream, int flags) {
        // The field order here must stay the same as in unpack: converted flag, link, height.
        super.pack(stream, flags);
        stream.writeBool(mConverted);
        stream.writeString(mLink);
        stream.writeInt32(mHeight);
        return this;
    }

    @Override
    public ResolutionModel unpack(AbstractSerializedData stream, boolean superUnpack, boolean reverse) {
        super.unpack(stream, superUnpack, reverse);
        mConverted = stream.readBool(reverse);
        mLink = stream.readString(reverse);
        mHeight = stream.readInt32(reverse);
        return this;
    }

    public ResolutionModel(String cacheKey) {
        super(cacheKey);
    }

    public ResolutionModel(JSONObject model) {
        super(model);
    }

    public boolean isConverted() {
        return mConverted;
    }

    public void setConverted(boolean converted) {
        mConverted = converted;
    }

    public String getLink() {
        return mLink;
    }

    public Uri getUri() {
        // The Uri is parsed from the current link, so it is empty until a link is set.
        return Uri.parse(getLink());
    }

    public void setLink(String link) {
        mLink = link;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getP() {
        // Builds a label such as "720p" from a height of 720.
        return mHeight + "p";
    }

    public void setHeight(int height) {
        mHeight = height;
    }
}
