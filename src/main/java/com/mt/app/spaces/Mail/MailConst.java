/*
 * Maps each mail folder code in LIST to a localized display name, a drawable icon id and a counter
 * key string, using three read-only maps filled in static initializers. The name map reads strings
 * through SpacesApp.getInstance() when the class is first loaded, so the application instance must
 * already exist at that point. Keys are the byte codes widened to int, so lookups must pass an
 * Integer: get(2) finds the spam entries, while a byte argument autoboxes to Byte and returns
 * null.
 */
package com.mt.app.spaces.Mail;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MailConst {

	public static final Map<Integer, String> LIST_TO_NAME;

	static {
		Map<Integer, String> aMap = new HashMap<>();
		aMap.put((int) LIST.MAIN, SpacesApp.getInstance().getString(R.string.mail));
		aMap.put((int) LIST.FAVORITE, SpacesApp.getInstance().getString(R.string.favorite));
		aMap.put((int) LIST.SPAM, SpacesApp.getInstance().getString(R.string.spam));
		aMap.put((int) LIST.ARCHIVE, SpacesApp.getInstance().getString(R.string.archive));
		aMap.put((int) LIST.GARBAGE, SpacesApp.getInstance().getString(R.string.garbage));
		// Only the read-only view escapes, and aMap is local, so no other code can change the map
		// after loading.
		LIST_TO_NAME = Collections.unmodifiableMap(aMap);
	}

	public static final Map<Integer, Integer> LIST_TO_ICON;

	static {
		Map<Integer, Integer> aMap = new HashMap<>();
		aMap.put((int) LIST.MAIN, R.drawable.ic_mail_link);
		aMap.put((int) LIST.FAVORITE, R.drawable.ic_fav_blue);
		aMap.put((int) LIST.SPAM, R.drawable.ic_spam_blue);
		aMap.put((int) LIST.ARCHIVE, R.drawable.ic_archive_blue);
		aMap.put((int) LIST.GARBAGE, R.drawable.ic_garbage_blue);
		LIST_TO_ICON = Collections.unmodifiableMap(aMap);
	}

	public static final Map<Integer, String> LIST_TO_COUNTER;

	static {
		Map<Integer, String> aMap = new HashMap<>();
		// Unlike the other two maps, the values here are plain key strings rather than resource
		// ids.
		aMap.put((int) LIST.MAIN, "main_cnt");
		aMap.put((int) LIST.FAVORITE, "favorite_cnt");
		aMap.put((int) LIST.SPAM, "spam_cnt");
		aMap.put((int) LIST.ARCHIVE, "archive_cnt");
		aMap.put((int) LIST.GARBAGE, "garbage_cnt");
		LIST_TO_COUNTER = Collections.unmodifiableMap(aMap);
	}

	/**
	 * Folder codes run from 0 to 4 and serve as the keys of all three maps above.
	 */
	public static class LIST {
		public static final byte MAIN = 0,
				FAVORITE = 1,
				SPAM = 2,
				ARCHIVE = 3,
				GARBAGE = 4;
	}
}
