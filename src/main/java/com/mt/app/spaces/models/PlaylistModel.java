/*
 * A list of music tracks that plays them through one AudioService shared by all playlists. A
 * playlist is either constant, holding only the tracks given to it, or API-driven, built from JSON
 * whose "options" describe a neoapi request; for these, load fetches the next page of tracks and
 * appends them. On first use, playing binds the service. The chosen track and this playlist's list
 * are parked in the static connection and played once onServiceConnected fires; later calls go
 * straight to the connected service. The static service reference and bound flag are shared by
 * every instance.
 */
package com.mt.app.spaces.models;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.classes.base.Command;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.files.MusicModel;
import com.mt.app.spaces.models.files.MusicTrackModel;
import com.mt.app.spaces.models.files.SiteTrackModel;
import com.mt.app.spaces.services.AudioService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistModel extends BaseModel {
    @ModelField(json = Contract.TYPE) private String mType;
    @ModelField(json = Contract.LIST) private String mList;
    @ModelField(json = Contract.OPTIONS) private String mOptions;
    @ModelField(json = Contract.ID) private int mId;

    /**
     * Page size sent as "L" on each API load; it is static and mutable, so a change affects every
     * playlist.
     */
    public static int LOAD_LIMIT = 10;

    protected static AudioService mAudioService;
    private static boolean mAudioBound = false;
    protected static AudioServiceConnection mConnection = new AudioServiceConnection();

    private ArrayList<MusicTrackModel> tracks = new ArrayList<>();

    public PlaylistModel(JSONObject data) {
        super(data);
        updateTracks();
    }

    /**
     * Runs after super(data) and reads mList only when it is non-null. Each array entry becomes a
     * SiteTrackModel; on a parse error the loop stops and the tracks added before it stay.
     */
    private void updateTracks() {
        if (mList != null) {
            try {
                JSONArray data = new JSONArray(mList);

                for (int i = 0; i < data.length(); i++) {
                    tracks.add(
                            new SiteTrackModel(data.getJSONObject(i))
                    );
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Static, so it holds only the last track and list handed over before the binding completed.
     */
    private static class AudioServiceConnection implements ServiceConnection {
        private MusicTrackModel mTrack;
        private ArrayList<MusicTrackModel> mTracks;

        public void setAudio(MusicTrackModel track) {
            mTrack = track;
        }

        public void setList(ArrayList<MusicTrackModel> tracks) {
            mTracks = tracks;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mAudioBound = true;

            // Cast the binder to reach the AudioService instance
            AudioService.AudioBinder binder = (AudioService.AudioBinder) service;

            mAudioService = binder.getService();

            // If the connection arrives with no parked track, nothing is played.
            if (mTrack != null) {
                mAudioService.setList(mTracks);
                mAudioService.play(mTrack);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the flag; mAudioService keeps its last reference.
            mAudioBound = false;
        }
    }



    public PlaylistModel() {

    }

    public void addTrack(int i, MusicTrackModel track) {
        tracks.add(i, track);
    }

    public void playTrack(int i) {
        MusicTrackModel track = tracks.get(i);

        // Tracks in state 0 or 1 are skipped entirely: nothing is bound or played and show is not
        // called.
        if (track.getState() == 0 || track.getState() == 1)
            return;

        // When not yet bound, the track and list are parked and playback starts later in
        // onServiceConnected. When bound but the service field is null, nothing plays, yet show
        // still runs.
        if (!mAudioBound) {
            mConnection.setAudio(track);
            mConnection.setList(tracks);

            Intent intent = new Intent(SpacesApp.getInstance(), AudioService.class);
            SpacesApp.getInstance().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else if (mAudioService != null) {
            mAudioService.setList(tracks);
            mAudioService.play(track);
        }

        track.show();
    }

    @Override
    public int getOuterId() {
        return mId;
    }

    public void pause(MusicTrackModel track) {
        if (track.getState() != 1)
            return;

        if (mAudioBound && mAudioService != null) {
            mAudioService.pause(track);
        }
    }

    public void setPosition(MusicTrackModel track, int progress) {
        // Goes straight to the shared service, so it must already be connected; with no service
        // this throws a NullPointerException.
        mAudioService.setPosition(track, progress);
    }

    public static AudioService getService() {
        return mAudioService;
    }

    public int trackPosition(MusicTrackModel track) {
        // Returns -1 when the track is not in this list, as compared by equals.
        return tracks.indexOf(track);
    }

    public MusicTrackModel getTrack(int i) {
        // Returns null for an index at or past the end; a negative index still throws from
        // ArrayList.
        if (tracks.size() <= i)
            return null;

        return tracks.get(i);
    }

    public int getCount() {
        return tracks.size();
    }

    public boolean isPlaying(MusicTrackModel track) {
        return mAudioService != null && mAudioService.isPlaying(track);
    }

    /**
     * A constant playlist with no tracks; load does nothing for it.
     */
    public static PlaylistModel getEmpty() {
        PlaylistModel pl = new PlaylistModel();
        pl.mType = Type.CONST;

        return pl;
    }

    public static PlaylistModel getWithTrack(MusicTrackModel track) {
        PlaylistModel pl = getEmpty();
        pl.addTrack(0, track);

        return pl;
    }

    public void load(final Command onLoad) {
        // Switches on the type string, so mType must be set, and a null type throws here. Types
        // other than "api" and "const" do nothing, and in no case but a parsed API response is
        // onLoad called.
        switch (mType) {
            case Type.API: {
                ApiParams params = new ApiParams();

                try {
                    JSONObject options = new JSONObject(mOptions);
                    JSONObject apiParams = options.getJSONObject("params");

                    // Every key of options.params is copied into the request. An array value is
                    // joined with commas, so ["5","7"] becomes "5,7"; any other value is sent as
                    // its string.
                    Iterator<String> keys = apiParams.keys();

                    String key;

                    while (keys.hasNext()) {
                        key = keys.next();

                        JSONArray array = apiParams.optJSONArray(key);

                        if (array != null) {
                            StringBuilder plus = new StringBuilder();

                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    plus.append(",");
                                }
                                plus.append(array.getString(i));
                            }

                            params.put(key, plus.toString());
                        } else {
                            params.put(key, apiParams.getString(key));
                        }
                    }

                    params.put("Mode", 6);
                    // The offset is the number of tracks already held, so repeated loads page
                    // forward: with 10 tracks and LOAD_LIMIT 10, the next call asks for O=10,
                    // L=10.
                    params.put("O", tracks.size());
                    params.put("L", LOAD_LIMIT);

                    // The endpoint is "neoapi/" plus options.prefix. A missing prefix or params
                    // key, or malformed options JSON, throws before the post, so no request is
                    // sent and onLoad is not called.
                    ApiQuery.post(
                            ApiQuery.getAction("neoapi/" + options.getString("prefix")),
                            params
                    ).onSuccess(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int code, JSONObject param) {

                            try {
                                JSONArray widgets = param.getJSONArray("widgets");

                                for (int i = 0; i < widgets.length(); i++) {
                                    // Each fetched widget becomes a MusicModel appended after the
                                    // existing tracks.
                                    tracks.add(
                                            new MusicModel(widgets.getJSONObject(i))
                                    );
                                }

                                // onLoad runs once the widgets are read. On a parse error the
                                // tracks added so far stay and onLoad is still called.
                                onLoad.execute();
                            } catch (JSONException e) {
                                onLoad.execute();
                            }
                        }
                    }).execute();
                } catch (JSONException ignored) {

                }

                break;
            }
            // Constant playlists never fetch, and onLoad is not called for them.
            case Type.CONST:

                break;
        }
    }

    public static class Contract extends BaseModel.Contract {
        public static final String ID = "uniqId";
        public static final String TYPE = "type";
        public static final String LIST = "playlist";
        public static final String OPTIONS = "options";
    }

    public static class Type {
        public static final String CONST = "const";
        public static final String API = "api";
    }
}
