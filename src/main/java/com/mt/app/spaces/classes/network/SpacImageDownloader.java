package com.mt.app.spaces.classes.network;

import android.content.Context;
import android.net.Uri;

import com.mt.app.spaces.Api.ApiQuery;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Extended Image Downloader
 */
public class SpacImageDownloader extends BaseImageDownloader {
	public SpacImageDownloader(Context context) {
		super(context);
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * Supports additional scheme: {@code "thumb://"}
	 * eg: <b>{@code "thumb://" + imageUri}</b>
	 *
	 * @see SpacScheme
	 * @see BaseImageDownloader
	 */
	@Override
	public InputStream getStream(String sImageUri, Object extra) throws IOException {
		// A null URI, or one with an unrecognised scheme, goes to getStreamFromOtherSource.
		switch (SpacScheme.ofUri(sImageUri)) {
			case HTTPS:
			case HTTP:
				return getStreamFromNetwork(sImageUri, extra);

			case FILE:
				return getStreamFromFile(sImageUri, extra);

			case CONTENT:
				return getStreamFromContent(sImageUri, extra);

			case THUMB:
				return getStream(SpacScheme.THUMB.crop(sImageUri), extra);

			case ASSETS:
				return getStreamFromAssets(sImageUri, extra);

			case DRAWABLE:
				return getStreamFromDrawable(sImageUri, extra);

			case UNKNOWN:
			default:
				return getStreamFromOtherSource(sImageUri, extra);
		}
	}

	/**
	 * @see BaseImageDownloader#getStreamFromNetwork(String, Object)
	 */
	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		// The callback's fields are read right after execute, so forceSync is needed for them to
		// be filled by then.
		StreamCallback callback = new StreamCallback();
		ApiQuery
				.get(imageUri)
				.forceSync()
				.setResponseCallback(callback)
				.execute();

		if (callback.mError != null) {
			throw callback.mError;
		}
		// An error while reading the body, or an interruption, leaves no stream.
		if (callback.getStream() == null) {
			throw new IOException("No image data: " + imageUri);
		}

		// The length is -1 when the response gives no Content-Length.
		return new MimeInputStream(new BufferedInputStream(callback.getStream(), BUFFER_SIZE), callback.getLength(), callback.getContentType());
	}

	/**
	 * @see BaseImageDownloader#getStreamFromFile(String, Object)
	 */
	@Override
	protected InputStream getStreamFromFile(String imageUri, Object extra) throws IOException {
		String filePath = SpacScheme.FILE.crop(imageUri);

		Collection<?> mimeTypes = MimeUtil.getMimeTypes(filePath);
		String mime = null;

		// Only the first detected MIME type is used; with none, mime stays null.
		if (!mimeTypes.isEmpty()) {
			mime = ((MimeType) mimeTypes.iterator().next()).toString();
		}

		return new MimeInputStream(new BufferedInputStream(new FileInputStream(filePath), BUFFER_SIZE), new File(filePath).length(), mime);
	}

	/**
	 * @see BaseImageDownloader#getStreamFromContent(String, Object)
	 */
	@Override
	protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
		return context.getContentResolver().openInputStream(Uri.parse(imageUri));
	}

	/**
	 * Scheme of used content uris
	 */
	public enum SpacScheme {
		HTTP("http"),
		HTTPS("https"),
		FILE("file"),
		CONTENT("content"),
		ASSETS("assets"),
		THUMB("thumb"),
		DRAWABLE("drawable"),
		/**
		 * Its prefix is just "://", so it matches only such URIs; ofUri returns it anyway as the
		 * fallback.
		 */
		UNKNOWN("");

		private String scheme;
		private String uriPrefix;

		SpacScheme(String scheme) {
			this.scheme = scheme;
			uriPrefix = scheme + "://";
		}

		/**
		 * Defines scheme of incoming URI
		 *
		 * @param uri
		 *         URI for scheme detection
		 * @return {@code HTTP} if <b>uri</b> begins with {@code http://} <br />
		 * {@code HTTPS} if <b>uri</b> begins with {@code https://} <br />
		 * {@code FILE} if <b>uri</b> begins with {@code file://} <br />
		 * {@code CONTENT} if <b>uri</b> begins with {@code content://} <br />
		 * {@code ASSETS} if <b>uri</b> begins with {@code assets://} <br />
		 * {@code THUMB} if <b>uri</b> begins with {@code thumb://} <br />
		 * {@code DRAWABLE} if <b>uri</b> begins with {@code drawable://} <br />
		 * {@code UNKNOWN} if <b>uri</b> is null or unknown scheme or doesn't have scheme
		 */
		public static SpacScheme ofUri(String uri) {
			if (uri != null) {
				for (SpacScheme scheme : values()) {
					if (scheme.belongsTo(uri)) {
						return scheme;
					}
				}
			}

			return UNKNOWN;
		}

		private boolean belongsTo(String uri) {
			return uri.toLowerCase(Locale.US).startsWith(uriPrefix);
		}

		/**
		 * Appends scheme to incoming path
		 */
		public String wrap(String path) {
			return uriPrefix + path;
		}

		/**
		 * Removes scheme part from incoming URI
		 */
		public String crop(String uri) {
			if (!belongsTo(uri))
				throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected SpacScheme [%2$s]", uri, scheme));
			// Only the check lowercases, so the remainder keeps its original case.
			return uri.substring(uriPrefix.length());
		}
	}

	/**
	 * Collects the response body, length and Content-Type for the synchronous network download.
	 */
	private static class StreamCallback implements Callback {
		private InputStream mStream;
		private long mLength;
		private String mContentType;
		private IOException mError;

		@Override
		public void onFailure(Call call, IOException e) { mError = e; }

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// On interruption, or when onFailure runs instead, the fields stay null and zero.
			if (!Thread.currentThread().isInterrupted()) {
				// The whole body is read into memory, so the stream outlives the response.
				mStream = new ByteArrayInputStream(response.body().source().readByteArray());
				mLength = response.body().contentLength();

				for (String name : response.headers().names()) {
					// The header name is matched regardless of case.
					if ("Content-Type".equalsIgnoreCase(name)) {
						mContentType = response.headers().get(name); break;
					}
				}
			}
		}

		public InputStream getStream() { return mStream; }

		public long getLength() { return mLength; }

		public String getContentType() { return mContentType; }
	}
}
