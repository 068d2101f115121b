/*
 * Stand-in for android-gif-drawable's GifImageView (its library's decoder is native, built only
 * for Android devices): an ImageView, with the one constructor the app calls; it shows the
 * GifDrawable it is given like any drawable.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }
}
