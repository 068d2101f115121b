/*
 * Shows an inline player for one MusicModel with title, artist, a "position/total" time label, a
 * play button, a seek bar and a download button. Play clicks and user drags go to the AudioCenter
 * singleton. Unlike the audio center views, every redraw here runs synchronously on the calling
 * thread. The seek bar works in thousandths of the stored position and total.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.media.AudioCenter;
import com.mt.app.spaces.models.files.MusicModel;

public class AudioPlayerView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private TextView mTitleView, mArtistView, mDurationView;
	private ImageView mPlayView, mDownloadView;
	private ProgressBar mProgressView;
	private SeekBar mSeekBar;
	private long mPosition = 0, mTotal = 0;
	private MusicModel mAudio;

	public AudioPlayerView (Context context)
	{
		super(context);
		init();
	}

	public AudioPlayerView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AudioPlayerView (Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init ()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.audio_player, this, true);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mTitleView = (TextView) findViewById(R.id.title);
		mArtistView = (TextView) findViewById(R.id.artist);
		mDurationView = (TextView) findViewById(R.id.duration);
		mProgressView = (ProgressBar) findViewById(R.id.progressBar);
		mPlayView = (ImageView) findViewById(R.id.play);
		// The root layout is made non-clickable; only the play button, seek bar and, after
		// setAudio, the download button get listeners.
		setClickable(false);
		// Must follow the lookups above: setDuration needs the time label and seek bar, and
		// setState(-1) also needs the play icon and progress bar.
		setDuration();
		mPlayView.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);
		setState(-1);

		mSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.audio_progress_bar),
				PorterDuff.Mode.SRC_ATOP);
		mProgressView.getProgressDrawable().setColorFilter(getResources().getColor(R.color.audio_progress_bar),
				PorterDuff.Mode.SRC_ATOP);
		mProgressView.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.audio_progress_bar),
				PorterDuff.Mode.SRC_ATOP);
		// The download button is only found here; its listener is set later in setAudio.
		mDownloadView = (ImageView) findViewById(R.id.download);
	}

	public AudioPlayerView setTitle (CharSequence title)
	{
		mTitleView.setText(title);
		return this;
	}

	public AudioPlayerView setArtist (CharSequence artist)
	{
		mArtistView.setText(artist);
		return this;
	}

	//Set position
	public AudioPlayerView setPosition (int seconds)
	{
		// An unchanged value returns early; otherwise it is stored as given and redrawn.
		if (mPosition == seconds)
		{
			return this;
		}
		mPosition = seconds;
		setDuration();
		return this;
	}

	//Set total
	public AudioPlayerView setTotal (int seconds)
	{
		if (mTotal == seconds)
		{
			return this;
		}
		mTotal = seconds;
		setDuration();
		return this;
	}

	//Set duration text view
	private void setDuration ()
	{
		setDuration(true);
	}

	private void setDuration (boolean updateSeek)
	{
		// Both values go through Toolkit.secondsToString and are joined by a slash, so the label
		// always shows position and total together.
		mDurationView.setText(Toolkit.secondsToString(mPosition) + "/" + Toolkit.secondsToString(mTotal));
		if (updateSeek)
		{
			// A total of 215000 gives a bar maximum of 215, and a position of 30000 puts the thumb
			// at 30.
			mSeekBar.setMax((int) (mTotal / 1000));
			mSeekBar.setProgress((int) (mPosition / 1000));
		}
	}

	public void setBuffered (int percentOf1000)
	{
		mSeekBar.setSecondaryProgress(percentOf1000 / 1000);
	}

	public MusicModel getAudio ()
	{
		return mAudio;
	}

	public void setAudio (final MusicModel audio)
	{
		// There is no same-reference check, so every call rereads duration, text and state and
		// replaces the download listener, even for the same model.
		mAudio = audio;
		if (mAudio != null)
		{
			mTotal = mAudio.getDuration();
			setArtist(audio.getArtist());
			setTitle(audio.getTitle());
			setDuration();
			setState(audio.getState());
			// The listener keeps the model passed to this call and downloads it only when the
			// current activity is a MailDialogActivity, naming the file after its title plus
			// ".mp3".
			mDownloadView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick (View view)
				{
					if (SpacesApp.getInstance().getCurrentActivity() != null && SpacesApp.getInstance().getCurrentActivity() instanceof MailDialogActivity)
					{
						((MailDialogActivity) SpacesApp.getInstance().getCurrentActivity()).downloadFile(audio.getUri(), audio.getTitle() + ".mp3");
					}
				}
			});
		}
	}

	@Override
	public void onClick (View view)
	{
		if (mAudio == null)
		{
			return;
		}
		switch (view.getId())
		{
			case R.id.play:
				AudioCenter.getInstance().toggle(mAudio);
				break;
			default:
				break;
		}
	}

	//Set state
	public void setState (int state)
	{
		// Falls from case -1 into case 2 on purpose: after zeroing position, redrawing the bar and
		// clearing buffered progress, it sets the play icon; states 0 and 1 show pause.
		switch (state)
		{
			case -1:
				mPosition = 0;
				setDuration(true);
				mSeekBar.setSecondaryProgress((int) mPosition);
			case 2:
				mPlayView.setImageResource(R.drawable.ic_audioplayer_play);
				break;
			case 0:
			case 1:
				mPlayView.setImageResource(R.drawable.ic_audioplayer_pause);
				break;
		}
		if (state == -1)
		{
			mSeekBar.setEnabled(false);
		}
		else
		{
			mSeekBar.setEnabled(true);
		}
		// State 0 swaps the seek bar for the progress bar; state -1 also disables the seek bar.
		mSeekBar.setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);
		mProgressView.setVisibility(state == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onProgressChanged (SeekBar seekBar, int i, boolean b)
	{
		// Only user drags reach AudioCenter; dragging to 30 stores 30000 and redraws the label
		// without rewriting the bar.
		if (b && mAudio != null)
		{
			AudioCenter.getInstance().setPosition(mAudio, i);
			mPosition = (long) i * 1000;
			setDuration(false);
		}
	}

	@Override
	public void onStartTrackingTouch (SeekBar seekBar)
	{

	}

	@Override
	public void onStopTrackingTouch (SeekBar seekBar)
	{

	}
}
