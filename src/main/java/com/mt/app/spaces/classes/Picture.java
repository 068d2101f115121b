/*
 * Loads bitmaps from a content Uri, downsampled to about an 80-pixel thumbnail, or from an http
 * URL at full size. Both methods block the calling thread.
 */
package com.mt.app.spaces.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.mt.app.spaces.SpacesApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Picture {
    private static final Integer THUMBNAIL_SIZE = 80;

    public static Bitmap getBitmapFromURI(Uri uri) throws IOException {
        InputStream input = SpacesApp.getInstance().context.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // The first pass reads only the dimensions. The stream it consumes is closed, and a new
        // one is opened for the real decode.
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // A size of -1 means the data could not be decoded, and the method returns null.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        // This is integer division. Example: a 1000 px side gives 1000 / 80 = 12, and a side of 80
        // or less gives 1.0.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Continuing the example, 12 becomes inSampleSize 8, so the 1000 px side decodes to 125
        // px.
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = SpacesApp.getInstance().context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // Floors the ratio and keeps its highest power of two, for example 12 gives 8. A result of
        // 0 is raised to 1.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }

    /**
     * Returns null on any exception, such as a malformed URL, an I/O error or the 1000 ms read
     * timeout. The finally block disconnects on every path.
     */
    public static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(1000);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            connection.disconnect();
            return myBitmap;
        } catch (Exception e) {
            Log.e("ERROR", "CANT LOAD PICTURE FROM URL: " + e.toString());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
