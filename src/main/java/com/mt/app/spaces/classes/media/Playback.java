package com.mt.app.spaces.classes.media;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

/**
 * Wraps a MediaPlayer bound to a SurfaceHolder. It reports state through PlayerStateListener and
 * polls the position every 200 ms on the main looper.
 */
public class Playback implements SurfaceHolder.Callback {

    public final static int ERROR_NETWORK = -1;
    public final static int ERROR_CANT_DECODE = 1;
    public final static int ERROR_CODEC_NOT_FOUND = 2;
    public final static int ERROR_FILE_NOT_FOUND = 3;
    public final static int ERROR_UNSUPPORTED_OS = 4;

    /**
     * Same values as MediaPlayer.MEDIA_INFO_BUFFERING_END (702) and MEDIA_INFO_BUFFERING_START
     * (701).
     */
    protected static final int PLAYBACK_RESUMED = 702;
    protected static final int END_OF_BUFFER = 701;

    public interface PlayerStateListener {
        /**
         * Called when player initialized. Player isn't prepared here.
         */
        void onStartPlayer();
        /**
         * Player is prepared for playing at this moment.
         * @param width Video width.
         * @param height Video height.
         */
        void onPlayerReady(int width, int height);
        /**
         * Called during playing every 200ms.
         * @param position Current position.
         * @param duration Duration.
         */
        void onUpdatePlaybackPosition(int position, int duration);
        /**
         * Called when playback was end of its buffer.
         */
        void onEndOfBuffer();
        /**
         * Called when playback was started playing after buffering.
         */
        void onPlaybackResumed();
        /**
         * Called every time after seek.
         */
        void onSeekComplete();
        /**
         * Playback completed.
         */
        void onPlaybackCompleted();
        /**
         * Error was occurred during playback.
         * @param code Error code. See static final fields.
         */
        void onError(int code);
        /**
         * Playback update about buffered size.
         * @param bufferedSize Playback buffer size. From 0 to 100.
         */
        void onUpdateBuffered(int bufferedSize);
        /**
         * Playback was started (play() called).
         */
        void onPlaybackPlay();
        /**
         * Playback was stopped (pause() called).
         */
        void onPlaybackPause();
    }

    private MediaPlayer player;
    private Context context;
    private SurfaceHolder holder;
    private PlayerStateListener listener;
    private CHandler mHandler;

    private int prevBufPercent=0;
    /**
     * Pending seek applied once preparation ends. 0 means none.
     */
    private int seekTo = 0;
    private boolean surfaceReady = false;
    private boolean mPrepared = false;

    private String dataSource;

    /**
     * Holds Playback weakly, so the polling loop does not keep it alive.
     */
    private static class CHandler extends Handler {
        private WeakReference<Playback> mPlayback;
        public CHandler(Looper looper, Playback playback) {
            super(looper);
            mPlayback = new WeakReference<Playback>(playback);
        }

        @Override
        public void handleMessage(Message msg) {
            final Playback playback = mPlayback.get();
            // Returns without rescheduling, so polling stops once the player is released
            // or Playback is collected. A later init restarts it.
            if (playback == null || playback.player == null)
                return;
            try {
                // isPlaying throws IllegalStateException in some player states, so any failure
                // just skips this tick.
                if (playback.listener != null && playback.player.isPlaying()) {
                    playback.listener.onUpdatePlaybackPosition(playback.player.getCurrentPosition(), playback.player.getDuration());
                }
            } catch (Exception e) {}
            // to obtain playback position
            sendEmptyMessageDelayed(0, 200);
        }
    }

    public Playback(Context context, SurfaceHolder holder) {
        this.context = context;
        this.holder = holder;
        this.holder.addCallback(this);
        // Polling starts here, before any player exists, and keeps rescheduling until a player is
        // created.
        mHandler = new CHandler(Looper.getMainLooper(), this);
        mHandler.sendEmptyMessage(0); // start checking playback position
    }

    private void onPlayerPrepared() {
        if (listener != null) {
            listener.onPlayerReady(player.getVideoWidth(), player.getVideoHeight());
        }
        // A deferred seek from setCurrentPosition or surfaceCreated is applied, then cleared so it
        // runs once.
        if (seekTo > 0) {
            player.seekTo(seekTo);
            seekTo = 0;
        }
        mPrepared = true;
    }

    private void initHWPlayer(String dataSource) {
        try {
            // Cleared first so setCurrentPosition defers seeks until onPrepared.
            mPrepared = false;

            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(context, Uri.parse(dataSource));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    onPlayerPrepared();
                }
            });
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                    // A skipped value does not update prevBufPercent. From 10, 95 is ignored; from
                    // 20, 95 is reported.
                    if (percent < 100 && (percent - prevBufPercent) > 80) {
                        // ignore sudden jumps of more than 80%
                        return;
                    }
                    if (listener != null)
                        listener.onUpdateBuffered(percent);
                    prevBufPercent = percent;

                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (listener != null)
                        listener.onPlaybackCompleted();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                    if (i == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                        // unknown errors are reported as decoding failures
                        if (listener != null)
                            listener.onError(ERROR_CANT_DECODE);
                    }
                    // Returning true marks the error handled, so OnCompletion is not called.
                    // Errors other than MEDIA_ERROR_UNKNOWN reach no listener.
                    return true;
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int i, int i2) {
                    if (i == END_OF_BUFFER && listener != null) {
                        listener.onEndOfBuffer();
                    }
                    if (i == PLAYBACK_RESUMED && listener != null) {
                        listener.onPlaybackResumed();
                    }
                    return true;
                }
            });
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    if (listener != null) {
                        listener.onSeekComplete();
                    }
                }
            });

            // Preparation finishes later in onPrepared, so onStartPlayer always fires before
            // onPlayerReady.
            player.prepareAsync();
            if (listener != null)
                listener.onStartPlayer();
        } catch (Exception e) {
            // Failures are logged, the player is released and the listener gets onError.
            e.printStackTrace();
            if (player != null) {
                player.release();
                player = null;
            }
            if (listener != null)
                listener.onError(ERROR_FILE_NOT_FOUND);
        }
    }

    public String getDataSource() {
        return dataSource;
    }

    /**
     * Prepare video for playback. Player isn't prepared here.
     * @param dataSource Url or local media file path.
     */
    public void init(String dataSource) {
        // Pre-HoneyComb devices need the surface type set before init
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        initHWPlayer(dataSource);
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessage(0);

        // Stored after the player is built. surfaceCreated reuses it to rebuild the player.
        this.dataSource = dataSource;
    }

    /**
     * Can be called if player is prepared.
     */
    public void pause() {
        // Requires init first and throws after stopAndRelease, since player is then null.
        player.pause();
        if (listener != null)
            listener.onPlaybackPause();
    }

    /**
     * Can be called if player is prepared.
     */
    public void play() {
        player.start();
        // The display is attached only once the surface exists. Otherwise surfaceCreated attaches
        // it later.
        if (surfaceReady) {
            player.setDisplay(holder);
        }
        if (listener != null)
            listener.onPlaybackPlay();
    }

    /**
     * Can be called if player is prepared.
     * @param position Position to seek.
     */
    public void seek(int position) {
        player.seekTo(position);
    }

    /**
     * Set listener to update player states.
     */
    public void setListener(PlayerStateListener listener) {
        this.listener = listener;
    }

    public void stopAndRelease() {
        if (player == null) return;
        player.stop();
        player.release();
        // After this only init can bring the player back, and position polling has already stopped
        // for good.
        player = null;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        holder = surfaceHolder;
        if (player == null)
            return;
        boolean isPlaying = false;
        try {
            isPlaying = player.isPlaying();
        } catch (Exception e) {}
        // An idle player just gets the new surface. A playing one is rebuilt and resumes at the
        // saved position once prepared, but stays unstarted until play() is called.
        if (!isPlaying) {
            player.setDisplay(surfaceHolder);
        } else {
            // need to call seekTo() after complete preparing
            seekTo = player.getCurrentPosition();
            // reset player
            player.reset();
            player.release();
            // and init new one
            initHWPlayer(dataSource);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {}

    @SuppressWarnings("WeakerAccess")
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
        // Cleared first so setDisplay receives null and the destroyed surface is detached.
        holder = null;
        if (player != null)
            player.setDisplay(holder);
    }

    /**
     * Can be called if player is prepared.
     * @return Size of video content.
     */
    public Point getVideoSize() {
        Point size = new Point();
        // Without a player the size is 0 x 0.
        if (player != null) {
            size.x = player.getVideoWidth();
            size.y = player.getVideoHeight();
        }
        return size;
    }

    /**
     * Can be called if player is prepared.
     * @return Current playback position.
     */
    public int getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    /**
     * Can be called after player was created.
     * @param position Playback position to set.
     */
    @SuppressWarnings("WeakerAccess")
    public void setCurrentPosition(int position) {
        if (player == null) return;
        // Before preparation, the position is kept in seekTo and applied by onPlayerPrepared.
        if (mPrepared) {
            player.seekTo(position);
        } else {
            // set position after preparing
            this.seekTo = position;
        }
    }

}
