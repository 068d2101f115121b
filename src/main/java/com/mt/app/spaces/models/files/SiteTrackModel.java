/*
 * Represents a site-hosted music track. Its fields are bound to JSON keys through ModelField
 * annotations and returned by the overridden MusicTrackModel getters, and construction hands the
 * JSON object to the parent constructor.
 */
package com.mt.app.spaces.models.files;

import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;

import org.json.JSONObject;

public class SiteTrackModel extends MusicTrackModel {
    /**
     * JSON key names for the annotated fields below: the id comes from nid and the stream address
     * from src.
     */
    public static class Contract extends BaseModel.Contract {
        public static final String
                ID = "nid",
                COVER = "cover",
                TITLE = "title",
                ARTIST = "artist",
                DURATION = "durationValue",
                URL = "src";
    }
    
    @ModelField(json = Contract.ID) private int mId;
    @ModelField(json = Contract.COVER) private String mCover;
    @ModelField(json = Contract.TITLE) private String mTitle;
    @ModelField(json = Contract.ARTIST) private String mArtist;
    @ModelField(json = Contract.DURATION) private long mDuration;
    @ModelField(json = Contract.URL) private String mUrl;
    
    @Override
    public String getUrl() {
        return mUrl;
    }
    
    @Override
    public String getCover() {
        return mCover;
    }
    
    @Override
    public String getArtist() {
        return mArtist;
    }
    
    @Override
    public String getTitle() {
        return mTitle;
    }
    
    @Override
    public long getDuration() {
        return mDuration;
    }
    
    /* Constructor */
    
    public SiteTrackModel(JSONObject data) {
        // These fields have no initializers, so values set during super(data) are not reset after
        // it returns.
        super(data);
    }
}
