/*
 * Holds an external video entry: numeric id, video id string, source type, title, thumbnail link
 * and duration. The duration is kept in milliseconds inside the object but exchanged as whole
 * seconds in JSON. getAttributes and setAttributes convert it, while pack and unpack store the raw
 * milliseconds in a fixed order.
 */
package com.mt.app.spaces.Files;

import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;
import com.mt.app.spaces.classes.AbstractSerializedData;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalVideoModel extends BaseModel {
    /**
     * The double cast forces floating division, giving about 1.778; with two ints, 16 / 9 would be
     * 1.
     */
    public static final double DEFAULT_RATIO = 16 / (double) 9;
    public static final int STATE_STOP = -1;
    public static final int STATE_PENDING = 0;
    public static final int STATE_PLAY = 1;
    public static final int STATE_PAUSE = 2;
    @ModelField(json = Contract.ID)
    private int mId;

    @ModelField(json = Contract.VIDEO_ID)
    private String mVideoId;

    @ModelField(json = Contract.SOURCE_TYPE)
    private int mSourceType;

    /**
     * название видео
     */
    @ModelField(json = Contract.TITLE)
    protected String mTitle;
    /**
     * длительность в миллисекундах (в JSON передаётся в секундах)
     */
    @ModelField(json = Contract.DURATION)
    protected long mDuration;
    @ModelField(json = Contract.THUMB_LINK)
    protected String mThumbLink;

    public ExternalVideoModel() {
        super();
    }

    public ExternalVideoModel(String jsonString) {
        super(jsonString);
    }

    public ExternalVideoModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected void init() {
        super.init();
        mTitle = "";
        mThumbLink = "";
        mDuration = 0;
    }

    /**
     * After the base fields, writes id, video id, source type, title, thumbnail link and the
     * millisecond duration as 64 bits. unpack must read the same types in the same order.
     */
    @Override
    public ExternalVideoModel pack(AbstractSerializedData serializeTo, int maxSize) {
        super.pack(serializeTo, maxSize);

        serializeTo.writeInt32(mId);
        serializeTo.writeString(mVideoId);
        serializeTo.writeInt32(mSourceType);
        serializeTo.writeString(mTitle);
        serializeTo.writeString(mThumbLink);
        serializeTo.writeInt64(mDuration);

        return this;
    }

    /**
     * Reads back what pack wrote. The duration is already in milliseconds, so no conversion
     * applies here.
     */
    @Override
    public ExternalVideoModel unpack(AbstractSerializedData serializeFrom, boolean preCaching, boolean parcelable) {
        super.unpack(serializeFrom, preCaching, parcelable);

        mId = serializeFrom.readInt32(parcelable);
        mVideoId = serializeFrom.readString(parcelable);
        mSourceType = serializeFrom.readInt32(parcelable);
        mTitle = serializeFrom.readString(parcelable);
        mThumbLink = serializeFrom.readString(parcelable);
        mDuration = serializeFrom.readInt64(parcelable);

        return this;
    }

    @Override
    public JSONObject getAttributes() {
        JSONObject json = super.getAttributes();
        try {
            // Integer division truncates: 90500 ms is written as 90 seconds, so sub-second
            // precision is lost on a JSON round trip.
            json.put(Contract.DURATION, mDuration / 1000);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public ExternalVideoModel setAttributes(JSONObject json) {
        super.setAttributes(json);
        // Runs after super, so its value replaces what the base left: 90 seconds in JSON becomes
        // 90000 ms. Without the key, or if the value is not a long, mDuration keeps its prior
        // value.
        if (json.has(Contract.DURATION)) {
            try {
                mDuration = (long) json.getLong(Contract.DURATION) * 1000;
            } catch (JSONException ignored) {
            }
        }

        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public ExternalVideoModel setTitle(String title) {
        this.mTitle = title;

        return this;
    }

    public long getDuration() {
        return mDuration;
    }

    public ExternalVideoModel setDuration(long duration) {
        this.mDuration = duration;

        return this;
    }

    public String getPreviewPicture() {
        return mThumbLink;
    }

    public ExternalVideoModel setPreviewPicture(String previewPicture) {
        this.mThumbLink = previewPicture;

        return this;
    }


    /**
     * The outer id is the numeric "id" field, which setOuterId also writes.
     */
    @Override
    public int getOuterId() {
        return mId;
    }

    public String getVideoId() {
        return mVideoId;
    }

    @Override
    public ExternalVideoModel setOuterId(int id) {
        this.mId = id;
        return this;
    }

    public static class Contract extends BaseModel.Contract {
        public static final String ID = "id";
        public static final String VIDEO_ID = "video_id";
        public static final String SOURCE_TYPE = "source_type";
        public static final String TITLE = "filename";
        public static final String THUMB_LINK = "thumbLink";
        public static final String DURATION = "durationValue";
    }
}
