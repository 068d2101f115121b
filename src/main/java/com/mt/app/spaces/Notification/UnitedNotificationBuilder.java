/*
 * Wraps two notification builders behind one chained API: the platform Notification.Builder on
 * Jelly Bean (API 16) and later, and the support NotificationCompat.Builder on older devices. The
 * constructor creates exactly one of them, chosen by SDK_INT, and leaves the other null. Every
 * setter and build() repeats the same version check, so a call always reaches the builder that
 * exists. Each setter returns this for chaining, and build() produces the Notification from
 * whichever builder was created. A new setter must use the same check, or it would dereference the
 * null field.
 */
package com.mt.app.spaces.Notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class UnitedNotificationBuilder {
	/**
	 * Package-private. Only one of these two fields is non-null for the lifetime of the object.
	 */
	android.app.Notification.Builder newBuilder;
	NotificationCompat.Builder oldBuilder;

	public UnitedNotificationBuilder(Context context) {
		// API 16 is the threshold because the platform build() and setStyle() first appear there,
		// so older devices need the compat builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder = new android.app.Notification.Builder(context);
		else
			oldBuilder = new NotificationCompat.Builder(context);
	}


	public UnitedNotificationBuilder setTicker(CharSequence ticker) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setTicker(ticker);
		else
			oldBuilder.setTicker(ticker);
		return this;
	}

	public UnitedNotificationBuilder setSmallIcon(int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setSmallIcon(resId);
		else
			oldBuilder.setSmallIcon(resId);
		return this;
	}

	public UnitedNotificationBuilder setContentTitle(CharSequence contentTitle) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setContentTitle(contentTitle);
		else
			oldBuilder.setContentTitle(contentTitle);
		return this;
	}

	public UnitedNotificationBuilder setContentText(CharSequence contentText) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setContentText(contentText);
		else
			oldBuilder.setContentText(contentText);
		return this;
	}

	public UnitedNotificationBuilder setContentIntent(PendingIntent contentIntent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setContentIntent(contentIntent);
		else
			oldBuilder.setContentIntent(contentIntent);
		return this;
	}

	/**
	 * An empty array, as getVibro() returns when muted, gives no vibration.
	 */
	public UnitedNotificationBuilder setVibrate(long[] pattern) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setVibrate(pattern);
		else
			oldBuilder.setVibrate(pattern);
		return this;
	}

	public UnitedNotificationBuilder setWhen(long when) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setWhen(when);
		else
			oldBuilder.setWhen(when);
		return this;
	}

	public UnitedNotificationBuilder setSound(Uri uri) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setSound(uri);
		else
			oldBuilder.setSound(uri);
		return this;
	}

	/**
	 * With auto-cancel on, the notification is removed when the user taps it.
	 */
	public UnitedNotificationBuilder setAutoCancel(boolean autoCancel) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setAutoCancel(autoCancel);
		else
			oldBuilder.setAutoCancel(autoCancel);
		return this;
	}

	/**
	 * Each branch creates the BigTextStyle class that belongs to its own builder, because the
	 * platform and compat style types cannot be swapped.
	 */
	public UnitedNotificationBuilder setBigTextStyle(CharSequence bigText) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setStyle(new android.app.Notification.BigTextStyle().bigText(bigText));
		else
			oldBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
		return this;
	}

	public UnitedNotificationBuilder setLargeIcon(Bitmap icon) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setLargeIcon(icon);
		else
			oldBuilder.setLargeIcon(icon);
		return this;
	}

	/**
	 * Calling setProgress(0, 0, false) removes a progress bar that was shown earlier.
	 */
	public UnitedNotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newBuilder.setProgress(max, progress, indeterminate);
		else
			oldBuilder.setProgress(max, progress, indeterminate);
		return this;
	}

	/**
	 * The warning is suppressed for the compat getNotification() call, the pre-16 counterpart of
	 * build().
	 */
	@SuppressWarnings("deprecation")
	public Notification build() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			return newBuilder.build();
		else
			return oldBuilder.getNotification();
	}
}
