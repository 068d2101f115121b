/*
 * Holds shared notification constants: a download tag, the ELLIPSIZE value 64, and action codes.
 */
package com.mt.app.spaces.Notification;

public class NotificationConst {
	public static class TAG {
		public static final String DOWNLOAD = "download";
	}

	public static final int ELLIPSIZE = 64;


	public static class ACT {
		public static final int
				LENTA_UPDATE = 1;

	}

}
