package com.mt.app.spaces.exceptions;

import com.mt.app.spaces.Api.ApiQuery;

public class LoadException extends Exception {
    private static final long serialVersionUID = 3758205443133879590L;
    /**
     * Defaults: code 6 and all three flags set, until a constructor or setter changes them.
     */
    private int mCode = 6;
    private boolean mListFailed = true;
    private boolean mWriteFailed = true;
    private boolean mRepeatable = true;

    public LoadException(int code){
        super(ApiQuery.getCodeString(code));
        mCode = code;
    }

    /**
     * Only a LoadException source passes on its code and list/write flags. Any other exception
     * keeps just its message, and the repeatable flag always stays at its default.
     */
    public LoadException(Exception init){
        super(init.getMessage());

        if(init instanceof LoadException){
            LoadException copyCat = (LoadException) init;
            mCode = copyCat.mCode;
            mListFailed = copyCat.mListFailed;
            mWriteFailed = copyCat.mWriteFailed;
        }
    }

    public LoadException(String msg) {
        super(msg);
    }

    public int getCode(){
        return mCode;
    }

    public boolean isListFailed(){
        return mListFailed;
    }

    /**
     * The setters return this so several flags can be set in one chained expression.
     */
    public LoadException setListFailed(boolean failed){
        mListFailed = failed;
        return this;
    }

    public boolean isWriteFailed(){
        return mWriteFailed;
    }

    public LoadException setWriteFailed(boolean failed){
        mWriteFailed = failed;
        return this;
    }

    // Write failed, list succeeded
    public boolean isOnlyWriteFailed(){
        return isWriteFailed() && !isListFailed();
    }

    public boolean isRepeatable(){
        return mRepeatable;
    }

    public LoadException setRepeatable(boolean repeat){
        mRepeatable = repeat;
        return this;
    }
}
