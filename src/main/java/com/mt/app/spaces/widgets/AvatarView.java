/*
 * Draws an avatar whose border colour and width reflect whether the user is online. Both widths
 * are computed once for all instances: dp-based inside the app, fixed pixel values in the layout
 * editor. setOnline stores the flag and calls the superclass's setup().
 */
package com.mt.app.spaces.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.mt.app.spaces.classes.Toolkit;

public class AvatarView extends CorneredImageView{

	private static final int COLOR_ONLINE = -1441168384;
	private static final int COLOR_OFFLINE = 1715618370;

	/**
	 * A value of -1 means not yet computed; the fields are static and shared by every instance.
	 */
	private static int WID_ONLINE = -1;
	private static int WID_OFFLINE = -1;

	private boolean mOnline = false;

	public AvatarView(Context context){
		super(context);
		init();
	}

	public AvatarView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public AvatarView(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init(){
		if (WID_ONLINE == -1){
			if (isInEditMode()){
				WID_ONLINE = 2;
				WID_OFFLINE = 1;
			} else{
				WID_ONLINE = Toolkit.dp(2.0F);
				WID_OFFLINE = Toolkit.dp(1.0F);
			}
		}
		setBorderWidth(4);
		setSquare((byte) 1);
	}

	@Override
	public int getBorderColor(){
		// The choice depends only on mOnline, so both getters follow the same flag set by
		// setOnline.
		return mOnline ? COLOR_ONLINE : COLOR_OFFLINE;
	}

	@Override
	public int getBorderWidth(){
		return mOnline ? WID_ONLINE : WID_OFFLINE;
	}

	public void setOnline(boolean online){
		mOnline = online;
		setup();
	}
}
