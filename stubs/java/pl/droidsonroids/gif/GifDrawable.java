/*
 * Stand-in for android-gif-drawable's GifDrawable: the library's decoder is a native library built
 * only for Android devices. Only the members the app calls: the constructors from a file and from
 * a stream, start and stop (with Animatable's isRunning), and recycle, which frees the frame. The
 * frames are drawn by the platform's android.graphics.Movie; where the platform has no Movie
 * decoder (a plain JVM host), the first frame from BitmapFactory is shown still. Like the
 * library's, a new drawable is playing.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable implements Animatable {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Movie mMovie;
    private final Bitmap mFrame;
    private boolean mRunning = true;
    /** While running, the uptime at which frame time 0 was (or would have been) shown. */
    private long mStart = SystemClock.uptimeMillis();
    /** While stopped, the frame time to show. */
    private long mTime;
    private boolean mRecycled;

    public GifDrawable(File file) throws IOException {
        this(new FileInputStream(file));
    }

    public GifDrawable(InputStream stream) throws IOException {
        byte[] data = readAll(stream);
        Movie movie = Movie.decodeByteArray(data, 0, data.length);
        mMovie = movie != null && movie.width() > 0 ? movie : null;
        mFrame = mMovie == null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        if (mMovie == null && mFrame == null) {
            throw new IOException("not an image");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Override
    public void start() {
        if (!mRunning) {
            mRunning = true;
            mStart = SystemClock.uptimeMillis() - mTime;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (mRunning) {
            mTime = SystemClock.uptimeMillis() - mStart;
            mRunning = false;
        }
    }

    /** Frees the decoded frame; the drawable draws nothing afterwards. */
    public void recycle() {
        stop();
        mRecycled = true;
        if (mFrame != null) {
            mFrame.recycle();
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mRecycled) {
            return;
        }
        if (mMovie == null) {
            canvas.drawBitmap(mFrame, null, bounds, mPaint);
            return;
        }
        int duration = mMovie.duration();
        long time = mRunning ? SystemClock.uptimeMillis() - mStart : mTime;
        mMovie.setTime(duration > 0 ? (int) (time % duration) : 0);
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale((float) bounds.width() / mMovie.width(), (float) bounds.height() / Math.max(1, mMovie.height()));
        mMovie.draw(canvas, 0, 0, mPaint);
        canvas.restore();
        if (mRunning && duration > 0) {
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mMovie != null ? mMovie.width() : mFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mMovie != null ? mMovie.height() : mFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
