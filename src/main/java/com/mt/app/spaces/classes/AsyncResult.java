package com.mt.app.spaces.classes;

/**
 * Result of a loader or controller: the data, the exception that stopped the load (null on
 * success) and an extra object, such as the total item count.
 */
public class AsyncResult<D> {
    private D mData;
    private Exception mException;
    private Object mObject;

    public AsyncResult() {
    }

    public D getData() {
        return mData;
    }

    public void setData(D data) {
        mData = data;
    }

    public Exception getException() {
        return mException;
    }

    public void setException(Exception exception) {
        mException = exception;
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        mObject = object;
    }

    /**
     * Copies data, exception and object from other.
     */
    public void setAll(AsyncResult<D> other) {
        mData = other.mData;
        mException = other.mException;
        mObject = other.mObject;
    }
}
