/*
 * Shows a compact player row for one MusicTrackModel with title, artist, a play/pause button and a
 * remove button. Clicks go straight to the AudioCenter singleton. The icon is set synchronously
 * from the track's state code.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.classes.media.AudioCenter;
import com.mt.app.spaces.models.files.MusicTrackModel;

public class AudioCenterView extends RelativeLayout implements View.OnClickListener
{
	private TextView mTitleView, mArtistView;
	private ImageView mPlayButton, mCloseButton;
	private MusicTrackModel mTrackModel;

	public AudioCenterView (Context context)
	{
		super(context);
		init();
	}

	public AudioCenterView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AudioCenterView (Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init ()
	{
		// Uses the same layout as the expanded view, but only title, artist, play and remove are
		// found and wired; the other widgets in that layout get no listeners here.
		LayoutInflater.from(getContext()).inflate(R.layout.audio_center_extended, this, true);
		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setTextColor(getResources().getColor(R.color.colorBlack));
		mArtistView = (TextView) findViewById(R.id.content);
		mArtistView.setTextColor(getResources().getColor(R.color.colorBlack));
		mPlayButton = (ImageView) findViewById(R.id.btnPlay);
		mPlayButton.setOnClickListener(this);
		mCloseButton = (ImageView) findViewById(R.id.btnRemove);
		mCloseButton.setOnClickListener(this);
		setState(-1);
	}

	public AudioCenterView setTitle (CharSequence title)
	{
		mTitleView.setText(title);
		return this;
	}

	public AudioCenterView setArtist (CharSequence artist)
	{
		mArtistView.setText(artist);
		return this;
	}

	//Set state
	public void setState (final int state)
	{
		// Runs inline rather than through the handler, so callers must be on the thread that may
		// touch views; states -1 and 2 show play, 0 and 1 show pause, other values leave the icon
		// alone.
		switch (state)
		{
			case -1:
			case 2:
				mPlayButton.setImageResource(R.drawable.ic_audioplayer_play);
				break;
			case 0:
			case 1:
				mPlayButton.setImageResource(R.drawable.ic_audioplayer_pause);
				break;
		}
	}

	public MusicTrackModel getAudio ()
	{
		return mTrackModel;
	}

	public void setTrack (MusicTrackModel track)
	{
		// Re-setting the current track is a no-op; a null track only clears the reference, so the
		// old text and icon stay visible.
		if (track == mTrackModel)
		{
			return;
		}
		mTrackModel = track;
		if (mTrackModel != null)
		{
			setArtist(track.getArtist());
			setTitle(track.getTitle());
			setState(track.getState());
		}
	}

	@Override
	public void onClick (View view)
	{
		// Clicks do nothing until a track has been set.
		if (mTrackModel == null)
		{
			return;
		}
		switch (view.getId())
		{
			case R.id.btnPlay:
				AudioCenter.getInstance().toggle(mTrackModel);
				break;
			case R.id.btnRemove:
				// Playback is stopped first, whatever the current activity is; hiding the
				// container and removeTrack happen only when that activity is an AppActivity.
				AudioCenter.getInstance().forceStop();
				AppCompatActivity activity = SpacesApp.getInstance().getCurrentActivity();
				if (activity instanceof AppActivity)
				{
					AppActivity mainActivity = (AppActivity) activity;
					LinearLayout audioContainer = mainActivity.getAudioContainer();
					if (audioContainer != null)
					{
						audioContainer.setVisibility(View.GONE);
					}
					mainActivity.removeTrack();
				}
				break;
			default:
				break;
		}
	}
}
