/*
 * Wraps a MediaPlayer that plays one source on a SurfaceHolder and reports its state to a single
 * listener. init builds the player and prepares it asynchronously; play, pause and seek then act
 * on it directly, so they need init first. Surface callbacks attach and detach the display, and a
 * surface created during playback rebuilds the player at the saved position. A position requested
 * before preparation is held and applied once the player is prepared. A handler on the main looper
 * reports the playback position every 200 ms while the player is playing.
 */
package com.mt.app.spaces.media;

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

@SuppressWarnings("ResourceType")
public class Playback implements SurfaceHolder.Callback {
	public static final int ERROR_NETWORK = -1;
	public static final int ERROR_CANT_DECODE = 1;
	public static final int ERROR_CODEC_NOT_FOUND = 2;
	public static final int ERROR_FILE_NOT_FOUND = 3;
	public static final int ERROR_UNSUPPORTED_OS = 4;
	
	/**
	 * MediaPlayer's buffering start and end events are passed on as end of buffer and playback
	 * resumed.
	 */
	protected static final int END_OF_BUFFER = MediaPlayer.MEDIA_INFO_BUFFERING_START;
	protected static final int PLAYBACK_RESUMED = MediaPlayer.MEDIA_INFO_BUFFERING_END;
	
	private MediaPlayer player;

	private Context context;
	private SurfaceHolder holder;
	/**
	 * Last buffering percentage passed to the listener, used to drop sudden jumps.
	 */
	private int prevBufPercent = 0;
	private String dataSource;
	private PlayerStateListener listener;
	/**
	 * Pending seek in milliseconds, applied after preparation only when it is above 0.
	 */
	private int seekTo = 0;
	private boolean surfaceReady = false;
	/**
	 * True from onPlayerPrepared until the next initHWPlayer.
	 */
	private boolean mPrepared = false;
	
	private CHandler mHandler;
	
	public Playback(Context ctx, SurfaceHolder holder) {
		this.context = ctx;
		this.holder = holder;
		this.holder.addCallback(this);
		mHandler = new CHandler(Looper.getMainLooper(), this);
		// Starts the position polling loop. If no player exists when the first message is handled,
		// the loop ends without rescheduling.
		mHandler.sendEmptyMessage(0);
	}
	
	private void onPlayerPrepared() {
		// Reports the video size first, then applies any pending seek, then marks the player
		// prepared so later setCurrentPosition calls seek directly.
		if (listener != null)
			listener.onPlayerReady(player.getVideoWidth(), player.getVideoHeight());
			
		if (seekTo > 0) {
			player.seekTo(seekTo);
			seekTo = 0;
		}
		
		mPrepared = true;	
	}
	
	private void initHWPlayer(String video) {
		try {
			mPrepared = false;
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(context, Uri.parse(video));
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer p) {
					onPlayerPrepared();
				}
			});

			player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
					
					// A jump of more than 80 points over the last reported value is dropped and
					// not recorded, unless it reaches 100. From 10, 95 is ignored but 90 is reported.
					if (percent < 100 && (percent - prevBufPercent) > 80)
						return;
					
					if (listener != null) {
						listener.onUpdateBuffered(percent);
					}
					
					prevBufPercent = percent;
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {
					if (listener != null) {
						listener.onPlaybackCompleted();
					}
				}
			});
			
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer player, int what, int code) {
					// Only MEDIA_ERROR_UNKNOWN is passed on, as ERROR_CANT_DECODE. Returning true
					// marks every error as handled, so MediaPlayer does not call the completion
					// listener for it.
					if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && listener != null) {
						listener.onError(ERROR_CANT_DECODE);
					}
					return true;
				}
			});
			
			player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				
				@Override
				public boolean onInfo(MediaPlayer player, int what, int arg) {
			        if (what == END_OF_BUFFER ) {
			            if ( listener != null ) {
			            	listener.onEndOfBuffer();
			            }
			        }

			        if (what == PLAYBACK_RESUMED) {
			            if ( listener != null) {
			                listener.onPlaybackResumed();
			            }
			        }
			        
					return true;
				}
			});
			
			player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				
				@Override
				public void onSeekComplete(MediaPlayer mediaPlayer) {
					if (listener != null)
						listener.onSeekComplete();
				}
			});

			// Preparation runs asynchronously, so onPlayerPrepared fires later while onStartPlayer
			// is reported right away.
			player.prepareAsync();
			
			if (listener != null) {
				listener.onStartPlayer();
			}
		}  catch (Exception e) {
			// Failures are printed and reported; the player may exist without ever becoming prepared.
			e.printStackTrace();
			if (listener != null) {
				listener.onError(ERROR_FILE_NOT_FOUND);
			}
		}
	}
	
	public String getDataSource() {
		return dataSource;
	}
	
	public void init(String path) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		initHWPlayer(path);
		// Stored after the player is built, and reused when a new surface forces a rebuild.
		dataSource = path;
	}

	public void pause() {
		// Requires init first: player is used without a null check here and in play, seek and
		// stopAndRelease.
		player.pause();
		if (listener != null) {
			listener.onPlaybackPause();
		}
	}

	public void play() {
		player.start();
		// Without a surface the player starts with no display, and surfaceCreated attaches it
		// later.
		if (surfaceReady) {
			player.setDisplay(holder);
		}
		if (listener != null) {
			listener.onPlaybackPlay();
		}
	}

	public void seek(int millis) {
		player.seekTo(millis);
	}

	public void setListener(PlayerStateListener listener) {
		this.listener = listener;
	}

	public void stopAndRelease() {
		player.stop();
		player.release();
		// After this, getCurrentPosition returns 0, setCurrentPosition does nothing and the
		// polling loop stops on its next tick.
		player = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		this.holder = holder;
		boolean playing = false;
		try {
			// isPlaying can throw on a player in the wrong state; that case counts as not playing.
			playing = player != null && player.isPlaying();	
		} catch (Exception e) {
			playing = false;
		}
		
		if (!playing) {
			if (player != null)
				player.setDisplay(holder);
		} else {
			// restart playback at the current position on the new surface
			seekTo = player.getCurrentPosition();
			// onPlayerPrepared applies the saved position once the new player is prepared.
			player.release();
			initHWPlayer(dataSource);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// play checks this flag before attaching the display.
		surfaceReady = false;
		this.holder = null;
		
		if (player != null)
			player.setDisplay(null);
	}
	
	public Point getVideoSize () {
		Point size = new Point();
		// Returns 0 by 0 when there is no player.
		if (player != null) {
			size.x = player.getVideoWidth();
			size.y = player.getVideoHeight();
		}
		
		return size;
	}
	
	public int getCurrentPosition() {
		if (player == null) return 0;
		return player.getCurrentPosition();
	}
	
	public void setCurrentPosition(int position) {
		if (player == null) return;
		// Before preparation the position is only stored. A stored 0 is never applied, because
		// onPlayerPrepared seeks only above 0.
		if (mPrepared) {
			player.seekTo(position);
		} else
			seekTo = position;
	}
	
	public interface PlayerStateListener {
		public void onPlaybackPlay();

		public void onPlaybackPause();

		public void onPlaybackCompleted();

		public void onSeekComplete();

		public void onUpdateBuffered(int percentAvailable);

		public void onUpdatePlaybackPosition(int playbackPosition, int duration);

		public void onPlayerReady(int videoWidth, int videoHeight);
        
        public void onStartPlayer();

        public void onEndOfBuffer();
        
        public void onPlaybackResumed();
        
        public void onError(int code);
	    
	}
	
	/**
	 * Static and holding a weak reference, so queued messages do not keep the Playback from being
	 * collected.
	 */
	private static class CHandler extends Handler {
		
		private WeakReference<Playback> mPlayback;
		
		public CHandler(Looper looper, Playback player) {
			super(looper);
			mPlayback = new WeakReference<Playback>(player);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Playback me = mPlayback.get();
			
			if (me == null || me.player == null) return;
			
			try {
				// Reports only while playing. The empty catch swallows state errors so the loop
				// keeps running.
				if (me.listener != null && me.player.isPlaying()) {
					me.listener.onUpdatePlaybackPosition(me.player.getCurrentPosition(), me.player.getDuration());
				}
			} catch (Exception e) {}
			
			// Reschedules itself every 200 ms until the Playback is gone or its player is null.
			sendEmptyMessageDelayed(0, 200);
		}
	}
	
}
