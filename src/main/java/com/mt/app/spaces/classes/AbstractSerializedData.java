package com.mt.app.spaces.classes;

/**
 * Binary stream of the models' pack and unpack, stored as SQLite blobs. A read past the end
 * throws when its flag is set and gives the type's default (0, false, "") otherwise.
 */
public abstract class AbstractSerializedData {

    public abstract void writeInt32(int value);

    public abstract void writeInt64(long value);

    public abstract void writeBool(boolean value);

    /**
     * Null is written as "".
     */
    public abstract void writeString(String value);

    public abstract void writeDouble(double value);

    public abstract int readInt32(boolean exception);

    public abstract long readInt64(boolean exception);

    public abstract boolean readBool(boolean exception);

    public abstract String readString(boolean exception);

    public abstract double readDouble(boolean exception);
}
