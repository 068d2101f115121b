/*
 * Holds an external video's numeric id, video id, source type, title, thumbnail link and duration.
 * Its annotated fields are filled from JSON through the base model, and pack and unpack write and
 * read them on a binary stream in one fixed order. Duration is kept at 1000 times its JSON value.
 * setAttributes scales it up and getAttributes scales it down, so the two conversions must change
 * together.
 */
package com.mt.app.spaces.models.files;

import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalVideoModel extends BaseModel {

    /**
     * Width over height, about 1.778.
     */
    public static final double DEFAULT_RATIO = 16d / 9d;

    /**
     * These playback states use the same numbers as the constants in MusicTrackModel.
     */
    public static final int STATE_STOP = -1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_PLAY = 1;
    public static final int STATE_PENDING = 0;

    @ModelField(json = "id")
    private int mId;

    @ModelField(json = "video_id")
    private String mVideoId;

    @ModelField(json = "source_type")
    private int mSourceType;

    /**
     * The title is read from the JSON key "filename", not "title".
     */
    @ModelField(json = "filename")
    protected String mTitle;

    @ModelField(json = "thumbLink")
    protected String mThumbLink;

    /**
     * Holds 1000 times the JSON "durationValue". For example, a JSON value of 90 is stored as
     * 90000.
     */
    @ModelField(json = "durationValue")
    protected long mDuration;

    public ExternalVideoModel() {
        super();
    }

    @Override
    protected void init() {
        // The base init runs first, then title, thumbnail and duration get non-null defaults. The
        // id and video id are left to their Java defaults.
        super.init();

        mTitle = "";
        mThumbLink = "";
        mDuration = 0;
    }

    public static class Contract extends BaseModel.Contract {
        public static final String ID = "id";
        public static final String VIDEO_ID = "video_id";
        public static final String SOURCE_TYPE = "source_type";
        public static final String TITLE = "filename";
        public static final String THUMB_LINK = "thumbLink";
        public static final String DURATION = "durationValue";
    }

    @Override
    public ExternalVideoModel pack(AbstractSerializedData stream, int flags) {
        // The base fields are written first. The six fields after them must keep the exact order
        // that unpack reads, or every later value is misread.
        super.pack(stream, flags);
        stream.writeInt32(mId);
        stream.writeString(mVideoId);
        stream.writeInt32(mSourceType);
        stream.writeString(mTitle);
        stream.writeString(mThumbLink);
        stream.writeInt64(mDuration);
        return this;
    }

    @Override
    public ExternalVideoModel unpack(AbstractSerializedData stream, boolean superUnpack, boolean reverse) {
        // The reads mirror pack field by field, with the same types in the same order.
        super.unpack(stream, superUnpack, reverse);
        mId = stream.readInt32(reverse);
        mVideoId = stream.readString(reverse);
        mSourceType = stream.readInt32(reverse);
        mTitle = stream.readString(reverse);
        mThumbLink = stream.readString(reverse);
        mDuration = stream.readInt64(reverse);

        return this;
    }

    @Override
    public JSONObject getAttributes() {
        JSONObject attributes = super.getAttributes();

        try {
            // Integer division drops the remainder. A stored 90999 is written as 90.
            attributes.put("durationValue", mDuration / 1000);
        } catch (JSONException e) {
        }

        return attributes;
    }

    @Override
    public ExternalVideoModel setAttributes(JSONObject attributes) {
        super.setAttributes(attributes);

        if (attributes.has("durationValue")) {
            try {
                // This overrides whatever the base parsing put in mDuration. A missing key leaves
                // it unchanged, and a non-numeric value is ignored.
                mDuration = 1000 * attributes.getLong("durationValue");
            } catch (JSONException e) {
            }
        }

        return this;
    }

    public ExternalVideoModel(String cacheKey) {
        super(cacheKey);
    }

    public ExternalVideoModel(JSONObject model) {
        super(model);
    }

    public String getTitle() {
        return mTitle;
    }

    public ExternalVideoModel setTitle(String title) {
        mTitle = title;
        return this;
    }

    public long getDuration() {
        return mDuration;
    }

    public ExternalVideoModel setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public String getPreviewPicture() {
        return mThumbLink;
    }

    public ExternalVideoModel setPreviewPicture(String previewPicture) {
        mThumbLink = previewPicture;
        return this;
    }

    @Override
    public int getOuterId() {
        // The numeric JSON "id" serves as the outer id. It is separate from the string video id.
        return mId;
    }

    public String getVideoId() {
        return mVideoId;
    }

    @Override
    public ExternalVideoModel setOuterId(int id) {
        mId = id;
        return this;
    }
}
