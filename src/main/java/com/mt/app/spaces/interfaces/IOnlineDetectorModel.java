/*
 * Model keyed by user id whose online flag and last time can be set.
 */
package com.mt.app.spaces.interfaces;

public interface IOnlineDetectorModel {
	public int getUserId();
	public void setOnline(boolean b);
	public void setLastTime(int lastTime);
}
