/*
 * Holds one video: its link, title, two thumbnail links, a duration and a list of ResolutionModel
 * entries. Fields are filled from JSON through ModelField keys, from a packet via unpack, or by
 * the chained setters. pack and unpack share one fixed field order, with resolutions sent as a
 * count followed by each entry. The JSON duration is scaled by 1000 on the way in and out, and
 * resolutions can also be built lazily from stored JSON text in getResolutions.
 */
package com.mt.app.spaces.models.files;

import android.net.Uri;

import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoModel extends BaseModel {
    public static class Contract extends BaseModel.Contract {
        public static final String ID = "id";
        public static final String LINK = "link";
        public static final String TITLE = "title";
        public static final String THUMB_LINK = "thumbLink";
        public static final String TINY_THUMB_LINK = "tinyThumbLink";
        public static final String DURATION = "durationValue";
        public static final String VIDEO_RES = "videoRes";
    }
    
    public static final int STATE_STOP = -1;
    public static final int STATE_PENDING = 0;
    public static final int STATE_PLAY = 1;
    public static final int STATE_PAUSE = 2;
    
    /**
     * 16d forces floating-point division, giving about 1.778; with integers, 16 / 9 would be 1.
     */
    public static final double DEFAULT_RATIO = 16d / 9;
    
    @ModelField(json = Contract.ID) private int mId;
    @ModelField(json = Contract.LINK) private String mLink;
    @ModelField(json = Contract.TITLE) protected String mTitle;
    @ModelField(json = Contract.THUMB_LINK) protected String mThumbLink;
    @ModelField(json = Contract.TINY_THUMB_LINK) protected String mTinyThumbLink;
    @ModelField(json = Contract.DURATION) protected long mDuration;
    @ModelField(json = Contract.VIDEO_RES) private ArrayList<ResolutionModel> mResolutions;
    
    /**
     * Raw JSON array text with no JSON key binding; getResolutions parses it only while the
     * resolution list is empty.
     */
    @ModelField private String mResolutionsJson;

    @Override
    protected void init() {
        // Fresh models get empty strings, zero duration and an empty list, so getters and pack
        // work before any data is loaded.
        super.init();
    
        mLink = "";
        mTitle = "";
        mThumbLink = "";
        mTinyThumbLink = "";
        mDuration = 0;

        mResolutions = new ArrayList<>();
    }
    
    @Override
    public VideoModel pack(AbstractSerializedData packet, int flags) {
        // The write order here must match the read order in unpack field for field, or every later
        // value is read from the wrong bytes.
        super.pack(packet, flags);
        
        packet.writeInt32(mId);
        packet.writeString(mLink);
        packet.writeString(mTitle);
        packet.writeString(mThumbLink);
        packet.writeString(mTinyThumbLink);
        packet.writeInt64(mDuration);
    
        packet.writeInt32(mResolutions.size());
        for (ResolutionModel resolution : mResolutions) {
            resolution.pack(packet);
        }
        
        return this;
    }
    
    @Override
    public VideoModel unpack(AbstractSerializedData packet, boolean isLocal, boolean skipNull) {
        super.unpack(packet, isLocal, skipNull);
        
        mId = packet.readInt32(skipNull);
        mLink = packet.readString(skipNull);
        mTitle = packet.readString(skipNull);
        mThumbLink = packet.readString(skipNull);
        mTinyThumbLink = packet.readString(skipNull);
        mDuration = packet.readInt64(skipNull);
    
        // Entries are appended to the current list, which init leaves empty on a new model; a
        // count of zero adds nothing.
        int often = packet.readInt32(skipNull);
        for (int i = 0; i < often; ++i) {
            mResolutions.add((ResolutionModel) new ResolutionModel().unpack(packet));
        }
        
        return this;
    }
    
    @Override
    public JSONObject getAttributes() {
        JSONObject attributes = super.getAttributes();

        try {
            // The stored duration is divided by 1000 with integer division, so 90500 is emitted as
            // 90.
            attributes.put(Contract.DURATION, mDuration / 1000l);
        }
        catch (JSONException e) {}
        
        return attributes;
    }
    
    @Override
    public VideoModel setAttributes(JSONObject data) {
        super.setAttributes(data);
        
        // Only a present key changes the duration; a value that cannot be read as a long is
        // ignored and the old value stays.
        if (data.has(Contract.DURATION)) {
            try {
                // This is the inverse of getAttributes: a JSON value of 90 becomes 90000 here.
                mDuration = data.getLong(Contract.DURATION) * 1000l;
            }
            catch (JSONException e) { }
        }
        
        return this;
    }

    public void setLinksFromJSON(JSONObject data) {
        try {
            // One previewURL fills both the normal and the tiny thumbnail links; without the key
            // nothing changes.
            if (data.has("previewURL")) {
                setPreviewPicture(data.getString("previewURL"));
                setPreviewTinyPicture(data.getString("previewURL"));
            }
        } catch (JSONException e) { }
    }

    public VideoModel(JSONObject data) {
        super(data);
    }

    public VideoModel(String jsonData) {
        super(jsonData);
    }

    public VideoModel() {
        super();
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
    
    public VideoModel setTitle(String title) {
        mTitle = title;
        return this;
    }
    
    public long getDuration() {
        return mDuration;
    }
    
    public VideoModel setDuration(long duration) {
        mDuration = duration;
        return this;
    }
    
    public String getPreviewPicture() {
        return mThumbLink;
    }
    
    public VideoModel setPreviewPicture(String previewPicture) {
        mThumbLink = previewPicture;
        return this;
    }
    
    public String getPreviewTinyPicture() {
        return mTinyThumbLink;
    }
    
    public VideoModel setPreviewTinyPicture(String previewTinyPicture) {
        mTinyThumbLink = previewTinyPicture;
        return this;
    }
    
    @Override
    public int getOuterId() {
        return mId;
    }
    
    @Override
    public VideoModel setOuterId(int id) {
        mId = id;
        return this;
    }
    
    public ArrayList<ResolutionModel> getResolutions() {
        // setResolutions can store null, so the list is recreated before use.
        if (mResolutions == null) mResolutions = new ArrayList<>();
    
        // Parsing happens only when the list is still empty and raw JSON exists; a JSONException
        // ends it silently, keeping any entries already added. The returned list is the model's
        // own, so edits by callers change the model.
        if (mResolutions.isEmpty() && mResolutionsJson != null) {
            try {
                ArrayList<JSONObject> arr = Toolkit.iterateJSONArray(new JSONArray(mResolutionsJson));
                for (JSONObject resolutionsJSON : arr) {
                    mResolutions.add(new ResolutionModel(resolutionsJSON));
                }
            }
            catch (JSONException e) { }
        }
        
        return mResolutions;
    }
    
    /**
     * The given list is kept as-is, with no copy.
     */
    public void setResolutions(ArrayList<ResolutionModel> resolutions) {
        mResolutions = resolutions;
    }
}
