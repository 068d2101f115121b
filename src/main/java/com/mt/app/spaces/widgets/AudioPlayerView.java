/*
 * Shows one audio track with its title, artist, a "position/total" label, a seek bar, a play/pause
 * button and a loading indicator. Times are kept in milliseconds, while the seek bar works in
 * whole seconds. Button clicks and seek-bar drags go to the attached MusicModel. setState turns
 * the model's state into the icon, whether seeking is enabled, and whether the spinner replaces
 * the bar. init starts the view in the reset state -1.
 */
package com.mt.app.spaces.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mt.app.spaces.Files.MusicModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.classes.Toolkit;

public class AudioPlayerView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{

	private SeekBar mSeekBar;
	private TextView mTitleView, mArtistView, mDurationView;
	private View mProgressView;
	private ImageView mPlayView;

	/**
	 * Both in milliseconds; the seek bar gets them divided by 1000.
	 */
	private long mPosition = 0l;
	private long mTotal = 0l;

	private MusicModel mAudio;

	public AudioPlayerView(Context context){
		super(context);
		init();
	}

	public AudioPlayerView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public AudioPlayerView(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.audio_player, this, true);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mTitleView = (TextView) findViewById(R.id.title);
		mArtistView = (TextView) findViewById(R.id.artist);
		mDurationView = (TextView) findViewById(R.id.duration);
		mProgressView = findViewById(R.id.progressBar);
		mPlayView = (ImageView) findViewById(R.id.play);

		setClickable(false);
		setDuration();

		findViewById(R.id.play).setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);

		setState(-1);
	}

	public AudioPlayerView setTitle(CharSequence text){
		mTitleView.setText(text);
		return this;
	}

	public AudioPlayerView setArtist(CharSequence text){
		mArtistView.setText(text);
		return this;
	}

	public AudioPlayerView setPosition(int msec){
		// The int argument is widened and compared with the stored long; an unchanged value skips
		// the update.
		if (mPosition == msec) return this;

		mPosition = msec;
		setDuration();
		return this;
	}

	public AudioPlayerView setTotal(int msec){
		if (mTotal == msec) return this;

		mTotal = msec;
		setDuration();
		return this;
	}
	private void setDuration(){
		setDuration(true);
	}
	/**
	 * With fromN false only the label changes, so a bar the user is dragging is not reset under
	 * the finger. For example, a total of 185000 and a position of 62500 give max 185 and progress
	 * 62.
	 */
	private void setDuration(boolean fromN){
		mDurationView.setText(Toolkit.secondsToString(mPosition) + "/" + Toolkit.secondsToString(mTotal));
		if (fromN) {
			mSeekBar.setMax((int) (mTotal / 1000));
			mSeekBar.setProgress((int) (mPosition / 1000));
		}
	}

	public void setBuffered(int msec){
		// Converts milliseconds to bar seconds by truncation, for example 30500 becomes 30.
		mSeekBar.setSecondaryProgress(msec / 1000);
	}

	public MusicModel getAudio(){
		return mAudio;
	}

	public void setAudio(MusicModel audio){
		mAudio = audio;

		if (audio != null){
			// The total is replaced, but the position from before is kept until setState or
			// setPosition changes it.
			mTotal = audio.getDuration();
			setArtist(audio.getArtist());
			setTitle(audio.getTitle());
			setDuration();

			setState(audio.getState());
		}
	}

	@Override
	public void onClick(View v){
		if (mAudio == null) return;

		if (v.getId() == R.id.play) {
			mAudio.playPause();
		}
	}

	public void setState(int state){
		switch (state){
			case -1:
				// reset, then show the play icon like state 2
				mPosition = 0l;
				setDuration(true);
				mSeekBar.setSecondaryProgress(0);
			case 2:
				mPlayView.setImageResource(R.drawable.audio_play);
				break;
			case 0:
			case 1:
				mPlayView.setImageResource(R.drawable.audio_pause);
				break;
			default:
				break;
		}

		// Only the reset state disables seeking; any other value, including unlisted ones, enables
		// it and leaves the icon unchanged.
		if (state == -1) {
			mSeekBar.setEnabled(false);
		} else {
			mSeekBar.setEnabled(true);
		}
		// State 0 swaps the bar for the progress indicator, which is hidden in every other state.
		mSeekBar.setVisibility(state == 0 ? INVISIBLE : VISIBLE);
		mProgressView.setVisibility(state == 0 ? VISIBLE : INVISIBLE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
		if (fromUser && mAudio != null) {
			// The model gets seconds while the label gets milliseconds, for example progress 42
			// becomes 42000.
			mAudio.setPosition(progress);
			mPosition = progress * 1000L;
			setDuration(false);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar){
		// The model hears when a drag starts; nothing is sent when it ends.
		if (mAudio != null) mAudio.onStartSeeking();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar){
	}
}
