/*
 * Model for one audio track that holds its metadata, serializes it, and drives playback through a
 * single AudioService shared by every instance. play() binds the service on first use through a
 * static connection, and when binding completes the connection calls play() again on the
 * remembered track, which then hands this track's playlist to the service. The AudioService
 * listener callbacks, onStateChanged and onTimeChangedListener, store state, position and duration
 * and mirror them into an attached AudioPlayerView. Duration is kept in milliseconds in memory but
 * exchanged as whole seconds in attributes.
 */
package com.mt.app.spaces.Files;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;

import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.interfaces.OnImageLoadedListener;
import com.mt.app.spaces.services.AudioService;
import com.mt.app.spaces.widgets.AttachmentsWrapper;
import com.mt.app.spaces.widgets.AudioPlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicModel extends BaseModel implements MediaPlayer.OnPreparedListener,
        AudioService.OnTimeChangedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
        AudioService.OnStateChangedListener {

    /**
     * Playback states: setState mirrors the value to the view, and playPause picks play or pause
     * from it.
     */
    public static final int STATE_STOP = -1;
    public static final int STATE_PENDING = 0;
    public static final int STATE_PLAY = 1;
    public static final int STATE_PAUSE = 2;

    /**
     * Static and shared by all tracks; set only by the connection when binding completes, so it is
     * null until then.
     */
    protected static AudioService mAudioSrv;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; play() uses it to choose
     * between binding and calling the service.
     */
    private static boolean mAudioBound = false;
    @ModelField
    protected int mState;
    @ModelField(json = Contract.LINK)
    protected String mLink;
    @ModelField(json = Contract.TITLE)
    protected String mTitle;
    @ModelField(json = Contract.THUMB_LINK)
    protected String mThumbLink;
    @ModelField(json = Contract.TINY_THUMB_LINK)
    protected String mTinyThumbLink;
    /**
     * Milliseconds in memory; getAttributes and setAttributes convert to and from whole seconds.
     */
    @ModelField(json = Contract.DURATION)
    protected long mDuration;
    @ModelField(json = Contract.ALBUM)
    protected String mAlbum;
    @ModelField(json = Contract.ARTIST)
    protected String mArtist;
    @ModelField(json = Contract.YEAR)
    protected int mYear;
    /**
     * List handed to the service by play(); init seeds it with this track alone, and
     * setAttachmentsWrapper replaces its contents.
     */
    @ModelField
    private ArrayList<MusicModel> mPlayList;
    @ModelField(json = Contract.ID)
    private int mId;
    @ModelField
    private int mPosition;
    /**
     * View that state and progress are mirrored into; when null, updates are only stored on the
     * model.
     */
    private AudioPlayerView mView;
    /**
     * Cached album art; once set, getAlbumPictureBitmap returns it without loading again.
     */
    private Bitmap mAlbumPicture;
    /**
     * One connection for all instances, so only the last track passed to setAudio is played when
     * binding completes.
     */
    protected static AudioServiceConnection mConnection = new AudioServiceConnection();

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
        mState = STATE_STOP;
        mPlayList = new ArrayList<>();
        // The track starts as its own one-entry playlist, so play() hands the service a non-empty
        // list even if setAttachmentsWrapper is never called.
        mPlayList.add(this);
    }

    @Override
    public MusicModel pack(AbstractSerializedData out, int flags) {
        super.pack(out, flags);
        out.writeString(mLink);
        out.writeString(mTitle);
        out.writeString(mThumbLink);
        out.writeString(mTinyThumbLink);
        out.writeInt64(mDuration);
        out.writeString(mAlbum);
        out.writeString(mArtist);
        out.writeInt32(mYear);
        out.writeInt32(0); // plug for Playlist

        return this;
    }

    @Override
    public MusicModel unpack(AbstractSerializedData source, boolean unpack_parent, boolean unpack_json) {
        super.unpack(source, unpack_parent, unpack_json);
        mLink = source.readString(unpack_json);
        mTitle = source.readString(unpack_json);
        mThumbLink = source.readString(unpack_json);
        mTinyThumbLink = source.readString(unpack_json);
        mDuration = source.readInt64(unpack_json);
        mAlbum = source.readString(unpack_json);
        mArtist = source.readString(unpack_json);
        mYear = source.readInt32(unpack_json);
        source.readInt32(unpack_json); // plug for Playlist

        return this;
    }

    @Override
    public JSONObject getAttributes() {
        JSONObject obj = super.getAttributes();
        try {
            obj.put("duration", mDuration / 1000);
        } catch (JSONException e) {
        }
        return obj;
    }

    @Override
    public MusicModel setAttributes(JSONObject attributes) {
        super.setAttributes(attributes);
        if (attributes.has("duration")) {
            try {
                mDuration = attributes.getLong("duration") * 1000;
            } catch (JSONException e) {
            }
        }
        return this;
    }

    public MusicModel(JSONObject json) {
        super(json);
    }

    public MusicModel() {

    }

    public Uri getUri() {
        return Uri.parse(mLink);
    }

    public void setUri(Uri uri) {
        mLink = uri.toString();
    }

    public AudioPlayerView getView() {
        return mView;
    }

    public void setView(AudioPlayerView mView) {
        this.mView = mView;
    }

    public void play() {
        // Pending or playing tracks are left alone, so repeated calls do not restart playback.
        if (mState == STATE_PENDING || mState == STATE_PLAY)
            return;

        // First call binds the service; the connection remembers this track and calls play() again
        // once bound, which then takes the branch below.
        if (!mAudioBound) {
            mConnection.setAudio(this);
            Intent playIntent = new Intent(SpacesApp.getInstance(), AudioService.class);
            SpacesApp.getInstance().bindService(playIntent, mConnection, Context.BIND_AUTO_CREATE);
        } else if (mAudioSrv != null) {
            // The playlist is set before play so the service plays this track within its list.
            mAudioSrv.setList(mPlayList);
            mAudioSrv.play(this);
        }
    }

    private void pause() {
        // Only a playing track is paused; a pending one stays pending even though playPause routes
        // STATE_PENDING here.
        if (mState != STATE_PLAY)
            return;

        if (mAudioBound && mAudioSrv != null) {
            mAudioSrv.pause(this);
        }
    }

    public void setPosition(int position) {
        // Calls the service directly, so it expects play() to have bound the service first.
        mAudioSrv.setPosition(this, position);
    }

    public void playPause() {
        // Stopped or paused goes to play(); pending or playing goes to pause(), which acts only on
        // the playing state.
        switch (mState) {
            case STATE_STOP:
            case STATE_PAUSE:
                play();
                break;

            case STATE_PENDING:
            case STATE_PLAY:
                pause();
                break;
        }
    }

    public void setState(int state) {
        this.mState = state;
        if (mView != null)
            this.mView.setState(state);
    }

    public int getState() {
        return mState;
    }

    public void onStartSeeking() {
        ;
    }

    @Override
    public void onTimeChangedListener(int position, int time) {
        mDuration = time;
        mPosition = position;
        if (mView != null && (mAudioSrv == null || mAudioSrv.isPlaying(this))) {
            mView.setTotal(time);
            mView.setPosition(position);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        ;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Converts the buffer percentage into duration units, e.g. a duration of 200000 at 50
        // percent gives 100000; skipped while the duration is still 0.
        if (mView != null && mDuration != 0)
            mView.setBuffered((int) mDuration * percent / 100);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        ;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        ;
    }

    @Override
    public int hashCode() {
        // Hash and equality both come from the outer id alone, so two tracks with the same id
        // count as equal whatever their other fields hold.
        return ((Integer) getOuterId()).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MusicModel && o.hashCode() == hashCode();
    }

    @Override
    public void onStateChanged(int state) {
        // Routed through setState so the attached view follows the service's state.
        setState(state);
    }

    public String getTitle() {
        return mTitle;
    }

    public MusicModel setTitle(String mTitle) {
        this.mTitle = mTitle;
        return this;
    }

    public String getArtist() {
        return mArtist;
    }

    public MusicModel setArtist(String mArtist) {
        this.mArtist = mArtist;
        return this;
    }

    public long getDuration() {
        return mDuration;
    }

    public MusicModel setDuration(long mDuration) {
        this.mDuration = mDuration;
        return this;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public MusicModel setAlbum(String mAlbum) {
        this.mAlbum = mAlbum;
        return this;
    }

    /**
     * Returns the thumbnail URL, not an image; getAlbumPictureBitmap loads the image.
     */
    public String getAlbumPicture() {
        return mThumbLink;
    }

    public MusicModel setAlbumPicture(String mThumbLink) {
        this.mThumbLink = mThumbLink;
        return this;
    }

    public String getAlbumTinyPicture() {
        return mTinyThumbLink;
    }

    public MusicModel setAlbumTinyPicture(String mTinyThumbLink) {
        this.mTinyThumbLink = mTinyThumbLink;
        return this;
    }

    public int getYear() {
        return mYear;
    }

    public MusicModel setYear(int mYear) {
        this.mYear = mYear;
        return this;
    }

    /**
     * Returns the cached bitmap, or null while it is uncached, after starting an async load whose
     * result reaches the listener. The tiny thumbnail is used when the smaller side is at most
     * 128, e.g. 100x300 gives tiny and 200x300 gives full. Each call made before the first load
     * completes starts another load.
     */
    public Bitmap getAlbumPictureBitmap(ImageSize size, final OnImageLoadedListener listener) {
        if (mAlbumPicture == null) {
            ImageLoader instance = SpacesApp.getInstance().getImageLoader();

            String url;
            if (Math.min(size.getWidth(), size.getHeight()) <= 128) {
                url = getAlbumTinyPicture();
            } else {
                url = getAlbumPicture();
            }

            instance.loadImage(url, size, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    ;
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    ;
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The cache falls back to the bundled ic_cd drawable, and the listener gets
                    // the cached image. A failed or cancelled load never
                    // reaches the listener.
                    mAlbumPicture = bitmap != null ? bitmap : BitmapFactory.decodeResource(SpacesApp.getInstance().getResources(), R.drawable.ic_cd);
                    listener.onImageLoaded(mAlbumPicture);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    ;
                }
            });
        }

        return mAlbumPicture;
    }

    public void setAttachmentsWrapper(AttachmentsWrapper wrapper) {
        // Playlist becomes the audio of every music attachment in wrapper order, skipping other
        // kinds; this track is included only if it is among them, and with no music attachments
        // the list ends up empty.
        mPlayList.clear();
        for (AttachModel model : wrapper.getList()) {
            if (model instanceof AttachModel.MusicAttachModel) {
                mPlayList.add(((AttachModel.MusicAttachModel) model).getAudio());
            }
        }
    }

    /**
     * JSON keys that the ModelField annotations map onto fields.
     */
    public static class Contract extends BaseModel.Contract {

        public static final String LINK = "link";
        public static final String TITLE = "title";
        public static final String THUMB_LINK = "thumbLink";
        public static final String TINY_THUMB_LINK = "tinyThumbLink";
        public static final String DURATION = "duration";
        public static final String ALBUM = "album";
        public static final String ARTIST = "artist";
        public static final String YEAR = "year";
        public static final String ID = "id";
    }

    @Override
    public int getOuterId() {
        return mId;
    }

    @Override
    public MusicModel setOuterId(int id) {
        this.mId = id;
        return this;
    }

    /**
     * Static nested class, so it holds no outer instance; it remembers one track to start once
     * binding completes.
     */
    private static class AudioServiceConnection implements ServiceConnection {

        private MusicModel mAudio;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioService.AudioBinder binder = (AudioService.AudioBinder) service;
            // Stored in the static field, so every track sees the same service.
            mAudioSrv = binder.getService(); //get service
            mAudioBound = true;
            // Re-enters play(); with mAudioBound now true it passes the playlist and the track to
            // the service.
            if (mAudio != null)
                mAudio.play();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, and mAudioSrv keeps its old reference; the next play()
            // binds again.
            mAudioBound = false;
        }

        public void setAudio(MusicModel audio) {
            this.mAudio = audio;
        }
    }

}
