/*
 * Pairs an image input stream and its content length with an optional MIME type string that
 * getMime returns unchanged.
 */
package com.mt.app.spaces.classes.network;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;

import java.io.InputStream;

public class MimeInputStream extends ContentLengthInputStream {
	/**
	 * Null when the constructor was given no type.
	 */
	private String mMime = null;

	public MimeInputStream(InputStream stream, long length, String mime) {
		super(stream, length);
		mMime = mime;
	}

	public String getMime() {
		return mMime;
	}
}
