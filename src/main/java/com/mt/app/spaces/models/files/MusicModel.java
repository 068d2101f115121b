package com.mt.app.spaces.models.files;

import android.media.MediaPlayer;
import android.net.Uri;

import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.media.AudioCenter;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.files.attach.AttachModel;
import com.mt.app.spaces.views.AttachmentsWrapper;
import com.mt.app.spaces.views.AudioPlayerView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicModel extends MusicTrackModel {

    /**
     * This is the outer id. hashCode and equals are based on it alone.
     */
    @ModelField(json = "nid")
    private int mId;

    @ModelField(json = "link")
    protected String mLink;
    @ModelField(json = "title")
    protected String mTitle;
    @ModelField(json = "thumbLink")
    protected String mThumbLink;
    @ModelField(json = "tinyThumbLink")
    protected String mTinyThumbLink;
    @ModelField(json = "cover")
    protected String mCover;

    /**
     * The value can be 1000 times a JSON duration, or the raw duration the player reports in
     * onTimeChangedListener.
     */
    @ModelField(json = "duration")
    protected long mDuration;
    @ModelField(json = "album")
    protected String mAlbum;
    @ModelField(json = "artist")
    protected String mArtist;
    @ModelField(json = "year")
    protected int mYear;

    /**
     * This is the last playback position the player reported.
     */
    @ModelField
    private int mPosition;
    /**
     * Starts as a one-item list holding this track. setAttachmentsWrapper replaces it.
     */
    @ModelField
    private ArrayList<MusicModel> mPlayList;

    /**
     * This field is not packed. It is only set through setView.
     */
    private AudioPlayerView mView;

    public MusicModel() {
        super();
    }

    @Override
    protected void init() {
        super.init();

        mLink = "";
        mTitle = "";
        mThumbLink = "";
        mTinyThumbLink = "";
        mDuration = 0;
        mAlbum = "";
        mArtist = "";
        mYear = 0;
        mPlayList = new ArrayList<>();
        // The track starts as its own playlist, so the list is never empty until
        // setAttachmentsWrapper finds no music attachments.
        mPlayList.add(this);
    }

    public static class Contract extends BaseModel.Contract {
        public static final String ID = "nid";
        public static final String LINK = "link";
        public static final String TITLE = "title";
        public static final String THUMB_LINK = "thumbLink";
        public static final String TINY_THUMB_LINK = "tinyThumbLink";
        public static final String DURATION = "duration";
        public static final String ALBUM = "album";
        public static final String ARTIST = "artist";
        public static final String YEAR = "year";
        public static final String COVER = "cover";
    }

    @Override
    public MusicModel pack(AbstractSerializedData stream, int flags) {
        super.pack(stream, flags);
        stream.writeString(mLink);
        stream.writeString(mTitle);
        stream.writeString(mThumbLink);
        stream.writeString(mTinyThumbLink);
        stream.writeInt64(mDuration);
        stream.writeString(mAlbum);
        stream.writeString(mArtist);
        stream.writeInt32(mYear);
        // This is a constant placeholder int. It keeps the stream layout in step with unpack,
        // which reads and discards it before the cover.
        stream.writeInt32(0);
        stream.writeString(mCover);
        return this;
    }

    @Override
    public MusicModel unpack(AbstractSerializedData stream, boolean superUnpack, boolean reverse) {
        super.unpack(stream, superUnpack, reverse);
        mLink = stream.readString(reverse);
        mTitle = stream.readString(reverse);
        mThumbLink = stream.readString(reverse);
        mTinyThumbLink = stream.readString(reverse);
        mDuration = stream.readInt64(reverse);
        mAlbum = stream.readString(reverse);
        mArtist = stream.readString(reverse);
        mYear = stream.readInt32(reverse);
        // The placeholder written by pack is read and dropped, so that mCover lines up.
        stream.readInt32(reverse);
        mCover = stream.readString(reverse);
        return this;
    }

    @Override
    public JSONObject getAttributes() {
        JSONObject attributes = super.getAttributes();
        try {
            // Duration is turned back to the JSON scale with truncation. For example, 215500
            // becomes 215.
            attributes.put("duration", mDuration / 1000);
        } catch (JSONException e) {
        }
        return attributes;
    }

    @Override
    public MusicModel setAttributes(JSONObject attributes) {
        super.setAttributes(attributes);
        // Runs after the base parsing, so the derived values win over the plain annotated ones.
        commonAttributes(attributes);

        return this;
    }

    public MusicModel(JSONObject model) {
        super(model);
        // Applies the same derived fields as setAttributes when building from JSON.
        commonAttributes(model);
    }

    private void commonAttributes(JSONObject attributes) {
        // This stays false unless the whole "player" block parses, so a "player" object without a
        // numeric "durationValue" still falls back to the top-level "duration".
        boolean playerAttr = false;
        if (attributes.has("player")) {
            try {
                JSONObject musicAttr = attributes.getJSONObject("player");
                mDuration = 1000 * musicAttr.getLong("durationValue");
                // A missing or JSON-null cover leaves the current cover untouched.
                if (musicAttr.has("cover") && !musicAttr.isNull("cover")) {
                    mCover = musicAttr.optString("cover");
                }
                playerAttr = true;
            } catch (JSONException e) {
            }
        }
        if (!playerAttr) {
            if (attributes.has("duration")) {
                try {
                    mDuration = 1000 * attributes.getLong("duration");
                } catch (JSONException e) {

                }
            }
        }

        if (attributes.has("playURL")) {
            try {
                // When "playURL" is present, it replaces the link parsed from "link".
                mLink = attributes.getString("playURL");
            } catch (JSONException e) {
            }
        }
    }

    public Uri getUri() {
        // Wraps the stored link, so an empty link gives an empty Uri.
        return Uri.parse(mLink);
    }
    public void setUri(Uri uri) {
        mLink = uri.toString();
    }

    public AudioPlayerView getView() {
        return mView;
    }
    public void setView(AudioPlayerView view) {
        mView = view;
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        if (mView != null) {
            mView.setState(state);
        }
    }

    @Override
    public void onTimeChangedListener(int currentPosition, int duration) {
        // The player's values replace the stored duration, so mDuration from here on is in the
        // player's unit rather than the JSON-derived one.
        mDuration = duration;
        mPosition = currentPosition;
        // The view is updated when no AudioCenter exists, or when AudioCenter reports this track
        // as the one playing. This stops a stale view from showing another track's progress.
        if (mView != null && (AudioCenter.getInstance() == null || AudioCenter.getInstance().isPlaying(this))) {
            mView.setTotal(duration);
            mView.setPosition(currentPosition);
        }
        super.onTimeChangedListener(currentPosition, duration);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percentBuffer) {
        super.onBufferingUpdate(mediaPlayer, percentBuffer);

        if (mView != null && mDuration != 0) {
            // The cast applies to mDuration before the multiplication. For example, a duration of
            // 200000 at 40 percent buffered gives 80000.
            mView.setBuffered(((int) mDuration * percentBuffer) / 100);
        }
    }

    @Override
    public int hashCode() {
        // Two tracks with the same outer id hash alike whatever their other fields are.
        return Integer.valueOf(getOuterId()).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MusicModel) {
            // Equality reduces to an equal outer id, because hashCode is taken from it alone.
            if (o.hashCode() == hashCode()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public MusicModel setTitle(String title) {
        mTitle = title;
        return this;
    }

    @Override
    public String getArtist() {
        return mArtist;
    }

    public MusicModel setArtist(String artist) {
        mArtist = artist;
        return this;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    public MusicModel setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public MusicModel setAlbum(String album) {
        mAlbum = album;
        return this;
    }

    public String getAlbumPicture() {
        return mThumbLink;
    }

    public MusicModel setAlbumPicture(String albumPicture) {
        mThumbLink = albumPicture;
        return this;
    }

    public String getAlbumTinyPicture() {
        return mTinyThumbLink;
    }

    public MusicModel setAlbumTinyPicture(String albumPicture) {
        mTinyThumbLink = albumPicture;
        return this;
    }

    public int getYear() {
        return mYear;
    }

    public MusicModel setYear(int year) {
        mYear = year;
        return this;
    }

    public void setAttachmentsWrapper(AttachmentsWrapper data) {
        // The old list, including this track itself, is dropped. Only music attachments are kept,
        // in the wrapper's order.
        mPlayList.clear();
        for (AttachModel attach : data.getList()) {
            if (attach instanceof AttachModel.MusicAttachModel) {
                mPlayList.add(((AttachModel.MusicAttachModel) attach).getAudio());
            }
        }
    }

    @Override
    public int getOuterId() {
        return mId;
    }

    @Override
    public MusicModel setOuterId(int id) {
        mId = id;
        return this;
    }

    @Override
    public String getCover() {
        return mCover;
    }

    @Override
    public String getUrl() {
        return mLink;
    }

}
