/*
 * Text view that slides down into place from one parent height above when shown, and slides back
 * up by the same distance when hidden, each over 200 ms. show() makes the view visible before
 * starting the in-animation. Only the out-animation has a listener, and when it ends the view is
 * set INVISIBLE, so it keeps its layout space.
 */
package com.mt.app.spaces.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class FloatingTextView extends AppCompatTextView implements Animation.AnimationListener {

    private Animation inAnimation;
    private Animation outAnimation;

    public FloatingTextView(Context context) {
        super(context);
        init();
    }

    public FloatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Relative to parent, -1 means one full parent height above the view's own position; the
        // out-animation runs from 0 to that offset.
        inAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, -1, Animation.ABSOLUTE, 0);
        outAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, -1);
        inAnimation.setDuration(200);
        outAnimation.setDuration(200);

        outAnimation.setAnimationListener(this);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        startAnimation(inAnimation);
    }

    public void hide() {
        startAnimation(outAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // INVISIBLE rather than GONE keeps the view's space reserved, so the surrounding layout
        // does not shift when it hides.
        if(animation == outAnimation) {
            setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
