package com.mt.app.spaces.network;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long-poll client of the messenger channel, the push fallback while the app is in front.
 * <p/>
 * Protocol (plain HTTPS GET, no cookies; the channel id is the only credential):
 * <ul>
 * <li>{@code GET <baseUrl><channelId>} (no cursor, first request of a client) is answered at once
 * with {@code {"id":L,"messages":[]}}, where L is the id of the newest message on the channel (0
 * when there is none). Messages queued before it are not delivered.</li>
 * <li>{@code GET <baseUrl><channelId>?id=L} returns the messages with id greater than L, oldest
 * first: {@code {"id":L2,"messages":[{"id":N,"text":{"act":1,"_e_tag":123,...}},...]}}, where L2 is
 * the id of the last message in the list (L when it is empty). The server holds the request until
 * there is at least one such message or 25 seconds have passed, then answers with an empty list.</li>
 * <li>Any other status than 200, or a body that is not such JSON, is an error.</li>
 * </ul>
 * Each message object goes whole to OnMessageListener.onMessage, on the polling thread; the
 * listener skips repeats by "_e_tag". After an error the loop waits 1 s, doubling up to 60 s,
 * and polls again with the same cursor until disconnect().
 */
public class LongPolling {
    public interface OnMessageListener {
        void onMessage(JSONObject message);
    }

    private static final String TAG = "LongPolling";
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Longer than the 25 s the server holds a request.
     */
    private static final int READ_TIMEOUT = 40000;
    private static final long MIN_BACKOFF = 1000;
    private static final long MAX_BACKOFF = 60000;

    private final String mUrl;
    private final OnMessageListener mListener;
    /**
     * The running loop's thread, null when disconnected. Guarded by this.
     */
    private Thread mThread;
    private volatile HttpURLConnection mConnection;
    /**
     * Id of the last message received, -1 until the first answer. Kept across reconnects.
     */
    private volatile long mLastId = -1;

    /**
     * The context is not needed by the protocol; requests go to baseUrl + channelId.
     */
    public LongPolling(Context context, String baseUrl, String channelId, OnMessageListener listener) {
        mUrl = baseUrl + channelId;
        mListener = listener;
    }

    /**
     * Starts the polling loop on its own thread. Does nothing while it already runs.
     */
    public synchronized void connect() {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop(Thread.currentThread());
            }
        }, TAG);
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Stops the loop and cancels the pending request. Does nothing when not connected.
     */
    public synchronized void disconnect() {
        if (mThread == null) {
            return;
        }
        mThread.interrupt();
        mThread = null;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * True between connect() and disconnect().
     */
    public synchronized boolean isListening() {
        return mThread != null;
    }

    private synchronized boolean isCurrent(Thread thread) {
        return mThread == thread;
    }

    private void loop(Thread self) {
        long backoff = MIN_BACKOFF;
        while (isCurrent(self)) {
            try {
                JSONObject response = poll();
                backoff = MIN_BACKOFF;
                JSONArray messages = response.getJSONArray("messages");
                for (int i = 0; i < messages.length() && isCurrent(self); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    mLastId = Math.max(mLastId, message.optLong("id", mLastId));
                    try {
                        mListener.onMessage(message);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "listener: " + e);
                    }
                }
                if (isCurrent(self)) {
                    mLastId = Math.max(mLastId, response.getLong("id"));
                }
            } catch (IOException | JSONException e) {
                if (!isCurrent(self)) {
                    break;
                }
                Log.e(TAG, e.toString());
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException ie) {
                    break;
                }
                backoff = Math.min(backoff * 2, MAX_BACKOFF);
            }
        }
    }

    private JSONObject poll() throws IOException, JSONException {
        String url = mLastId < 0 ? mUrl : mUrl + "?id=" + mLastId;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        mConnection = connection;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            mConnection = null;
            connection.disconnect();
        }
    }
}
