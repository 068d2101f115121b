/*
 * Supplies preconfigured UnitedNotificationBuilder instances whose title and ticker are the given
 * name, using the application instance as context. Each call returns a fresh, auto-cancelling
 * builder that has not been built yet, so callers can add progress or an intent before calling
 * build().
 */
package com.mt.app.spaces.Notification;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;

public class NotificationBuilderCreator {

	public static UnitedNotificationBuilder download(String name) {
		UnitedNotificationBuilder builder = new UnitedNotificationBuilder(SpacesApp.getInstance());
		builder.setContentTitle(name)
				.setTicker(name)
				.setContentText(SpacesApp.getInstance().getResources().getString(R.string.downloading))
				.setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(true);
		return builder;
	}

	/**
	 * Sets exactly the same fields and the same downloading text as download().
	 */
	public static UnitedNotificationBuilder play(String name) {
		UnitedNotificationBuilder builder = new UnitedNotificationBuilder(SpacesApp.getInstance());
		builder.setContentTitle(name)
				.setTicker(name)
				.setContentText(SpacesApp.getInstance().getResources().getString(R.string.downloading))
				.setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(true);
		return builder;
	}
}
