/*
 * Model for a video: id, link, title, two preview thumbnail links, duration, and a list of
 * ResolutionModel variants. pack and unpack write the scalar fields, then a count of resolutions
 * followed by each one's own packed form. Duration is kept in milliseconds but exchanged as whole
 * seconds under the "durationValue" key. getResolutions builds the list from stored JSON text the
 * first time it finds the list empty.
 */
package com.mt.app.spaces.Files;

import android.net.Uri;

import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.Toolkit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoModel extends BaseModel {

    public static final int STATE_STOP = -1;
    public static final int STATE_PENDING = 0;
    public static final int STATE_PLAY = 1;
    public static final int STATE_PAUSE = 2;
    /**
     * 16 divided by 9 as a double, about 1.778; the cast keeps it from being integer division,
     * which would give 1.
     */
    public static final double DEFAULT_RATIO = (double) 16 / 9;

    @ModelField(json = Contract.ID)
    private int mId;
    @ModelField(json = Contract.LINK)
    private String mLink;
    @ModelField(json = Contract.TITLE)
    protected String mTitle;
    @ModelField(json = Contract.THUMB_LINK)
    protected String mThumbLink;
    @ModelField(json = Contract.TINY_THUMB_LINK)
    protected String mTinyThumbLink;
    @ModelField(json = Contract.DURATION)
    protected long mDuration;
    @ModelField(json = Contract.VIDEO_RES)
    private ArrayList<ResolutionModel> mResolutions;
    /**
     * JSON array text that getResolutions parses into ResolutionModels when the list is empty.
     */
    @ModelField
    private String mResolutionsJson;

    public VideoModel()
    {

    }

    @Override
    protected void init() {
        super.init();
        mLink = "";
        mTitle = "";
        mThumbLink = "";
        mTinyThumbLink = "";
        mDuration = 0;

        mResolutions = new ArrayList<>();
    }

    @Override
    public VideoModel pack(AbstractSerializedData out, int flags) {
        super.pack(out, flags);
        out.writeInt32(mId);
        out.writeString(mLink);
        out.writeString(mTitle);
        out.writeString(mThumbLink);
        out.writeString(mTinyThumbLink);
        out.writeInt64(mDuration);
        out.writeInt32(mResolutions.size());
        for (ResolutionModel model : mResolutions) {
            model.pack(out);
        }
        return this;
    }

    @Override
    public VideoModel unpack(AbstractSerializedData source, boolean unpack_parent, boolean unpack_json) {
        super.unpack(source, unpack_parent, unpack_json);
        mId = source.readInt32(unpack_json);
        mLink = source.readString(unpack_json);
        mTitle = source.readString(unpack_json);
        mThumbLink = source.readString(unpack_json);
        mTinyThumbLink = source.readString(unpack_json);
        mDuration = source.readInt64(unpack_json);
        // The count comes first, then exactly that many resolutions are read and appended to
        // whatever mResolutions already holds.
        int size = source.readInt32(unpack_json);
        for (int i = 0; i < size; i++)
            mResolutions.add((ResolutionModel) new ResolutionModel().unpack(source));
        return this;
    }

    @Override
    public JSONObject getAttributes() {
        JSONObject obj = super.getAttributes();
        try {
            obj.put(Contract.DURATION, mDuration / 1000);
        } catch (JSONException e) {
        }
        return obj;
    }

    @Override
    public VideoModel setAttributes(JSONObject attributes) {
        super.setAttributes(attributes);
        if (attributes.has(Contract.DURATION)) {
            try {
                mDuration = attributes.getLong(Contract.DURATION) * 1000;
            } catch (JSONException e) {
            }
        }
        return this;
    }

    public VideoModel(JSONObject json) {
        super(json);
    }

    public VideoModel(String body) {
        super(body);
    }

    public Uri getUri() {
        return Uri.parse(mLink);
    }

    public VideoModel setUri(Uri uri) {
        mLink = uri.toString();
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public VideoModel setTitle(String mTitle) {
        this.mTitle = mTitle;
        return this;
    }

    public long getDuration() {
        return mDuration;
    }

    public VideoModel setDuration(long mDuration) {
        this.mDuration = mDuration;
        return this;
    }

    public String getPreviewPicture() {
        return mThumbLink;
    }

    public VideoModel setPreviewPicture(String mThumbLink) {
        this.mThumbLink = mThumbLink;
        return this;
    }

    public String getPreviewTinyPicture() {
        return mTinyThumbLink;
    }

    public VideoModel setPreviewTinyPicture(String mTinyThumbLink) {
        this.mTinyThumbLink = mTinyThumbLink;
        return this;
    }

    @Override
    public int getOuterId() {
        return mId;
    }

    @Override
    public VideoModel setOuterId(int id) {
        this.mId = id;
        return this;
    }

    /**
     * Never returns null: a null list is replaced with an empty one. While the list is empty and
     * JSON text is present, each array element becomes a ResolutionModel; a parse error is
     * swallowed, keeping any entries added before it. Once filled, later calls return the same
     * list without parsing again.
     */
    public ArrayList<ResolutionModel> getResolutions() {
        if (mResolutions == null)
            mResolutions = new ArrayList<>();

        if (mResolutions.isEmpty() && mResolutionsJson != null) {
            try {
                ArrayList<JSONObject> list = Toolkit.iterateJSONArray(new JSONArray(mResolutionsJson));
                for (JSONObject item : list) {
                    mResolutions.add(new ResolutionModel(item));
                }
            } catch (JSONException e) {
            }
        }

        return mResolutions;
    }

    public void setResolutions(ArrayList<ResolutionModel> mResolutions) {
        // Keeps the given list object itself, so later getResolutions calls return and may fill
        // that same list; null is replaced on the next getResolutions call.
        this.mResolutions = mResolutions;
    }

    public static class Contract extends BaseModel.Contract {

        public static final String ID = "id";
        public static final String LINK = "link";
        public static final String TITLE = "title";
        public static final String THUMB_LINK = "thumbLink";
        public static final String TINY_THUMB_LINK = "tinyThumbLink";
        public static final String DURATION = "durationValue";
        public static final String VIDEO_RES = "videoRes";
    }

}
