/*
 * Provides static handlers shared by every subclass: one on the looper of SpacDbHelper.thread for
 * database work, one on a minimum-priority network thread started when the class initializes, and
 * one on the main looper, together with observer and data-loaded callback interfaces.
 */
package com.mt.app.spaces.controllers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.mt.app.spaces.classes.AsyncResult;
import com.mt.app.spaces.db.SpacDbHelper;

/**
 * Базовый контроллер с общими обработчиками потоков БД, сети и UI
 */
public abstract class Controller<IP, LP>{

	public interface Observer{
		public void onDataChanged(boolean more, boolean noMoreData);
	}
	
	public interface OnDataLoadedListener<D>{
		public void onDataLoaded(AsyncResult<D> result);
	}
	
	protected static Handler mDbHandler = new Handler(SpacDbHelper.thread.getLooper());

	protected static Handler mNetworkHandler;
	
	protected static Handler mUiHandler;
	
	static {
		HandlerThread mNetworkThread = new HandlerThread("ControllerNetworkHandler");
		mNetworkThread.setPriority(Thread.MIN_PRIORITY);
		mNetworkThread.start();
		mNetworkHandler = new Handler(mNetworkThread.getLooper());
		mUiHandler = new Handler(Looper.getMainLooper());
	}
}
