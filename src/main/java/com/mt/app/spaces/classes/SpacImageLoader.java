package com.mt.app.spaces.classes;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * An image loader of its own (avatars, general images, attachments), each with its own
 * configuration, instead of UIL's single shared instance. Call init before use.
 */
public class SpacImageLoader extends ImageLoader {
    public SpacImageLoader() {
        super();
    }
}
