package com.mt.app.spaces.exceptions;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.Toolkit;

/**
 * Thrown when a file is too large; the message is localized when the exception is built.
 */
public class FileSizeLimitException extends Exception {
    private static final long serialVersionUID = 7508759676299243469L;

    public FileSizeLimitException(long limit) {
        // The message comes from app string resources, so SpacesApp must be initialized before
        // this is constructed.
        super(SpacesApp.getInstance().getString(R.string.max_file_size) + ' ' + Toolkit.formatFileSize(limit));
    }
}
