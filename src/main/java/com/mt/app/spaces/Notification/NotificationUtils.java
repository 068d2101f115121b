/*
 * Reads notification sound, vibration and mute settings, and plays the notification sound. Mute
 * state is cached in a static field that is loaded lazily from the SpacesSettings preference file.
 * It holds MUTE_OFF, MUTE_ON or a time in seconds; once that time has passed, isMuted() resets the
 * state to MUTE_OFF, persists it and posts ACTION_MUTE_CHANGED through Observation. getSoundUri()
 * and getVibro() return null or an empty pattern while muted, and they read ringtone and vibration
 * choices from the default shared preferences, a separate file from the mute state.
 */
package com.mt.app.spaces.Notification;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.Observation;

import java.util.Date;

public class NotificationUtils
{
	public static final String KEY_MUTE = "mute";
	public static final int MUTE_OFF = -1;
	public static final int MUTE_ON = -2;
	public static final int MUTE_UNDEF = -3;

	/**
	 * MUTE_UNDEF only marks the cache as not yet loaded; it is never stored.
	 */
	private static int mMuteState = MUTE_UNDEF;
	private static NotificationManager manager;


	private static NotificationManager getManager()
	{
		if (manager == null)
			manager = (NotificationManager) SpacesApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		return manager;
	}

	public static void playNotification()
	{
		// The notifySound switch defaults to on. A null URI while muted, or a ringtone that cannot
		// be created, skips playback.
		if (PreferenceManager.getDefaultSharedPreferences(SpacesApp.getInstance()).getBoolean("notifySound", true))
		{
			Uri soundUri = getSoundUri();
			Ringtone r = soundUri == null ? null : RingtoneManager.getRingtone(SpacesApp.getInstance(), soundUri);
			if (r != null)
				r.play();
		}
	}

	public static long[] getVibro()
	{
		// An empty pattern means no vibration, whether the app is muted or the user turned
		// vibration off.
		if (!isMuted() && PreferenceManager.getDefaultSharedPreferences(SpacesApp.getInstance()).getBoolean(SpacesApp.getInstance().getString(R.string.key_notifications_vibro), true))
			return new long[]{100, 100, 100, 100, 100, 100, 100, 100};
		else
			return new long[]{};
	}

	private static boolean isMuted()
	{
		// For the timed case, a stored 2000000000 seconds is widened to long before the multiply,
		// giving 2000000000000 ms; an int multiply would overflow.
		int mute = getMuteState();
		if (mute == MUTE_OFF)
			return false;
		if (mute == MUTE_ON)
			return true;
		// any other value is the time (in seconds) until which sound stays muted
		if (((long) mute) * 1000 > (new Date()).getTime())
			return true;
		// The mute time has passed, so the reset is persisted and later checks take the MUTE_OFF
		// fast path.
		setMuteState(MUTE_OFF);
		return false;
	}

	public static Uri getSoundUri()
	{
		// When no ringtone has been chosen, the system default notification URI is used.
		return isMuted() ? null :
				Uri.parse(PreferenceManager.getDefaultSharedPreferences(SpacesApp.getInstance()).
						getString(
								SpacesApp.getInstance().getString(R.string.key_notifications_ringtone),
								Settings.System.DEFAULT_NOTIFICATION_URI.toString()
						));
	}

	private static int getMuteState()
	{
		if (mMuteState == MUTE_UNDEF)
			mMuteState = SpacesApp.getInstance().getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE)
					.getInt(KEY_MUTE, MUTE_OFF);
		return mMuteState;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static void setMuteState(final int state)
	{
		mMuteState = state;
		// apply() exists only from API 9. Older devices commit on the background handler so the
		// disk write does not block the caller.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			SpacesApp.getInstance().getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE).edit().putInt(KEY_MUTE, state).apply();
		else
			SpacesApp.mBackgroundHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					SpacesApp.getInstance().getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE).edit().putInt(KEY_MUTE, state).commit();
				}
			});
		// Observers are notified as soon as the in-memory value changes, which may be before the
		// write reaches disk.
		Observation.getInstance().post(Observation.ACTION_MUTE_CHANGED);
	}

	/**
	 * Removes a notification that was posted under the same tag and id, such as one from
	 * NotificationObject.send().
	 */
	public static void cancel(String tag, int id)
	{
		getManager().cancel(tag, id);
	}
}
