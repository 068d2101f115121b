/*
 * Text view that runs animated drawables held in image spans and turns taps on clickable spans
 * into clicks. Animations start when the view is attached and after each text change, and stop
 * when it is detached. While they run, each drawable's frame callbacks go through a shared handler
 * and each frame redraws the whole view. Touch handling finds the character under the finger: a
 * press selects the clickable span there, and a release fires its onClick.
 */
package com.mt.app.spaces.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mt.app.spaces.SpacesApp;

public class AnimatedTextView extends AppCompatTextView {

    /**
     * Handler for drawable frame callbacks: the app's handler when the app instance exists,
     * otherwise one on the main looper. It is left null in the layout editor.
     */
    private Handler mHandler;

    public AnimatedTextView(Context context) {
        super(context);
        init();
    }

    public AnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (!this.isInEditMode()) {
            if (SpacesApp.getInstance() == null) {
                mHandler = new Handler(Looper.getMainLooper());
            } else {
                mHandler = SpacesApp.getInstance().getHandler();
            }
        }
    }

    /* enable to select */
    @TargetApi(11)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // On API 11 and later a selectable view draws its text layout a second time, over the
        // normal drawing.
        if (Build.VERSION.SDK_INT >= 11) {
            if (this.isTextSelectable()) {
                getLayout().draw(canvas);
            }
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      handleAnimationDrawable(true);
    }

    @Override
    protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      handleAnimationDrawable(false);
    }

    /**
     * With start true, each animatable span drawable gets this view as callback, is made visible
     * with a restart and is started. With false it is stopped and its callback cleared, so it no
     * longer calls into this view. Plain text and still drawables are left untouched.
     */
    public void handleAnimationDrawable(boolean start){
      CharSequence text = this.getText();
      if( text instanceof Spanned ){
        Spanned s = (Spanned)text;
        ImageSpan[] list = s.getSpans(0, s.length(), ImageSpan.class);
        if( list.length > 0 ){
          for (ImageSpan span : list) {
            Drawable d = span.getDrawable();
            if( d instanceof Animatable ){
              Animatable a = (Animatable) d;
              if( start ){
                d.setCallback(this);
                d.setVisible(true, true);
                a.start();
              }else{
                a.stop();
                d.setCallback(null);
              }
            }
          }
        }
      }
    }

    /* for ImageSpan with animated drawable */
    @Override
    public void invalidateDrawable(Drawable who) {
      super.invalidateDrawable(who);
      // The full invalidate is what puts each new frame of a span drawable on screen.
      this.invalidate();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
      if( who != null && what != null ){
        // when is an uptime in milliseconds, the same clock postAtTime uses.
        mHandler.postAtTime(what, when);
      }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
      if( who != null && what != null ){
        // Removes the runnable from the shared handler, whichever drawable posted it.
        mHandler.removeCallbacks(what);
      }
    }
    
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
      super.onTextChanged(text, start, before, after);
      // Each text change starts the drawables of the new spans.
      handleAnimationDrawable(true);
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = this.getText();
        if( text instanceof Spanned ){
            Spanned buffer = (Spanned)text;
            
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Moves the touch point into layout coordinates by subtracting padding and adding
                // scroll, e.g. x=50 with left padding 10 and no scroll gives 40.
                int x = (int) event.getX();
                int y = (int) event.getY();
                
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                // Gives the nearest character, so a touch past the end of a line maps to that
                // line's last character.
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        // When spans overlap at this offset, only the first one is used.
                        link[0].onClick(this);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        if( buffer instanceof Spannable )
                            Selection.setSelection((Spannable) buffer, buffer.getSpanStart(link[0]),
                                    buffer.getSpanEnd(link[0]));
                    }
                    // Consuming the press and release keeps default handling from acting on them;
                    // other actions, and touches away from a link, go to super.
                    return true;
                }
            }
        }

        return super.onTouchEvent( event );
    }
}
