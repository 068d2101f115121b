/*
 * Draws an avatar on the cornered image base, with a border whose colour and width depend on an
 * online flag. Both widths are computed once and shared by all instances.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.util.AttributeSet;

import com.mt.app.spaces.classes.Toolkit;

public class AvatarView extends CorneredImageView
{
	private static final int COLOR_OFFLINE = 0x66424242;
	private static final int COLOR_ONLINE = 0xAA198400;
	/**
	 * -1 means not yet computed; the first constructed avatar fills both values for every later
	 * one.
	 */
	private static int WID_ONLINE = -1, WID_OFFLINE = -1;
	private boolean mOnline = false;

	public AvatarView (Context context)
	{
		super(context);
		init();
	}

	public AvatarView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AvatarView (Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init ()
	{
		if (WID_ONLINE == -1)
		{
			// In edit mode fixed pixel widths of 2 and 1 are used instead of Toolkit.dp.
			if (isInEditMode())
			{
				WID_ONLINE = 2;
				WID_OFFLINE = 1;
			}
			else
			{
				WID_ONLINE = Toolkit.dp(2.0F);
				WID_OFFLINE = Toolkit.dp(1.0F);
			}
		}
		// These values go to the base class, but the width this class reports comes from the
		// getBorderWidth override below.
		setBorderWidth(4);
		setSquare((byte) 1);
	}

	@Override
	public int getBorderColor ()
	{
		// The colour follows mOnline, so it changes only when setOnline is called.
		return mOnline ? COLOR_ONLINE : COLOR_OFFLINE;
	}

	@Override
	public int getBorderWidth ()
	{
		return mOnline ? WID_ONLINE : WID_OFFLINE;
	}

	public void setOnline (boolean online)
	{
		mOnline = online;
		// The flag changes first so that the inherited setup() reads the new colour and width
		// through the overrides.
		setup();
	}
}
