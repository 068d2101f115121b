/*
 * Keeps one shared player state: the playlist being played, the playlist the current page shows,
 * and the index of the current track. It turns play, pause, next and prev requests into calls on
 * the playlist models. Each change is reported to the page as a JavaScript call string carrying
 * the playlist's outer id and the track index. makeJSRequest posts that string to the app handler,
 * which evaluates it in the last activity when that is a MainActivity. Pause calls are also queued
 * in pauseRequests and replayed by onActivityResume. getInstance creates the instance lazily and
 * without locking.
 */
package com.mt.app.spaces.classes.media;

import android.support.v7.app.AppCompatActivity;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.activities.main.MainActivity;
import com.mt.app.spaces.classes.base.Command;
import com.mt.app.spaces.models.PlaylistModel;
import com.mt.app.spaces.models.files.MusicTrackModel;
import com.mt.app.spaces.services.AudioService;
import com.mt.app.spaces.views.AudioCenterExtendedView;

import java.util.ArrayList;

public class AudioCenter {

    private static AudioCenter INSTANCE = null;

    private boolean mIsExtended = false;
    private PlaylistModel mPlayerPlaylist;
    private PlaylistModel mPagePlaylist;

    /**
     * Index into mPlayerPlaylist, with -1 meaning no track; every notifier except onPlay sends
     * nothing while it is -1.
     */
    private int mCurrentTrack = -1;

    /**
     * Static; grows with each pause notification and is emptied only by onActivityResume when a
     * MainActivity is current.
     */
    static ArrayList<String> pauseRequests = new ArrayList<>();

    public static AudioCenter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AudioCenter();
        }
        return INSTANCE;
    }

    public void setExtended(boolean extended) {
        mIsExtended = extended;
    }

    public boolean isExtended() {
        return mIsExtended;
    }

    public void setPagePlaylist(PlaylistModel playlist) {
        mPagePlaylist = playlist;
    }
    public void setPlayerPlaylist(PlaylistModel playlist) {
        mPlayerPlaylist = playlist;
    }

    public PlaylistModel getPagePlaylist() {
        return mPagePlaylist;
    }
    public PlaylistModel getPlayerPlaylist() {
        return mPlayerPlaylist;
    }

    /**
     * A listId must match the player playlist or the page playlist, except when no player playlist
     * exists, where the page playlist is taken whatever listId is. A position at or past the end
     * (listPos 5 with 5 tracks fails getCount() > listPos) plays nothing and sends no onPlay.
     */
    public void play(int listId, int listPos) {
        if (mPlayerPlaylist == null && mPagePlaylist == null) {
            return;
        }

        boolean play = true;

        if (mPlayerPlaylist == null) {
            // The page playlist is adopted before the range check, so it stays the player playlist
            // even when listPos is out of range.
            mPlayerPlaylist = mPagePlaylist;
            if (mPlayerPlaylist.getCount() > listPos) {
                mPlayerPlaylist.playTrack(listPos);
                mCurrentTrack = listPos;
            } else {
                play = false;
            }
        } else if (listId == mPlayerPlaylist.getOuterId()) {
            if (mPlayerPlaylist.getCount() > listPos) {
                mPlayerPlaylist.playTrack(listPos);
                mCurrentTrack = listPos;
            } else {
                play = false;
            }
        } else if (mPagePlaylist != null && listId == mPagePlaylist.getOuterId()) {
            mPlayerPlaylist = mPagePlaylist;
            if (mPlayerPlaylist.getCount() > listPos) {
                mPlayerPlaylist.playTrack(listPos);
                mCurrentTrack = listPos;
            } else {
                play = false;
            }
        } else {
            play = false;
        }

        if (play) {
            onPlay();
        }
    }

    public void play(MusicTrackModel track) {

        // Sent first so the page learns the previous track stopped, using the old playlist id and
        // index before they change.
        onPause();

        if (mPlayerPlaylist != null) {

            int listPos = mPlayerPlaylist.trackPosition(track);

            if (listPos > -1) {
                mPlayerPlaylist.playTrack(listPos);
                mCurrentTrack = listPos;
            } else {
                // The track is not in the current list, so the list is replaced by one from
                // getWithTrack and the track is played at index 0.
                mPlayerPlaylist = PlaylistModel.getWithTrack(track);
                mPlayerPlaylist.playTrack(0);
                mCurrentTrack = 0;
            }

        } else {
            mPlayerPlaylist = PlaylistModel.getWithTrack(track);
            mPlayerPlaylist.playTrack(0);
            mCurrentTrack = 0;
        }


        onPlay();
    }

    /**
     * Stops a second load from starting while one is pending; only the load callback clears it.
     */
    boolean loading = false;
    public void next() {
        if (mPlayerPlaylist == null) return;

        // Before the last track it advances directly; at the last track it loads more and advances
        // only if the count grew.
        if (mCurrentTrack < mPlayerPlaylist.getCount() - 1) {
            onPause();
            mCurrentTrack++;
            mPlayerPlaylist.playTrack(mCurrentTrack);
            onPlay();
        } else {
            if (loading) {
                return;
            }
            loading = true;

            mPlayerPlaylist.load(new Command() {
                @Override
                public void execute() {
                    // The advance is posted to the app handler, while loading is cleared at once.
                    // If load never runs this callback, loading stays true and next at the end of
                    // the list does nothing.
                    if (mCurrentTrack < mPlayerPlaylist.getCount() - 1) {
                        SpacesApp.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                onPause();
                                mCurrentTrack++;
                                mPlayerPlaylist.playTrack(mCurrentTrack);
                                onPlay();
                            }
                        });
                    }
                    loading = false;
                }
            });
        }
    }

    public void prev() {
        if (mPlayerPlaylist != null) {

            // Runs before the bounds check, so at index 0 the service still gets prev while the
            // index stays 0.
            AudioService.getInstance().prev();

            if (mCurrentTrack < 1) {
                return;
            }

            onPause();
            mCurrentTrack--;
            mPlayerPlaylist.playTrack(mCurrentTrack);
            onPlay();
        }
    }

    public void pause() {
        if (mPlayerPlaylist != null) {
            // onPause is sent only when the playlist returns a track for the current index.
            MusicTrackModel currentTrack = mPlayerPlaylist.getTrack(mCurrentTrack);
            if (currentTrack != null) {
                mPlayerPlaylist.pause(currentTrack);
                onPause();
            }
        }
    }

    public void pause(MusicTrackModel track) {
        if (mPlayerPlaylist != null) {
            mPlayerPlaylist.pause(track);
        }
        // Sends a pause notice for the current index whenever one is set, even if track is not the
        // current track.
        if (mPlayerPlaylist != null && mCurrentTrack > -1) {
            onPause();
        }
    }

    /**
     * Stops the service if it exists, reports the pause with the old index, then clears the
     * playlist and index so later notifiers send nothing until a new play.
     */
    public void forceStop() {

        if (AudioService.getInstance() != null) {
            AudioService.getInstance().forceStop();
        }
        if (mPlayerPlaylist != null && mCurrentTrack > -1) {
            onPause();
        }

        mPlayerPlaylist = null;
        mCurrentTrack = -1;
    }

    /**
     * Flips repeat in the service and in the extended view of the last activity when that is an
     * AppActivity.
     */
    public void repeatToggle() {
        AudioService.getInstance().toggleRepeat();

        AppCompatActivity lastActivity = SpacesApp.getInstance().getLastActivity();

        if (lastActivity instanceof AppActivity) {
            AppActivity appActivity = (AppActivity) lastActivity;

            AudioCenterExtendedView audioCenterExtendedView = appActivity.getAudioCenterExtendedView();

            if (audioCenterExtendedView != null) {
                audioCenterExtendedView.toggleRepeat();
            }
        }
    }

    public void toggle() {
        // Does nothing when no track index is set.
        if (mCurrentTrack > -1) {
            toggle(mPlayerPlaylist.getTrack(mCurrentTrack));
        }
    }
    public void toggle(MusicTrackModel track) {
        // States -1 and 2 lead to play, 0 and 1 to pause, and any other value is ignored.
        switch (track.getState()) {
            case -1:
            case 2:
                play(track);
                break;
            case 0:
            case 1:
                pause(track);
                break;
            default:
                break;
        }
    }

    public void setPosition(MusicTrackModel track, int position) {
        if (mPlayerPlaylist != null) {
            mPlayerPlaylist.setPosition(track, position);
        }
    }

    public void setPosition(int position) {
        if (mPlayerPlaylist != null && mCurrentTrack != -1) {
            mPlayerPlaylist.setPosition(getCurrentTrack(), position);
        }
    }

    public void addTrackToPagePlaylist(int position, MusicTrackModel track) {
        // A position equal to the count is allowed and appends at the end; larger positions are
        // dropped.
        if (mPagePlaylist != null && mPagePlaylist.getCount() >= position) {
            mPagePlaylist.addTrack(position, track);
        }
    }

    public boolean isPlaying(MusicTrackModel track) {
        if (mPlayerPlaylist != null) {
            return mPlayerPlaylist.isPlaying(track);
        }
        return false;
    }

    public MusicTrackModel getCurrentTrack() {
        if (mPlayerPlaylist != null && mCurrentTrack >= 0) {
            return mPlayerPlaylist.getTrack(mCurrentTrack);
        }

        return null;
    }

    /**
     * Replays the queued pause calls directly on this thread, then clears them. If the current
     * activity is not a MainActivity, the queue is kept for a later resume.
     */
    public void onActivityResume() {
        AppCompatActivity activityResume = SpacesApp.getInstance().getCurrentActivity();
        if (activityResume instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activityResume;

            if (pauseRequests.size() > 0) {
                for (String request : pauseRequests) {
                    mainActivity.evaluateJS(null, request);
                }

                pauseRequests.clear();
            }
        }
    }

    public void onPlay() {
        if (mPlayerPlaylist != null) {
            int id = mPlayerPlaylist.getOuterId();
            // Only positive outer ids are reported; otherwise no JavaScript is sent.
            if (id > 0)
                makeJSRequest("SpacesApp.onMusicPlay(" + id + ", " + mCurrentTrack + ");void(0);");
        }
    }
    public void onPause() {
        if (mCurrentTrack != -1 && mPlayerPlaylist != null) {
            int id = mPlayerPlaylist.getOuterId();
            if (id > 0) {
                String request = "SpacesApp.onMusicPause(" + id + ", " + mCurrentTrack + ");void(0);";
                makeJSRequest(request);
                // Queued as well as sent, so the call is replayed on the next resume even if it
                // was already delivered.
                pauseRequests.add(request);
            }
        }
    }
    /**
     * Both values are integer-divided by 1000 before sending, so 61500 and 180000 become 61 and
     * 180.
     */
    public void onTimeChanged(int currentProgress, int duration) {
        if (mCurrentTrack != -1 && mPlayerPlaylist != null) {
            int id = mPlayerPlaylist.getOuterId();
            if (id > 0)
                makeJSRequest("SpacesApp.onMusicTimeUpdate(" + id + ", " + mCurrentTrack + "," + (int)(currentProgress / 1000) + "," + (duration / 1000) + ");void(0);");
        }
    }
    public void onBuffering(int bufferedProgress) {
        if (mCurrentTrack != -1 && mPlayerPlaylist != null) {
            int id = mPlayerPlaylist.getOuterId();
            if (id > 0)
                makeJSRequest("SpacesApp.onMusicBuffer(" + id + ", " + mCurrentTrack + ", " + bufferedProgress + ");void(0);");
        }
    }
    public void onMusicLoadStart() {
        if (mCurrentTrack != -1 && mPlayerPlaylist != null) {
            int id = mPlayerPlaylist.getOuterId();
            if (id > 0)
                makeJSRequest("SpacesApp.onMusicLoadStart(" + id + ", " + mCurrentTrack + ");void(0);");
        }
    }
    public void onMusicLoadEnd() {
        if (mCurrentTrack != -1 && mPlayerPlaylist != null) {
            int id = mPlayerPlaylist.getOuterId();
            if (id > 0)
                makeJSRequest("SpacesApp.onMusicLoadEnd(" + id + ", " + mCurrentTrack + ");void(0);");
        }
    }

    /**
     * Posted to the app handler, so evaluateJS runs on that handler's thread. It targets the last
     * activity rather than the current one and drops the call if that activity is not a
     * MainActivity.
     */
    private void makeJSRequest(final String request) {
        SpacesApp.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                AppCompatActivity activityResume = SpacesApp.getInstance().getLastActivity();
                if (activityResume instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activityResume;
                    mainActivity.evaluateJS(null, request);
                }
            }
        });
    }

}
