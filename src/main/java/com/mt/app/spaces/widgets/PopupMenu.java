package com.mt.app.spaces.widgets;

import android.content.Context;
import android.view.View;

/**
 * The support library popup menu under the app's own name, anchored to a view.
 */
public class PopupMenu extends android.support.v7.widget.PopupMenu {

	public PopupMenu(Context context, View anchor) {
		super(context, anchor);
	}
}
