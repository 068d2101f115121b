/*
 * Edit text that adds the custom has_error drawable state while a non-empty error is set, so a
 * state-list drawable can style the error case.
 */
package com.mt.app.spaces.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.mt.app.spaces.R;

public class ErrorEditText extends AppCompatEditText {

    private static final int[] STATE_ERROR = {
            R.attr.has_error
    };

    public ErrorEditText(Context context) {
        super(context);
    }

    public ErrorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Requests one extra slot so STATE_ERROR can be merged into the array; the state is added
        // only when the error is non-null and non-empty.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        final CharSequence error = getError();
        if (error != null && error.length() > 0) {
            mergeDrawableStates(drawableState, STATE_ERROR);
        }
        return drawableState;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        super.setError(error, icon);
    }

}
