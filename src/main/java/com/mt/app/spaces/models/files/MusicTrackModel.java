/*
 * Base for playable audio tracks. It connects AudioService and MediaPlayer callbacks to the app's
 * shared player UI. The current AppActivity's AudioCenterExtendedView and the AudioCenter
 * singleton receive buffering, time and state updates. setState also tells the activity to set or
 * stop the current track. Subclasses supply the URL, duration, artist, title and cover. The album
 * bitmap is loaded once from the cover and cached, with waiting listeners queued.
 */
package com.mt.app.spaces.models.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.classes.media.AudioCenter;
import com.mt.app.spaces.interfaces.OnImageLoadedListener;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.services.AudioService;
import com.mt.app.spaces.views.AudioCenterExtendedView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class MusicTrackModel extends BaseModel implements AudioService.OnTimeChangedListener, AudioService.OnStateChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener {

    public static final int STATE_STOP = -1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_PLAY = 1;
    public static final int STATE_PENDING = 0;

    /**
     * This is the cached album bitmap. Once it is set, no further loads are started.
     */
    private Bitmap mAlbumPicture;
    /**
     * True while an image load is in flight. It stops the same cover from being requested twice.
     */
    private boolean mLoading = false;
    /**
     * Listeners wait here for the in-flight load. They are cleared only after a successful load.
     */
    private ArrayList<OnImageLoadedListener> mListeners = new ArrayList<>();

    /**
     * Holds one of the STATE_ constants. Tracks start stopped.
     */
    protected int mState = STATE_STOP;

    public MusicTrackModel() {
        super();
    }

    public MusicTrackModel(JSONObject model) {
        super(model);
    }

    /**
     * Returns the cached bitmap at once. Otherwise it returns null, queues the listener and starts
     * a load only if none is running. After a failure or cancel, mLoading is reset, so the next
     * call retries while the earlier listeners stay queued.
     */
    public synchronized Bitmap getAlbumPictureBitmap(ImageSize imageSize, OnImageLoadedListener listener) {
        if (mAlbumPicture == null) {
            mListeners.add(listener);
            if (!mLoading) {
                mLoading = true;
                SpacesApp.getInstance().getImageLoader().loadImage(getCover(), imageSize, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) { }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        mLoading = false;
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A null result is cached as the bundled placeholder drawable. The
                        // listeners still receive the raw loadedImage, which may be null.
                        mAlbumPicture = loadedImage == null ? BitmapFactory.decodeResource(SpacesApp.getInstance().getResources(), R.drawable.ic_music_none) : loadedImage;
                        for (OnImageLoadedListener loadedListener : mListeners) {
                            loadedListener.onImageLoaded(loadedImage);
                        }
                        mListeners.clear();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        mLoading = false;
                    }
                });
            }
        }

        return mAlbumPicture;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percentBuffer) {
        // This handler looks up the current activity, while the time and state handlers use the
        // last activity.
        AppCompatActivity lastActivity = SpacesApp.getInstance().getCurrentActivity();
        if (lastActivity != null) {
            if (lastActivity instanceof AppActivity) {
                AudioCenterExtendedView centerView = ((AppActivity)lastActivity).getAudioCenterExtendedView();
                if (centerView != null && getDuration() != 0) {
                    // Same scaling as in MusicModel. For example, a duration of 300000 at 10
                    // percent gives 30000.
                    centerView.setBuffered(((int) getDuration() * percentBuffer) / 100);
                }
            }
            // The AudioCenter is notified only when an activity exists, whatever the activity's
            // type.
            AudioCenter.getInstance().onBuffering(percentBuffer);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    @Override
    public void onTimeChangedListener(int currentPosition, int duration) {
        AppCompatActivity lastActivity = SpacesApp.getInstance().getLastActivity();
        if (lastActivity != null) {
            if (lastActivity instanceof AppActivity) {
                AudioCenterExtendedView centerView = ((AppActivity)lastActivity).getAudioCenterExtendedView();
                // The shared view shows progress only for the track AudioCenter reports as
                // playing.
                if (centerView != null && AudioCenter.getInstance().isPlaying(this)) {
                    centerView.setTotal(duration);
                    centerView.setPosition(currentPosition);
                }
            }
            // Called with an activity of any type, but skipped when there is no activity.
            AudioCenter.getInstance().onTimeChanged(currentPosition, duration);
        }
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        int previousState = mState;
        // The new state is stored before any UI check, so getState reflects it even when no
        // AppActivity is showing.
        mState = state;

        AppCompatActivity currentActivity = SpacesApp.getInstance().getLastActivity();
        if (currentActivity instanceof AppActivity) {
            AudioCenterExtendedView centerView = ((AppActivity)currentActivity).getAudioCenterExtendedView();
            if (centerView != null) {
                centerView.setState(mState);
            }
            // Pause and stop both detach the track from the activity. Pending starts the load
            // indicator and sets the track. Play sets the track too.
            switch (mState) {
                case STATE_PAUSE:
                case STATE_STOP:
                    ((AppActivity)currentActivity).stopTrack();
                    break;
                case STATE_PENDING:
                    AudioCenter.getInstance().onMusicLoadStart();
                    ((AppActivity)currentActivity).setTrack(this);
                    break;
                case STATE_PLAY:
                    // The load-end signal is sent only when leaving the pending state, to pair it
                    // with the onMusicLoadStart sent when pending began.
                    if (previousState == STATE_PENDING) {
                        AudioCenter.getInstance().onMusicLoadEnd();
                    }
                    ((AppActivity)currentActivity).setTrack(this);
                    break;
            }
        }
    }

    /**
     * Puts this track into the shared view and the activity without changing mState.
     */
    public void show() {
        AppCompatActivity currentActivity = SpacesApp.getInstance().getLastActivity();
        if (currentActivity != null && currentActivity instanceof AppActivity) {
            AudioCenterExtendedView centerView = ((AppActivity)currentActivity).getAudioCenterExtendedView();
            if (centerView != null) {
                centerView.setTrack(this);
            }
            ((AppActivity)currentActivity).setTrack(this);
        }
    }

    @Override
    public void onStateChanged(int state) {
        // Routes service state changes through setState, so subclass overrides such as
        // MusicModel's view update also run.
        setState(state);
    }

    public abstract String getUrl();

    public abstract long getDuration();

    public abstract String getArtist();

    public abstract String getTitle();

    public abstract String getCover();

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) { }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) { }
}
