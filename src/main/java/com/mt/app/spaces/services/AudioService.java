/*
 * Plays a list of music tracks with one MediaPlayer and keeps a foreground notification with
 * play/pause and forward buttons in step with playback. Callers bind through AudioBinder or use
 * getInstance, pass the list to setList, then call play, pause or playPause with a MusicModel.
 * play prepares asynchronously, and onPrepared starts the track and begins a 200 ms progress poll.
 * Models get numeric states: 0 preparing, 1 playing, 2 paused, -1 no longer current. A pause from
 * the notification arms a 30-second timer that stops the service unless playback resumes.
 */
package com.mt.app.spaces.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.mt.app.spaces.Files.MusicModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.interfaces.OnImageLoadedListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AudioService
        extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnBufferingUpdateListener,
                   MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener
{

    /**
     * Playback queue; play() ignores tracks not in it, and mPosition indexes into it for prev()
     * and next().
     */
    private ArrayList<MusicModel> mList = new ArrayList<>();
    private MediaPlayer mPlayer;
    private MusicModel mPlayingAudio;

    private int mPosition;
    private final IBinder musicBind = new AudioBinder();

    /**
     * Set in onPrepared and cleared on each reset in play(); play() resumes without preparing
     * again only when this is set and the same track is asked for.
     */
    private boolean mPrepared = false;

    private Handler mHandler = new Handler();
    /**
     * Progress poll that re-posts itself every 200 ms once started. It begins in onPrepared() and
     * is removed when play() switches to another track and when the service is destroyed.
     */
    private Runnable mKeeper = new Runnable()
    {
        @Override
        public void run()
        {
            mediaPlayerMonitor();
            mHandler.postDelayed(mKeeper, 200);
        }
    };

    private static final String PLAY_PAUSE = "PlayPause";
    private static final String FWD = "Fwd";
    /**
     * Notification id used by startForeground and by the cancel in onDestroy.
     */
    private static final int NOT_IT = 682390432;
    /**
     * 30 seconds in milliseconds before a service paused from the notification stops itself.
     */
    private static final long STOP_SERVICE_DELAY = 30 * 1000;

    private Timer serviceStopTimer;

    private RemoteViews mRemoteViews;

    private static AudioService mInstance;

    public void onCreate(){
        mInstance = this;

        mPlayer = new MediaPlayer();
        mPosition = 0;

        initMediaPlayer();

        IntentFilter filterPlay = new IntentFilter();
        filterPlay.addAction("com.mt.app.spaces.PLAYER_PLAY");
        registerReceiver(notificationListener, filterPlay);
    }

    private BroadcastReceiver notificationListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.e("PLAYER", intent.getAction());
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Notification buttons arrive here as start intents; PLAY_PAUSE passes onlyThis=false, so
        // pausing refreshes the notification and arms the stop timer instead of leaving
        // foreground.
        if ( intent != null && !TextUtils.isEmpty(intent.getAction()) ) {
            if ( PLAY_PAUSE.equals(intent.getAction()) && mPlayingAudio != null ){
                playPause(mPlayingAudio, false);
            } else if ( FWD.equals(intent.getAction()) ){
                this.next();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @TargetApi(16)
    private Notification getNotification(){

        mRemoteViews = new RemoteViews(getPackageName(),
                R.layout.notification_player);

        Intent playIntent=new Intent(this, AudioService.class);
        playIntent.setAction(PLAY_PAUSE);
        // Both buttons use request code 0 but different actions, so their PendingIntents stay
        // distinct; FLAG_CANCEL_CURRENT replaces any earlier forward intent.
        PendingIntent pendingPlayIntent=PendingIntent.getService(this, 0, playIntent, 0);

        mRemoteViews.setOnClickPendingIntent(R.id.btnPlay, pendingPlayIntent);

        Intent overIntent = new Intent(this, AudioService.class);
        overIntent.setAction(FWD);
        PendingIntent pendingFwdIntent = PendingIntent
                .getService(this, 0, overIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mRemoteViews.setOnClickPendingIntent(R.id.btnFwd, pendingFwdIntent);

        int icon = R.drawable.audio_play;
        if ( mPlayingAudio != null ){
            // States -1 and 2 show a play button and an audio_pause small icon; states 0 and 1
            // show a pause button and keep the audio_play icon.
            switch ( mPlayingAudio.getState() ){
                case -1:
                case 2:
                    mRemoteViews.setImageViewResource(R.id.btnPlay, R.drawable.audio_play);
                    icon = R.drawable.audio_pause;
                    break;
                case 0:
                case 1:
                    mRemoteViews.setImageViewResource(R.id.btnPlay, R.drawable.audio_pause);
                    break;
            }
            mRemoteViews.setTextViewText(R.id.title, mPlayingAudio.getTitle());
            mRemoteViews.setTextViewText(R.id.content, mPlayingAudio.getArtist());
            // May return null while the cover loads; the callback then rebuilds the whole
            // notification once the image is loaded.
            Bitmap bitmap = mPlayingAudio
                    .getAlbumPictureBitmap(new ImageSize(getResources()
                                                           .getDimensionPixelSize(R.dimen.notification_large_icon_width),
                                                       getResources().getDimensionPixelSize(R.dimen.notification_large_icon_width)),
                                         new OnImageLoadedListener()
                                         {
                                             @Override
                                             public void onImageLoaded(Bitmap loadedImage)
                                             {
                                                 onNotificationChanged();
                                             }
                                         });
            if ( bitmap != null ) {
                mRemoteViews.setImageViewBitmap(R.id.cover, bitmap);
            }
        }

        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        Notification notification;
        // Notification.Builder.setPriority and build() need API 16; older devices use the support
        // library builder instead.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(icon);
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setContent(mRemoteViews);
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(icon);
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setContent(mRemoteViews);
            builder.setContentIntent(pendingIntent);
            notification = builder.getNotification();
        }

        return notification;
    }

    public static AudioService getInstance(){
        return mInstance;
    }

    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent){
        mPlayer.stop();
        mPlayer.release();
        // A started service outlives the unbind, so later commands and binds get a new player.
        mPlayer = new MediaPlayer();
        initMediaPlayer();
        mPlayingAudio = null;
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // The model is told it completed and is no longer current; next() does nothing after the
        // last track, so playback ends there with the notification removed.
        if ( mPlayingAudio != null ){
            mPlayingAudio.onCompletion(mediaPlayer);
            mPlayingAudio.onStateChanged(-1);
        }
        this.stopForeground(true);
        next();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Reached after prepareAsync in play(); starting here begins the chosen track, and
        // cancelling the stop timer keeps the service alive.
        mPrepared = true;
        mediaPlayer.start();
        stopStopTimer();

        if ( mPlayingAudio != null ){
            mPlayingAudio.onPrepared(mediaPlayer);
            mPlayingAudio.onStateChanged(1);
            mHandler.postDelayed(mKeeper, 200);
        }

        onNotificationChanged();
    }

    public void initMediaPlayer(){
        // The partial wake lock keeps the CPU running during playback with the screen off.
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setOnCompletionListener(this);
    }

    public void play(MusicModel audio){
        if (mPrepared && audio == mPlayingAudio) {
            mPlayer.start();
            stopStopTimer();
            if ( mPlayingAudio != null ){
                mPlayingAudio.onStateChanged(1);
            }
        } else {
            // On a track switch the old model is told it stopped and its progress poll is removed
            // before the player is reset.
            if ( mPlayingAudio != audio && mPlayingAudio != null ) {
                mPlayingAudio.onStateChanged(-1);
                mHandler.removeCallbacks(mKeeper);
            }
            // The reset comes before the list check, so for a track not in mList the method
            // returns with nothing loaded and no notification update.
            mPlayer.reset();
            mPrepared = false;
            if ( !mList.contains(audio) ){
                return;
            }
            // Example: with five tracks and audio at index 3, mPosition becomes 3, so next() plays
            // index 4 and prev() index 2.
            mPosition = mList.indexOf(audio);
            mPlayingAudio = audio;
            Uri trackUri = mPlayingAudio.getUri();
            try{
                mPlayer.setDataSource(trackUri.toString());
                mPlayer.prepareAsync();

                if ( mPlayingAudio != null ){
                    mPlayingAudio.onStateChanged(0);
                }
            }
            catch(Exception e){
                Log.e("MUSIC SERVICE","Error setting data source", e);
            }
        }
        onNotificationChanged();
    }

    public void pause(MusicModel whoPause)
    {
        pause(whoPause, true);
    }

    public void pause(MusicModel whoPause, boolean onlyThis){
        // Only the current model pauses the player, and only while it plays; any caller still
        // affects the notification below.
        if ( mPlayingAudio == whoPause && mPlayer.isPlaying() ){
            mPlayer.pause();
            if ( mPlayingAudio != null ){
                mPlayingAudio.onStateChanged(2);
            }
        }
        // onlyThis=true, the in-app path, leaves foreground and removes the notification without a
        // timer; false refreshes it and arms the 30-second stop.
        if ( onlyThis ){
            this.stopForeground(true);
        } else {
            onNotificationChanged();
            runStopTimer();
        }
    }

    public void playPause(MusicModel audio)
    {
        playPause(audio, true);
    }

    public void playPause(MusicModel audio, boolean onlyThis){
        // The choice rests on the player alone: if anything plays, the call pauses, even when a
        // different model is passed.
        if ( mPlayer.isPlaying() ){
            this.pause(audio, onlyThis);
        } else {
            this.play(audio);
        }
    }

    public void prev(){
        if ( mPosition > 0 ) setTrack(mPosition-1);
    }

    public void next(){
        // Example: with three tracks, next() at position 2 does nothing because 2 < 2 fails; there
        // is no wrap-around.
        if(mPosition < mList.size() - 1) setTrack(mPosition+1);
    }

    public void setTrack(int index){
        play(mList.get(index));
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i)
    {
        if ( mPlayingAudio != null ){
            mPlayingAudio.onBufferingUpdate(mediaPlayer, i);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i2)
    {
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer)
    {
        if ( mPlayingAudio != null ){
            mPlayingAudio.onSeekComplete(mediaPlayer);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Code -38 is reported as handled; for any other error returning false lets MediaPlayer
        // call onCompletion, which moves on to the next track.
        if ( what == -38 ) return true;
        return false;
    }

    public boolean isPrepared(MusicModel audio){
        return mPlayingAudio == audio && mPrepared;
    }

    public interface OnStateChangedListener{
        void onStateChanged(int state);
    }

    public interface OnTimeChangedListener
    {
        void onTimeChangedListener(int current, int duration);
    }

    private void mediaPlayerMonitor(){
        // Position and duration are valid only after preparation, hence the checks; both are in
        // milliseconds.
        if ( mPlayingAudio != null && mPrepared && mPlayer.isPlaying() ){
            mPlayingAudio.onTimeChangedListener(mPlayer.getCurrentPosition(), mPlayer.getDuration());
        }
    }

    public int getDuration(){
        return mPlayer.getDuration();
    }

    @TargetApi(19)
    public MediaPlayer.TrackInfo[] getTrackInfo(){
        return mPlayer.getTrackInfo();
    }

    public void setPosition(MusicModel audio, int sec)
    {
        if ( mPlayingAudio == audio ){
            // Converts seconds to the milliseconds seekTo takes, e.g. 90 becomes 90000; other
            // models are ignored.
            mPlayer.seekTo(sec*1000);
        }
    }

    /**
     * Returns the list's own instance equal to audio, so reference checks such as isPlaying match
     * it; falls back to audio itself when it is not in the list.
     */
    public MusicModel returnIfHas(MusicModel audio){
        MusicModel returnModel = null;
        if ( !mList.isEmpty() ) {
            int index = mList.indexOf(audio);
            if ( index >= 0 ) {
                returnModel = mList.get(index);
            }
        }

        returnModel = returnModel != null ? returnModel : audio;
        return returnModel;
    }

    public boolean isPlaying(MusicModel audio){
        return mPlayingAudio == audio && mPlayer.isPlaying();
    }

    public class AudioBinder extends Binder {
        public AudioService getService(){
            return AudioService.this;
        }
    }

    public void onNotificationChanged(){
        // Posting the same id each time both updates the visible notification and keeps the
        // service in foreground.
        startForeground(NOT_IT, getNotification());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The poll re-posts itself, so it must be removed before the player is released.
        mHandler.removeCallbacks(mKeeper);
        mPlayer.release();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOT_IT);
    }

    private void runStopTimer(){
        // Cancelling first keeps at most one stop pending.
        stopStopTimer();
        serviceStopTimer = new Timer();
        serviceStopTimer.schedule(new StopService(), STOP_SERVICE_DELAY);
    }

    private void stopStopTimer(){
        if ( serviceStopTimer != null ){
            serviceStopTimer.cancel();
            serviceStopTimer = null;
        }
    }

    public void setList(ArrayList<MusicModel> list){
        mList.clear();
        mList.addAll(list);
    }

    private class StopService extends TimerTask{

        @Override
        public void run()
        {
            // Timer tasks run on a background thread; posting to mHandler moves the teardown onto
            // the thread that created the service, where the other player calls run.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    AudioService.this.stopForeground(true);
                    if ( AudioService.this.mPlayingAudio != null ){
                        AudioService.this.mPlayingAudio.setState(-1);
                    }
                    AudioService.this.mPlayingAudio = null;
                    AudioService.this.serviceStopTimer = null;
                    AudioService.this.stopSelf();
                }
            });
        }
    }
}
