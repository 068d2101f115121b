/*
 * Exposes title, subtitle and side-menu and top flags for a host that wraps a fragment.
 */
package com.mt.app.spaces.interfaces;

public interface FragmentForWrap {
	public CharSequence getTitle();
	public CharSequence getSubtitle();
	public boolean isNeedSideMenu();
	public boolean isTop();
}
