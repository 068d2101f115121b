package com.mt.app.spaces.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;

import com.mt.app.spaces.Files.ResolutionModel;
import com.mt.app.spaces.Files.VideoModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.media.Playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Plays the "video" extra on a SurfaceView through Playback. Converted resolutions are offered in
 * the menu, the lowest is played first; without any, the video's own link is played.
 */
public class VideoPlayerActivity extends AppActivity
        implements Playback.PlayerStateListener, MediaController.MediaPlayerControl {
    private static final String STATE_POSITION = "position";
    private static final String STATE_RESOLUTION = "resolution";
    private static final int GROUP_RESOLUTIONS = 1;

    private VideoModel mVideo;
    private final ArrayList<ResolutionModel> mResolutions = new ArrayList<>();
    private int mResolution = 0;

    private Playback mPlayback;
    private SurfaceView mSurface;
    private View mProgress;
    private MediaController mController;

    private boolean mInitialized = false;
    private boolean mReady = false;
    private boolean mPlaying = false;
    private boolean mPaused = false;
    private boolean mPlayOnResume = false;
    private int mDuration = 0;
    private int mBuffered = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setNeedSideMenu(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mVideo = getIntent().getParcelableExtra("video");
        if (mVideo == null) {
            finish();
            return;
        }
        setTitle(mVideo.getTitle());

        for (ResolutionModel resolution : mVideo.getResolutions()) {
            if (resolution.isConverted()) {
                mResolutions.add(resolution);
            }
        }
        Collections.sort(mResolutions, new Comparator<ResolutionModel>() {
            @Override
            public int compare(ResolutionModel a, ResolutionModel b) {
                return a.getHeight() - b.getHeight();
            }
        });

        mSurface = (SurfaceView) findViewById(R.id.video_surface);
        mProgress = findViewById(R.id.video_progress);
        mController = new MediaController(this);
        mController.setMediaPlayer(this);
        mController.setAnchorView(findViewById(R.id.video_container));
        mSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mController.isShowing()) {
                    mController.hide();
                } else {
                    mController.show();
                }
            }
        });

        int position = 0;
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_POSITION, 0);
            mResolution = savedInstanceState.getInt(STATE_RESOLUTION, 0);
        }
        // Playback polls its player from the first message it handles, so init follows at once.
        mPlayback = new Playback(this, mSurface.getHolder());
        mPlayback.setListener(this);
        startPlayback(position);
    }

    private void startPlayback(int position) {
        releasePlayer();
        mReady = false;
        mPlaying = false;
        mDuration = 0;
        mBuffered = 0;
        String uri = mResolutions.isEmpty()
                ? mVideo.getUri().toString()
                : mResolutions.get(mResolution).getUri().toString();
        mPlayback.init(uri);
        mInitialized = true;
        mPlayback.setCurrentPosition(position);
    }

    private void releasePlayer() {
        if (mInitialized) {
            mInitialized = false;
            try {
                mPlayback.stopAndRelease();
            } catch (IllegalStateException e) {
                // A player that is still preparing cannot be stopped.
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPlayback != null && mReady) {
            outState.putInt(STATE_POSITION, mPlayback.getCurrentPosition());
        }
        outState.putInt(STATE_RESOLUTION, mResolution);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
        if (mPlayOnResume) {
            mPlayOnResume = false;
            if (mReady) {
                mPlayback.play();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
        if (mPlaying) {
            mPlayback.pause();
        }
    }

    @Override
    public void onDestroy() {
        if (mController != null) {
            mController.hide();
        }
        if (mPlayback != null) {
            mPlayback.setListener(null);
            releasePlayer();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mResolutions.size() > 1) {
            SubMenu subMenu = menu.addSubMenu(R.string.video_player_quality);
            for (int i = 0; i < mResolutions.size(); i++) {
                subMenu.add(GROUP_RESOLUTIONS, Menu.FIRST + i, i, mResolutions.get(i).getP())
                        .setChecked(i == mResolution);
            }
            subMenu.setGroupCheckable(GROUP_RESOLUTIONS, true, true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == GROUP_RESOLUTIONS) {
            int index = item.getItemId() - Menu.FIRST;
            if (index != mResolution) {
                // The new resolution continues from the current position.
                int position = mReady ? mPlayback.getCurrentPosition() : 0;
                mResolution = index;
                startPlayback(position);
                supportInvalidateOptionsMenu();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fits the surface into its parent at the video's aspect ratio.
     */
    private void fitSurface(int videoWidth, int videoHeight) {
        View parent = (View) mSurface.getParent();
        if (videoWidth <= 0 || videoHeight <= 0 || parent.getWidth() == 0 || parent.getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) parent.getWidth() / videoWidth, (float) parent.getHeight() / videoHeight);
        mSurface.setLayoutParams(new FrameLayout.LayoutParams(
                Math.round(videoWidth * scale), Math.round(videoHeight * scale), Gravity.CENTER));
    }

    // Playback.PlayerStateListener

    @Override
    public void onPlaybackPlay() {
        mPlaying = true;
    }

    @Override
    public void onPlaybackPause() {
        mPlaying = false;
    }

    @Override
    public void onPlaybackCompleted() {
        mPlaying = false;
        mController.show(0);
    }

    @Override
    public void onSeekComplete() {
    }

    @Override
    public void onUpdateBuffered(int percentAvailable) {
        mBuffered = percentAvailable;
    }

    @Override
    public void onUpdatePlaybackPosition(int playbackPosition, int duration) {
        mDuration = duration;
    }

    @Override
    public void onPlayerReady(int videoWidth, int videoHeight) {
        mReady = true;
        mProgress.setVisibility(View.GONE);
        fitSurface(videoWidth, videoHeight);
        if (mPaused) {
            mPlayOnResume = true;
        } else {
            mPlayback.play();
        }
    }

    @Override
    public void onStartPlayer() {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEndOfBuffer() {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaybackResumed() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onError(int code) {
        Toast.makeText(this, R.string.video_player_error, Toast.LENGTH_LONG).show();
        finish();
    }

    // MediaController.MediaPlayerControl

    @Override
    public void start() {
        if (mReady) {
            mPlayback.play();
        }
    }

    @Override
    public void pause() {
        if (mPlaying) {
            mPlayback.pause();
        }
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public int getCurrentPosition() {
        return mReady ? mPlayback.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mReady) {
            mPlayback.seek(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public int getBufferPercentage() {
        return mBuffered;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
