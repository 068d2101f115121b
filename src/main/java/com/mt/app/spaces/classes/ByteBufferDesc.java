package com.mt.app.spaces.classes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * AbstractSerializedData over a little-endian ByteBuffer. Layout: int32 4 bytes, int64 and
 * double 8 bytes, bool 1 byte (1 or 0), string an int32 byte count and its UTF-8 bytes. The
 * layout is that of the stored blobs, so it must not change.
 */
public class ByteBufferDesc extends AbstractSerializedData {
    private ByteBuffer buffer;
    /**
     * Counting mode: writes only advance the length.
     */
    private final boolean justCalc;
    private int len;

    public ByteBufferDesc(boolean calculateOnly) {
        justCalc = calculateOnly;
        if (!justCalc) {
            buffer = allocate(32);
        }
    }

    /**
     * Reads the given bytes from the start. Null reads as empty.
     */
    public ByteBufferDesc(byte[] data) {
        justCalc = false;
        buffer = ByteBuffer.wrap(data == null ? new byte[0] : data).order(ByteOrder.LITTLE_ENDIAN);
    }

    ByteBufferDesc(int capacity) {
        justCalc = false;
        buffer = allocate(capacity);
    }

    private static ByteBuffer allocate(int capacity) {
        return ByteBuffer.allocate(Math.max(capacity, 0)).order(ByteOrder.LITTLE_ENDIAN);
    }

    int capacity() {
        return justCalc ? 0 : buffer.capacity();
    }

    /**
     * Back to position 0 with the whole capacity writable, for reuse from BuffersStorage.
     */
    void rewind() {
        if (!justCalc) {
            buffer.clear();
        }
        len = 0;
    }

    /**
     * Bytes written so far (counted, in counting mode).
     */
    public int length() {
        return justCalc ? len : buffer.position();
    }

    /**
     * A copy of exactly the written bytes; the buffer itself may be larger.
     */
    public byte[] array() {
        if (justCalc) {
            return new byte[0];
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Counts the bytes, or makes room for them (growing the buffer) before a write.
     */
    private boolean reserve(int count) {
        if (justCalc) {
            len += count;
            return false;
        }
        if (buffer.remaining() < count) {
            int position = buffer.position();
            ByteBuffer bigger = allocate(Math.max(buffer.capacity() * 2, position + count));
            bigger.put(buffer.array(), 0, position);
            buffer = bigger;
        }
        return true;
    }

    /**
     * True when count more bytes can be read. Otherwise throws if exception is set, else moves to
     * the end so that every later read gives its default too.
     */
    private boolean available(int count, boolean exception) {
        if (!justCalc && count >= 0 && buffer.limit() - buffer.position() >= count) {
            return true;
        }
        if (!justCalc) {
            buffer.position(buffer.limit());
        }
        if (exception) {
            throw new RuntimeException("not enough data to read " + count + " bytes");
        }
        return false;
    }

    @Override
    public void writeInt32(int value) {
        if (reserve(4)) {
            buffer.putInt(value);
        }
    }

    @Override
    public void writeInt64(long value) {
        if (reserve(8)) {
            buffer.putLong(value);
        }
    }

    @Override
    public void writeBool(boolean value) {
        if (reserve(1)) {
            buffer.put((byte) (value ? 1 : 0));
        }
    }

    @Override
    public void writeString(String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        writeInt32(bytes.length);
        if (reserve(bytes.length)) {
            buffer.put(bytes);
        }
    }

    @Override
    public void writeDouble(double value) {
        if (reserve(8)) {
            buffer.putDouble(value);
        }
    }

    @Override
    public int readInt32(boolean exception) {
        return available(4, exception) ? buffer.getInt() : 0;
    }

    @Override
    public long readInt64(boolean exception) {
        return available(8, exception) ? buffer.getLong() : 0;
    }

    @Override
    public boolean readBool(boolean exception) {
        return available(1, exception) && buffer.get() != 0;
    }

    @Override
    public String readString(boolean exception) {
        if (!available(4, exception)) {
            return "";
        }
        int count = buffer.getInt();
        if (!available(count, exception)) {
            return "";
        }
        String value = new String(buffer.array(), buffer.arrayOffset() + buffer.position(), count, StandardCharsets.UTF_8);
        buffer.position(buffer.position() + count);
        return value;
    }

    @Override
    public double readDouble(boolean exception) {
        return available(8, exception) ? buffer.getDouble() : 0;
    }
}
