package com.mt.app.spaces.classes;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * FIFO queue without duplicates: offering an element equal to a queued one replaces that element
 * in its place in the line. Not thread-safe.
 */
public class UniqueQueue<E> extends AbstractQueue<E> {
    private final LinkedHashMap<E, E> mItems = new LinkedHashMap<>();

    @Override
    public boolean offer(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        // The key keeps its place; the stored element becomes the new one.
        mItems.put(e, e);
        return true;
    }

    @Override
    public E poll() {
        Iterator<E> it = mItems.values().iterator();
        if (!it.hasNext()) {
            return null;
        }
        E e = it.next();
        it.remove();
        return e;
    }

    @Override
    public E peek() {
        Iterator<E> it = mItems.values().iterator();
        return it.hasNext() ? it.next() : null;
    }

    @Override
    public Iterator<E> iterator() {
        return mItems.values().iterator();
    }

    @Override
    public int size() {
        return mItems.size();
    }
}
