package com.mt.app.spaces.classes;

import java.util.ArrayList;

/**
 * Pool of reusable ByteBufferDesc for packing models into blobs. With threadSafe set, the pool is
 * guarded by a lock.
 */
public class BuffersStorage {
    private static final int MAX_FREE = 16;
    private static final int MIN_CAPACITY = 128;

    private final boolean threadSafe;
    private final ArrayList<ByteBufferDesc> freeBuffers = new ArrayList<>();

    public BuffersStorage(boolean threadSafe) {
        this.threadSafe = threadSafe;
    }

    /**
     * A writable buffer at position 0 that holds at least size bytes: the smallest free one that
     * fits, or a new one.
     */
    public ByteBufferDesc getFreeBuffer(int size) {
        ByteBufferDesc buffer;
        if (threadSafe) {
            synchronized (freeBuffers) {
                buffer = takeFree(size);
            }
        } else {
            buffer = takeFree(size);
        }
        if (buffer == null) {
            buffer = new ByteBufferDesc(Math.max(size, MIN_CAPACITY));
        }
        buffer.rewind();
        return buffer;
    }

    /**
     * Gives the buffer back to the pool. Null, or a buffer already there, is ignored.
     */
    public void reuseFreeBuffer(ByteBufferDesc buffer) {
        if (buffer == null) {
            return;
        }
        if (threadSafe) {
            synchronized (freeBuffers) {
                putFree(buffer);
            }
        } else {
            putFree(buffer);
        }
    }

    private ByteBufferDesc takeFree(int size) {
        int best = -1;
        for (int i = 0; i < freeBuffers.size(); i++) {
            int capacity = freeBuffers.get(i).capacity();
            if (capacity >= size && (best < 0 || capacity < freeBuffers.get(best).capacity())) {
                best = i;
            }
        }
        return best < 0 ? null : freeBuffers.remove(best);
    }

    private void putFree(ByteBufferDesc buffer) {
        for (ByteBufferDesc free : freeBuffers) {
            if (free == buffer) {
                return;
            }
        }
        if (freeBuffers.size() >= MAX_FREE) {
            // The smallest one goes, so the pool keeps the buffers that fit most models.
            int smallest = 0;
            for (int i = 1; i < freeBuffers.size(); i++) {
                if (freeBuffers.get(i).capacity() < freeBuffers.get(smallest).capacity()) {
                    smallest = i;
                }
            }
            if (freeBuffers.get(smallest).capacity() >= buffer.capacity()) {
                return;
            }
            freeBuffers.remove(smallest);
        }
        freeBuffers.add(buffer);
    }
}
