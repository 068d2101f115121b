/*
 * Polls the server for the online state of registered user models and pushes the answers back to
 * them. Models are kept as weak references in a shared static list, and each access to it is
 * synchronized on the list itself. A CHECK message on a background handler thread collects up to
 * 21 user ids, the newest first, and posts an isOnline request. The response is parsed into a
 * SparseArray keyed by user id. onLoaded applies it to the models, hands it to listeners on the
 * main thread and queues the next CHECK 15 seconds later. start() must run first, because addIds
 * and addContact do nothing while the handler is null.
 */
package com.mt.app.spaces.classes;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.interfaces.IOnlineDetectorModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineStatusDetector {
    /**
     * Pause between poll rounds, 15000 ms, counted from the moment each response or failure
     * arrives.
     */
    private static final long DELAY = 15 * 1000;
    public static final int CHECK = 0;
    public static final String TAG = "OnlineStatusDetector";
    /**
     * The loop breaks only once the set holds more than this, so a request carries up to 21 ids.
     */
    private static final int LIMIT = 20;
    /**
     * SetList moves a re-added model to the end, so the tail holds the most recently added models.
     */
    private static SetList<WeakReference<IOnlineDetectorModel>> mList = new SetList<>();
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());

    private static HandlerThread mHandlerThread;
    private static OnlineDetectorHandler mOnlineDetectorHandler;
    /**
     * Adding, removing and iterating synchronize on this list, but handleMessage reads isEmpty
     * without the lock.
     */
    private static volatile List<OnLoadedListener> mListeners = new ArrayList<>();

    private static HandlerThread createThread() {
        HandlerThread handlerThread = new HandlerThread("OnlineStatusDetectorThread");
        handlerThread.start();
        return handlerThread;
    }

    /**
     * Models whose id is missing from the result keep their old values, and an empty result
     * changes nothing. Either way the next round is still scheduled at the end.
     */
    static private void onLoaded(final SparseArray<OnlineLT> mResult) {
        synchronized (mList) {
            clearBroken(mList);
            for (WeakReference<IOnlineDetectorModel> wr : mList) {
                final IOnlineDetectorModel item = wr.get();
                if (item == null) {
                    continue;
                }
                final OnlineLT lt = mResult.get(item.getUserId(), null);
                if (lt != null) {
                    // Setters run on the app's handler, not on this thread, so models are updated
                    // on that handler's thread.
                    SpacesApp.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            item.setOnline(lt.isOnline());
                            item.setLastTime(lt.getLastTime());
                        }
                    });
                }
            }
        }

        synchronized (mListeners) {
            for (final Iterator<OnLoadedListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
                final OnLoadedListener listener = iterator.next();
                if (listener != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoaded(mResult);
                            }
                        }
                    });
                } else {
                    // Null entries are dropped here instead of being posted.
                    iterator.remove();
                }
            }
        }

        // Rescheduling here is what keeps polling going. Once stop() has nulled the handler, the
        // loop ends after the request in flight.
        if (mOnlineDetectorHandler != null) {
            mOnlineDetectorHandler.sendEmptyMessageDelayed(CHECK, DELAY);
        }
    }

    static public void addListener(OnLoadedListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    static public void removeListener(OnLoadedListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    static public void addIds(final Collection<?> ids) {
        addIds(ids, true);
    }

    // aClear is not used
    static public void addIds(final Collection<?> ids, boolean aClear) {
        // Before start() or after stop(), the ids are dropped without notice.
        if (mOnlineDetectorHandler != null) {
            mOnlineDetectorHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mList) {
                        // Iterates over a toArray snapshot, and keeps only elements that implement
                        // IOnlineDetectorModel.
                        for (Object id : ids.toArray()) {
                            if (id != null && id instanceof IOnlineDetectorModel) {
                                mList.add(new WeakReference<>((IOnlineDetectorModel) id));
                            }
                        }
                        OnlineStatusDetector.clearBroken(mList);
                    }
                    // A CHECK is sent at once only if none is queued. The pending delayed CHECK
                    // also counts, so new models can wait up to 15 s for their first poll.
                    if (mOnlineDetectorHandler != null && !mOnlineDetectorHandler.hasMessages(CHECK)) {
                        mOnlineDetectorHandler.sendEmptyMessage(CHECK);
                    }
                }
            });
        }
    }

    static public void addContact(final IOnlineDetectorModel contact) {
        addContact(contact, true);
    }

    // aClear is not used
    static public void addContact(final IOnlineDetectorModel contact, boolean aClear) {
        if (mOnlineDetectorHandler != null) {
            mOnlineDetectorHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mList) {
                        mList.add(new WeakReference<>(contact));
                        OnlineStatusDetector.clearBroken(mList);
                    }
                    if (mOnlineDetectorHandler != null && !mOnlineDetectorHandler.hasMessages(CHECK)) {
                        mOnlineDetectorHandler.sendEmptyMessage(CHECK);
                    }
                }
            });
        }
    }

    /**
     * Removes null references, collected models and models with a user id of 0 or less. Callers
     * already hold the lock, and Java monitors are reentrant, so the nested synchronized does not
     * block.
     */
    static private void clearBroken(SetList<WeakReference<IOnlineDetectorModel>> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (list) {
                for (Iterator<WeakReference<IOnlineDetectorModel>> iterator = list.iterator(); iterator.hasNext(); ) {
                    WeakReference<IOnlineDetectorModel> wr = iterator.next();
                    if (wr == null) {
                        iterator.remove();
                        continue;
                    }
                    IOnlineDetectorModel contact = wr.get();
                    if (contact == null) {
                        iterator.remove();
                        continue;
                    }
                    if (contact.getUserId() <= 0) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public static void start() {
        Log.d(TAG, "start");
        mHandlerThread = OnlineStatusDetector.createThread();
        mOnlineDetectorHandler = new OnlineDetectorHandler(mHandlerThread.getLooper());
        // mList is static and survives stop(), so models registered before a restart are polled
        // straight away.
        if (!mOnlineDetectorHandler.hasMessages(OnlineStatusDetector.CHECK) && !mList.isEmpty()) {
            mOnlineDetectorHandler.sendEmptyMessage(OnlineStatusDetector.CHECK);
        }
    }

    /**
     * Dropping all callbacks and messages also discards queued addIds and addContact Runnables.
     * Nulling the handler makes later add calls and onLoaded stop scheduling.
     */
    public static synchronized void stop() {
        Log.d(TAG, "stop");
        if (mOnlineDetectorHandler != null) {
            mOnlineDetectorHandler.removeCallbacksAndMessages(null);
            mOnlineDetectorHandler = null;
        }
        if (mHandlerThread != null) {
            HandlerThread ht = mHandlerThread;
            mHandlerThread = null;
            synchronized (ht) {
                if (ht != null) {
                    ht.quit();
                    ht.interrupt();
                }
            }
        }
    }

    /**
     * Returns false while a request is in flight, because handleMessage removes the queued CHECKs
     * before sending.
     */
    public static boolean isActive() {
        return mOnlineDetectorHandler != null && mOnlineDetectorHandler.hasMessages(CHECK);
    }

    /**
     * Online flag and last-seen value for one user, as returned by the server.
     */
    public static class OnlineLT {
        private boolean mOnline;
        private int mLastTime;

        public OnlineLT(boolean aOnline, int aLt) {
            mOnline = aOnline;
            mLastTime = aLt;
        }

        public boolean isOnline() {
            return mOnline;
        }

        public int getLastTime() {
            return mLastTime;
        }
    }

    private static class OnlineDetectorHandler extends Handler {
        public OnlineDetectorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == OnlineStatusDetector.CHECK) {
                // Drops duplicate CHECKs queued while this one waited, so each round sends one
                // request.
                OnlineStatusDetector.OnlineDetectorHandler.this.removeMessages(OnlineStatusDetector.CHECK);
                // With no listeners, the round ends without a request or a reschedule. addListener
                // sends no CHECK, so polling resumes only on the next addIds or addContact.
                if (mListeners.isEmpty()) {
                    return;
                }
                // The LinkedHashSet keeps newest-first order and folds repeated user ids into one
                // entry.
                Set ids = new LinkedHashSet();
                synchronized (mList) {
                    OnlineStatusDetector.clearBroken(mList);
                    // newest entries first
                    for (ListIterator<WeakReference<IOnlineDetectorModel>> li = mList.listIterator(mList.size()); li.hasPrevious(); ) {
                        // Example: with 30 models registered, only the 21 newest are sent each
                        // round, and the other 9 are never polled.
                        if (ids.size() > OnlineStatusDetector.LIMIT) {
                            break;
                        }
                        WeakReference<IOnlineDetectorModel> wr = li.previous();
                        IOnlineDetectorModel contact = wr.get();
                        if (contact == null) {
                            li.remove();
                            continue;
                        }
                        ids.add(Integer.toString(contact.getUserId()));
                    }
                }
                RequestParams params = new RequestParams();
                params.put("method", "isOnline");
                // Parameter names are sent exactly as spelled; they are the server's field names.
                params.put("UsErs", ids);
                params.put("Lt", 1);
                ApiQuery.post(ApiQuery.getAction("neoapi/users"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int status, JSONObject response) {
                        try {
                            SparseArray<OnlineLT> result = new SparseArray<>();
                            // A nonzero code leaves the result empty, but it still goes through
                            // onLoaded so polling continues.
                            if (response.getInt("code") == 0) {
                                JSONObject statuses = response.getJSONObject("status");
                                Iterator<String> i1 = statuses.keys();
                                while (i1.hasNext()) {
                                    String key = i1.next();
                                    JSONObject result_json = statuses.getJSONObject(key);
                                    // Each key is a user id as a decimal string. is_online equal
                                    // to 1 means online.
                                    result.append(Integer.valueOf(key), new OnlineStatusDetector.OnlineLT(result_json.getInt("is_online") == 1, result_json.getInt("last_time")));
                                }
                            }
                            OnlineStatusDetector.onLoaded(result);
                        } catch (JSONException e) {
                            Log.e("ERROR", "Bad user online status load");
                            // A malformed body is treated like an empty answer, so the next round
                            // is still scheduled.
                            OnlineStatusDetector.onLoaded(new SparseArray<OnlineStatusDetector.OnlineLT>());
                        }
                    }
                }).onFailure(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int statusCode, JSONObject body) {
                        // Network or server failures also reschedule, through an empty result.
                        OnlineStatusDetector.onLoaded(new SparseArray<OnlineStatusDetector.OnlineLT>());
                    }
                }).execute();
            }
        }
    }

    /**
     * Called on the main thread with the complete result of each round, which may be empty.
     */
    public interface OnLoadedListener {
        void onLoaded(SparseArray<OnlineLT> result);
    }

}
