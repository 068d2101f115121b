/*
 * Describes one notification and posts it. The constructor fixes tag, id, text, ticker and
 * redirect URL, and optional chained setters add big-text style, a large icon, a custom tap intent
 * or the preference sound. send() assembles everything through UnitedNotificationBuilder and hands
 * the result to NotificationManager under the pair (tag, id), so a later send with the same pair
 * replaces the earlier notification. A static counter shared by all instances supplies the
 * PendingIntent request codes.
 */
package com.mt.app.spaces.Notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.mt.app.spaces.R;
import com.mt.app.spaces.activities.Main.MainActivity;

public class NotificationObject {
	/**
	 * Shared by every instance and advanced once per send(); it starts at 10000.
	 */
	private static Integer notificationNumber = LIMIT.MIN_NOTIFICATION_CODE;
	private Context context;
	private int id;
	private String tag;
	private CharSequence message;
	private CharSequence title;
	private Uri sound;
	private boolean isBigText;
	private Bitmap notificationBigIcon;
	private String ticker;
	private String redirectURL;
	private Intent notificationIntent;


	public NotificationObject(Context context, String tag, int id, CharSequence title, CharSequence message, String ticker, String redirectURL) {
		this.context = context;
		this.tag = tag;
		this.message = message;
		this.title = title;
		this.ticker = ticker;
		this.redirectURL = redirectURL;
		this.id = id;
	}

	public NotificationObject setIsBigText() {
		isBigText = true;
		return this;
	}

	public NotificationObject setBigIcon(Bitmap notificationBigIcon) {
		this.notificationBigIcon = notificationBigIcon;
		return this;
	}

	public NotificationObject setNotificationIntent(Intent notificationIntent) {
		this.notificationIntent = notificationIntent;
		return this;
	}

	/**
	 * Stores whatever getSoundUri() returns, which may be null; send() substitutes the default
	 * notification ringtone when the stored value is null.
	 */
	public NotificationObject setSound() {
		this.sound = NotificationUtils.getSoundUri();
		return this;
	}

	public void send() {
		Intent notificationIntent = this.notificationIntent;
		// Without a custom intent, a tap opens MainActivity with extras type and id, plus url only
		// when one was given. NEW_TASK lets the activity start from a context that is not an
		// activity.
		if (notificationIntent == null) {
			Bundle bundle = new Bundle();
			if (redirectURL != null)
				bundle.putString("url", redirectURL);
			bundle.putInt("type", MainActivity.NOTIFY_INTENT);
			bundle.putInt("id", id);
			notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.putExtras(bundle);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// Intents that differ only in extras count as equal for PendingIntent matching, so a
		// distinct request code keeps FLAG_UPDATE_CURRENT from overwriting the extras of an
		// earlier pending notification. After 10999 the counter reaches 11000 and resets to 10000,
		// which gives 1000 codes before reuse.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationNumber, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationNumber++;
		// request codes cycle within [MIN_NOTIFICATION_CODE, MAX_NOTIFICATION_CODE)
		if (notificationNumber.equals(LIMIT.MAX_NOTIFICATION_CODE))
			notificationNumber = LIMIT.MIN_NOTIFICATION_CODE;

		// In the vibration pattern the first value is an initial delay, and the rest alternate on
		// and off, giving four 100 ms pulses.
		UnitedNotificationBuilder builder = new UnitedNotificationBuilder(context)
				.setTicker(ticker)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setVibrate(new long[]{100, 100, 100, 100, 100, 100, 100, 100})
				.setWhen(System.currentTimeMillis())
				.setSound(sound != null ? sound : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setAutoCancel(true);
		// The large icon is applied only in big-text mode and is ignored otherwise.
		if (isBigText) {
			builder.setBigTextStyle(message);
			if (notificationBigIcon != null)
				builder.setLargeIcon(notificationBigIcon);
		}

		Notification n = builder.build();

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(tag, id, n);
	}

	/**
	 * The bounds are boxed Integers, which is why send() compares them with equals: == would
	 * compare references for values outside the small Integer cache.
	 */
	private static class LIMIT {
		final static Integer MIN_NOTIFICATION_CODE = 10000;
		final static Integer MAX_NOTIFICATION_CODE = 11000;

	}
}
