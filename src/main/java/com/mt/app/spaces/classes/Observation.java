/*
 * Process-wide event bus: listeners register for integer action codes, and post delivers an action
 * with its arguments to each listener still alive for that code. Listeners are held through
 * WeakEqReference wrappers, so the bus does not keep them reachable, and a top-level post drops
 * entries whose referent has been collected. All state is guarded by locking mListenersMap. While
 * a post is delivering, additions and removals go into queues that the outermost post applies once
 * delivery ends, so the list being iterated never changes inside the loop.
 */
package com.mt.app.spaces.classes;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

public class Observation {
    public static final int ACTION_NEW_MESSAGE = 0;
    public static final int ACTION_NEW_SELF_MESSAGE = 1;
    public static final int ACTION_READ_CONTACT = 2;
    public static final int ACTION_BACK_PRESSED = 3;
    public static final int ACTION_COMM_SETT_CHANGED = 4;
    public static final int ACTION_USER_BAN = 5;
    public static final int ACTION_USER_UNBAN = 6;
    public static final int ACTION_DIARIES_INVALIDATE = 7;
    public static final int ACTION_SYNC_SEEN = 8;
    public static final int ACTION_TYPING = 9;
    public static final int ACTION_IN_TYPING = 10;
    public static final int ACTION_MAIL_CONTACT_TYPE_CHANGE = 11;
    public static final int ACTION_PCHAT_DELETE = 12;
    public static final int ACTION_SYNC_START = 13;
    public static final int ACTION_SYNC_COMPLETE = 14;
    public static final int ACTION_SYNC_PROGRESS = 15;
    public static final int ACTION_MAIL_CONTACT_SWAP = 16;
    public static final int ACTION_MUTE_CHANGED = 17;
    public static final int ACTION_USER_CHANGED = 18;
    public static final int ACTION_NEW_VERSION_CHANGED = 19;
    public static final int ACTION_NEW_VERSION_PROGRESS = 20;
    public static final int ACTION_SYNC_SEEN_CHANGED = 21;
    public static final int ACTION_SUCCESS_MEDIA_DIR = 22;
    public static final int ACTION_CHAT_NEW_MESSAGE = 23;
    public static final int ACTION_ANKETA_CHANGED = 24;

    public interface OnActionListener {
        void onAction(int action, Object... obj);
    }

    /**
     * Single shared bus returned by getInstance.
     */
    public static Observation sInstance = new Observation();

    public static Observation getInstance() {
        return sInstance;
    }

    /**
     * Maps each action code to its listeners; a code whose last listener is removed loses its
     * entry.
     */
    private SparseArray<ArrayList<WeakEqReference<OnActionListener>>> mListenersMap = new SparseArray<ArrayList<WeakEqReference<OnActionListener>>>();
    /**
     * Registrations and removals requested during delivery, applied after the outermost post
     * finishes.
     */
    private SparseArray<ArrayList<WeakEqReference<OnActionListener>>> mAddQueue = new SparseArray<ArrayList<WeakEqReference<OnActionListener>>>();
    private SparseArray<ArrayList<WeakEqReference<OnActionListener>>> mRemoveQueue = new SparseArray<ArrayList<WeakEqReference<OnActionListener>>>();
    /**
     * True while a post is delivering; a post started from inside a listener finds it already set.
     */
    private boolean mBroadcasting = false;

    public void post(int action, Object... obj) {
        synchronized (mListenersMap) {
            // Saving the previous value lets posts nest: a listener that posts again runs an inner
            // delivery, and only the outer call restores false and applies the queues.
            boolean wasBroadcasting = mBroadcasting;
            mBroadcasting = true;

            ArrayList<WeakEqReference<OnActionListener>> listeners = mListenersMap.get(action);
            if (listeners != null) {
                Iterator<WeakEqReference<OnActionListener>> it = listeners.iterator();
                while (it.hasNext()) {
                    // The lock is reentrant, so a listener that calls addListener or
                    // removeListener on the same thread goes to the queues instead of changing
                    // this list mid-iteration; dead references are removed only in a top-level
                    // post.
                    OnActionListener l = it.next().get();
                    if (l != null) l.onAction(action, obj);
                    else if (!wasBroadcasting) it.remove();
                }
            }

            mBroadcasting = wasBroadcasting;
            if (wasBroadcasting) return;
            // Queued additions are applied before queued removals, so a listener both added and
            // removed during one delivery ends up unregistered, whichever call came first.
            if (mAddQueue.size() > 0) {
                for (Toolkit.SparseEntry<ArrayList<WeakEqReference<OnActionListener>>> e : Toolkit
                        .iterateSparseArray(mAddQueue))
                    for (WeakEqReference<OnActionListener> l : e.getValue()) if (l != null)
                        push(mListenersMap, e.getKey(), l);
                mAddQueue.clear();
            }
            if (mRemoveQueue.size() > 0) {
                for (Toolkit.SparseEntry<ArrayList<WeakEqReference<OnActionListener>>> e : Toolkit
                        .iterateSparseArray(mRemoveQueue))
                    for (WeakEqReference<OnActionListener> l : e.getValue()) if (l != null)
                        remove(mListenersMap, e.getKey(), l);
                mRemoveQueue.clear();
            }
        }
    }

    public void addListener(OnActionListener l, int action) {
        synchronized (mListenersMap) {
            // push ignores a listener already present for the action, so registering twice still
            // delivers once.
            if (mBroadcasting) push(mAddQueue, action, l);
            else push(mListenersMap, action, l);
        }
    }

    public void removeListener(OnActionListener l, int action) {
        synchronized (mListenersMap) {
            if (mBroadcasting) push(mRemoveQueue, action, l);
            else remove(mListenersMap, action, l);
        }
    }

    public void removeListener(OnActionListener l) {
        synchronized (mListenersMap) {
            // A fresh wrapper is built only for comparison and relies on WeakEqReference equality
            // to match the stored wrapper for the same listener.
            WeakEqReference<OnActionListener> ref = new WeakEqReference<OnActionListener>(l);
            if (mBroadcasting) {
                // During delivery only the actions whose lists currently hold this listener are
                // queued for removal.
                for (Toolkit.SparseEntry<ArrayList<WeakEqReference<OnActionListener>>> e : Toolkit
                        .iterateSparseArray(mListenersMap)) {
                    if (e.getValue().contains(ref)) push(mRemoveQueue, e.getKey(), l);
                }
            } else {
                for (Iterator<Toolkit.SparseEntry<ArrayList<WeakEqReference<OnActionListener>>>> it = Toolkit
                        .iterateSparseArray(mListenersMap).iterator(); it.hasNext(); ) {
                    Toolkit.SparseEntry<ArrayList<WeakEqReference<OnActionListener>>> e = it.next();
                    e.getValue().remove(ref);
                    // Emptied actions are dropped so the map keeps only codes that still have
                    // listeners.
                    if (e.getValue().isEmpty()) it.remove();
                }
            }
        }
    }

    public void clear() {
        synchronized (mListenersMap) {
            // Drops every registration at once; the add and remove queues are left untouched.
            mListenersMap.clear();
        }
    }

    private void push(SparseArray<ArrayList<WeakEqReference<OnActionListener>>> array, int action, OnActionListener
            l) {
        push(array, action, new WeakEqReference<OnActionListener>(l));
    }

    private void push(SparseArray<ArrayList<WeakEqReference<OnActionListener>>> array, int action, WeakEqReference<OnActionListener> l) {
        ArrayList<WeakEqReference<OnActionListener>> listeners = array.get(action);
        // A list is created the first time a listener registers for a code.
        if (listeners == null) array.put(action, listeners = new ArrayList<WeakEqReference<OnActionListener>>());
        // The contains check uses the wrapper's equals, so a listener appears at most once per
        // action.
        if (listeners.contains(l)) return;
        listeners.add(l);
    }

    private void remove(SparseArray<ArrayList<WeakEqReference<OnActionListener>>> array, int action, OnActionListener
            l) {
        remove(array, action, new WeakEqReference<OnActionListener>(l));
    }

    private void remove(SparseArray<ArrayList<WeakEqReference<OnActionListener>>> array, int action, WeakEqReference<OnActionListener> l) {
        ArrayList<WeakEqReference<OnActionListener>> tmpLis = array.get(action);
        // Nothing is removed when the action has no list; a listener that is not present leaves
        // the list unchanged.
        if (tmpLis == null || tmpLis.isEmpty()) return;
        tmpLis.remove(l);
        // Removing the last listener drops the action's entry from the listener map.
        if (tmpLis.isEmpty()) mListenersMap.remove(action);
    }

}
