/*
 * Shows the expanded player panel for one MusicTrackModel and sends its button and seek bar
 * actions to the AudioCenter singleton. The owner passes in a track, position, length and state
 * code, and the view redraws title, artist, cover, time text, play icon and seek bar to match.
 * Time and state redraws are posted through the app-wide handler rather than run inline. The seek
 * bar works in thousandths of the stored position and total, and a user drag is converted back and
 * sent to AudioCenter.setPosition.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.media.AudioCenter;
import com.mt.app.spaces.interfaces.OnImageLoadedListener;
import com.mt.app.spaces.models.files.MusicTrackModel;
import com.mt.app.spaces.services.AudioService;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class AudioCenterExtendedView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private TextView mTitleView, mArtistView, mDurationView;
	private ImageView mPlayButton, mPrevButton, mForwardButton, mRepeatButton, mCloseButton, mDownloadView, mCover;
	private ProgressBar mProgressView;
	private SeekBar mSeekBar;
	/**
	 * Position and total use the same unit as MusicTrackModel.getDuration(); the seek bar uses
	 * them divided by 1000, so a total of 215000 gives a bar maximum of 215.
	 */
	private long mPosition = 0, mTotal = 0;
	private MusicTrackModel mTrackModel;

	public AudioCenterExtendedView (Context context)
	{
		super(context);
		init();
	}

	public AudioCenterExtendedView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AudioCenterExtendedView (Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init ()
	{
		// The layout is attached to this view, so every findViewById below resolves against the
		// inflated children.
		LayoutInflater.from(getContext()).inflate(R.layout.audio_center_extended, this, true);
		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setTextColor(getResources().getColor(R.color.colorBlack));
		mArtistView = (TextView) findViewById(R.id.content);
		mArtistView.setTextColor(getResources().getColor(R.color.colorBlack));
		mPlayButton = (ImageView) findViewById(R.id.btnPlay);
		mPlayButton.setOnClickListener(this);
		mPrevButton = (ImageView) findViewById(R.id.btnPrev);
		mPrevButton.setOnClickListener(this);
		mForwardButton = (ImageView) findViewById(R.id.btnFwd);
		mForwardButton.setOnClickListener(this);
		mRepeatButton = (ImageView) findViewById(R.id.btnRepeat);
		mRepeatButton.setOnClickListener(this);
		mCloseButton = (ImageView) findViewById(R.id.btnRemove);
		mCloseButton.setOnClickListener(this);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.audio_progress_bar),
				PorterDuff.Mode.SRC_ATOP);
		mProgressView = (ProgressBar) findViewById(R.id.progressBar);
		mProgressView.getProgressDrawable().setColorFilter(getResources().getColor(R.color.audio_progress_bar),
				PorterDuff.Mode.SRC_ATOP);
		mProgressView.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.audio_progress_bar),
				PorterDuff.Mode.SRC_ATOP);
		mDurationView = (TextView) findViewById(R.id.duration);
		mDurationView.setTextColor(getResources().getColor(R.color.audio_progress_bar));
		mCover = (ImageView) findViewById(R.id.cover);
		// Both calls post runnables, so the initial reset to state -1 runs after construction has
		// returned, not during it.
		setDuration();
		setState(-1);
	}

	public AudioCenterExtendedView setTitle (CharSequence title)
	{
		mTitleView.setText(title);
		return this;
	}

	public AudioCenterExtendedView setArtist (CharSequence artist)
	{
		mArtistView.setText(artist);
		return this;
	}

	//Set position
	public AudioCenterExtendedView setPosition (int seconds)
	{
		// An unchanged value returns early so no redundant runnable is posted; otherwise the value
		// is stored as given and setDuration divides it by 1000 for the seek bar.
		if (mPosition == seconds)
		{
			return this;
		}
		mPosition = seconds;
		setDuration();
		return this;
	}

	//Set total
	public AudioCenterExtendedView setTotal (int seconds)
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

	private void setDuration (final boolean updateSeek)
	{
		// The runnable reads mPosition, mTotal and the track state when it runs, not when posted,
		// so several quick calls all show the latest values.
		SpacesApp.getInstance().getHandler().post(new Runnable()
		{
			@Override
			public void run ()
			{
				if (mTrackModel != null)
				{
					// Track states 1 and 2 show the current position; every other state, and the
					// reset state, shows the track's total length.
					mDurationView.setText(Toolkit.secondsToString(mTrackModel.getState() == 1 || mTrackModel.getState() == 2 ? mPosition : mTotal));
				}
				else
				{
					mDurationView.setText("");
				}
				mDurationView.invalidate();
				// A user drag passes false here so the bar's max and progress are not rewritten
				// under the thumb.
				if (updateSeek)
				{
					mSeekBar.setMax((int) (mTotal / 1000));
					mSeekBar.setProgress((int) (mPosition / 1000));
				}
			}
		});
	}

	public void setBuffered (int percentOf1000)
	{
		mSeekBar.setSecondaryProgress(percentOf1000 / 1000);
	}

	public MusicTrackModel getAudio ()
	{
		return mTrackModel;
	}

	public void setTrack (MusicTrackModel track)
	{
		// Passing the track already shown does nothing, even if its fields have since changed; a
		// null track only clears the reference and leaves the views as they are.
		if (track == mTrackModel)
		{
			return;
		}
		mTrackModel = track;
		if (mTrackModel != null)
		{
			// The length is stored directly instead of through setTotal, so the single setDuration
			// call below does one redraw.
			mTotal = mTrackModel.getDuration();
			setArtist(track.getArtist());
			setTitle(track.getTitle());
			setDuration();
			setState(track.getState());
			// The bitmap returned now is shown at once, and the listener replaces it when the
			// callback delivers a loaded image; both sides use the notification large icon width.
			mCover.setImageBitmap(track.getAlbumPictureBitmap(new ImageSize(getResources().getDimensionPixelSize(R.dimen.notification_large_icon_width),
					getResources().getDimensionPixelSize(R.dimen.notification_large_icon_width)), new OnImageLoadedListener()
			{
				@Override
				public void onImageLoaded (Bitmap bitmap)
				{
					mCover.setImageBitmap(bitmap);
				}
			}));
		}
	}

	@Override
	public void onClick (View view)
	{
		// Every button is ignored until a track has been set.
		if (mTrackModel == null)
		{
			return;
		}
		switch (view.getId())
		{
			case R.id.btnRemove:
				// Only the container of the last activity is hidden, and only if it is an
				// AppActivity with a container; the extended flag is cleared only in that case,
				// and no playback call is made here.
				AppCompatActivity activity = SpacesApp.getInstance().getLastActivity();
				if (activity instanceof AppActivity)
				{
					AppActivity mainActivity = (AppActivity) activity;
					LinearLayout audioContainer = mainActivity.getAudioContainer();
					if (audioContainer != null)
					{
						audioContainer.setVisibility(View.GONE);
						AudioCenter.getInstance().setExtended(false);
					}
				}
				break;
			case R.id.btnPlay:
				AudioCenter.getInstance().toggle(mTrackModel);
				break;
			case R.id.btnPrev:
				AudioCenter.getInstance().prev();
				break;
			case R.id.btnFwd:
				AudioCenter.getInstance().next();
				break;
			case R.id.btnRepeat:
				AudioCenter.getInstance().repeatToggle();
				break;
			default:
				break;
		}
	}

	/**
	 * The repeat flag is only read, not changed: the icon follows AudioService's current value, so
	 * call this after the flag has been toggled.
	 */
	public void toggleRepeat ()
	{
		if (AudioService.getInstance().getRepeat())
		{
			mRepeatButton.setImageResource(R.drawable.ic_audioplayer_repeat_pushed);
		}
		else
		{
			mRepeatButton.setImageResource(R.drawable.ic_audioplayer_repeat);
		}
	}

	//Set state
	public void setState (final int state)
	{
		SpacesApp.getInstance().getHandler().post(new Runnable()
		{
			@Override
			public void run ()
			{
				// States -1 and 2 show the play icon, 0 and 1 show pause; any other value leaves
				// the icon unchanged.
				switch (state)
				{
					// Falls through into case 2 on purpose: after zeroing the position, redrawing
					// the seek bar and clearing buffered progress, it still needs the play icon.
					case -1:
						mPosition = 0;
						setDuration(true);
						mSeekBar.setSecondaryProgress((int) mPosition);
					case 2:
						mPlayButton.setImageResource(R.drawable.ic_audioplayer_play);
						break;
					case 0:
					case 1:
						mPlayButton.setImageResource(R.drawable.ic_audioplayer_pause);
						break;
				}
				// The seek bar accepts drags in every state except -1.
				if (state == -1)
				{
					mSeekBar.setEnabled(false);
				}
				else
				{
					mSeekBar.setEnabled(true);
				}
				// In state 0 the indeterminate progress bar takes the seek bar's place; all other
				// states show the seek bar.
				mSeekBar.setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);
				mProgressView.setVisibility(state == 0 ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	@Override
	public void onProgressChanged (SeekBar seekBar, int i, boolean b)
	{
		// Only user drags are forwarded; progress set by setDuration has the flag false and does
		// not loop back into AudioCenter.
		if (b && mTrackModel != null)
		{
			AudioCenter.getInstance().setPosition(mTrackModel, i);
			// Progress is in thousandths, so dragging to 30 stores 30000 and the time text is
			// redrawn without touching the bar.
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
