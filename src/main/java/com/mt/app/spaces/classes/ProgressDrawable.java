/*
 * Draws a wrapped drawable that spins one full turn per second, easing in and out. Each draw posts
 * an invalidate request about 33 ms later through the callback, so the host keeps redrawing it
 * while a callback is set. The Handler binds to the looper of the thread that builds the object.
 */
package com.mt.app.spaces.classes;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class ProgressDrawable {
    private Drawable mDrawable;
    private Drawable.Callback mCallback;

    private Interpolator mInterpolator;
    private int mDuration;
    private int mDelay;

    private Handler mHandler = new Handler();

    public ProgressDrawable(Drawable drawable) {
        mDrawable = drawable;
        mInterpolator = new AccelerateDecelerateInterpolator();
        mDuration = 1000;
        mDelay = 1000 / 30;

        // The bounds are set at intrinsic size from the origin, so the rotation pivot in draw is
        // the centre of the drawable.
        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
    }

    public void draw(Canvas canvas) {
        // Gives the position within the current second, from 0 to 1. Example: an uptime of 12250
        // ms gives 0.25.
        float t = (float) (SystemClock.uptimeMillis() % mDuration) / mDuration;
        canvas.save();
        canvas.rotate(360 * mInterpolator.getInterpolation(t), (float) (mDrawable.getIntrinsicWidth() * 0.5), (float) (mDrawable.getIntrinsicHeight() * 0.5));
        mDrawable.draw(canvas);
        canvas.restore();

        // Removing first keeps at most one invalidate pending, however often draw is called.
        mHandler.removeCallbacks(mDraw);
        mHandler.postDelayed(mDraw, mDelay);
        Log.i("PROG", "draw");
    }

    public Drawable.Callback getCallback() {
        return mCallback;
    }

    public void setCallback(Drawable.Callback aCallback) {
        mCallback = aCallback;
    }

    public int getWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    public int getHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    private Runnable mDraw = new Runnable() {

        @Override
        public void run() {
            Drawable.Callback callback = getCallback();
            // With no callback the loop stops, because nothing triggers the next draw.
            if (callback != null) {
                callback.invalidateDrawable(mDrawable);
                Log.i("PROG", "invalidateDrawable");
            }
        }
    };
}
