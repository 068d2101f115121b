/*
 * An ArrayList that also carries a full flag, true unless setFull changes it; RecyclerController
 * treats a network page that is not full, or is empty, as the last one.
 */
package com.mt.app.spaces.controllers;

import java.util.ArrayList;
import java.util.Collection;

public class ControllerList<E> extends ArrayList<E> {

	private static final long serialVersionUID = -642181441054275907L;

	private boolean mFull = true;

	public ControllerList() {
		super();
	}

	public ControllerList(int size) {
		super(size);
	}

	public ControllerList(Collection<? extends E> c) {
		super(c);
	}

	public boolean isFull() {
		return mFull;
	}

	public void setFull(boolean full) {
		this.mFull = full;
	}

}
