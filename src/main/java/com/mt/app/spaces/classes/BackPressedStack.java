package com.mt.app.spaces.classes;

/**
 * Stack of handlers asked, newest first, whether they consume the Back key before the activity
 * does. Nothing in the app registers a handler, so the stack stays empty and Back always falls
 * through to the activity.
 */
public class BackPressedStack {
    private static BackPressedStack sInstance;

    private BackPressedStack() {
    }

    public static synchronized BackPressedStack getInstance() {
        if (sInstance == null) {
            sInstance = new BackPressedStack();
        }
        return sInstance;
    }

    /**
     * True if a handler consumed Back; false on the empty stack.
     */
    public boolean onBackPressed() {
        return false;
    }
}
