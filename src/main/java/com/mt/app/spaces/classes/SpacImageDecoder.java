package com.mt.app.spaces.classes;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

/**
 * The app's image decoder; it decodes as UIL's BaseImageDecoder does.
 */
public class SpacImageDecoder extends BaseImageDecoder {
    public SpacImageDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }
}
