/*
 * Keeps a horizontally scrolling row of attachment edit views, capped at mMax entries.
 * addAttachment ignores a model when the row is full or duplicates another entry's file or preview
 * Uri. Otherwise it registers itself for upload events, shows the model's edit view and wires that
 * view's remove action back to removeAttachment. Removal drops the model from the list at once,
 * but its view disappears only after a fly-away animation. The count listener hears the new size
 * after each add and remove. When an upload finishes and another entry shares that model's file or
 * Uri, the uploaded model is removed.
 */
package com.mt.app.spaces.widgets;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentEditView extends HorizontalScrollView implements AttachModel.UploadListener{
    /**
     * Holds the edit views; after a removal, mList already lacks the model while its view remains
     * here until the animation ends.
     */
    private LinearLayout mContent;
    private List<AttachModel> mList;

    /**
     * Default cap of three, changeable through setMax and checked by canAttach.
     */
    private int mMax = 3;

    private OnCountChangeListener mOnCountChangeListener;

    public AttachmentEditView(Context context){
        super(context);
        init();
    }

    public AttachmentEditView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public AttachmentEditView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // A HorizontalScrollView takes a single direct child, so every edit view goes into this
        // one row.
        mContent = new LinearLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mContent.setLayoutParams(params);
        mContent.setOrientation(LinearLayout.HORIZONTAL);
        addView(mContent);

        mList = new ArrayList<>();
    }

    public void addAttachment(final AttachModel a){
        if (!canAttach()) return;

        if (isAttachmentExists(a)) return;

        a.setContext(getContext());
        a.addUploadListener(this);

        mList.add(a);

        mContent.addView(a.getEditView());
        a.setOnRemoveEditViewListener(new AttachModel.OnRemoveEditView(){
            @Override
            public void onRemoveEditView(View v){
                removeAttachment(a, v);
            }
        });

        if (mOnCountChangeListener != null) mOnCountChangeListener.onCountChange(mList.size());
    }

    /**
     * The model itself is skipped, so an entry never counts as its own duplicate. A match needs an
     * equal load file or an equal preview Uri, each compared only when both sides are non-null.
     */
    private boolean isAttachmentExists(AttachModel a){
        for (AttachModel model : mList){
            if (model == a) continue;

            if (model.getLoadFile() != null && a.getLoadFile() != null && model.getLoadFile().equals(a.getLoadFile()))
                return true;

            if (model.getPreviewUri() != null && a.getPreviewUri() != null && model.getPreviewUri().equals(a.getPreviewUri()))
                return true;
        }

        return false;
    }

    public void removeAttachment(final AttachModel a, final View v){
        // The list shrinks first, so the count reported below already excludes this model while
        // its view is still animating.
        mList.remove(a);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fly_away);
        animation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){

            }

            @Override
            public void onAnimationEnd(Animation animation){
                // Posting removes the view after the animation callback returns instead of during
                // it.
                mContent.post(new Runnable(){
                    @Override
                    public void run(){
                        mContent.removeView(v);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation){

            }
        });
        v.startAnimation(animation);

        if (mOnCountChangeListener != null) mOnCountChangeListener.onCountChange(mList.size());
    }

    public List<AttachModel> getAttachments(){
        return mList;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<? extends Parcelable> getParcelableAttachments(){
        // Returns the same list object, not a copy; the unchecked cast does not examine the
        // elements.
        return (ArrayList<? extends Parcelable>) mList;
    }

    public void setParcelableAttachments(ArrayList<? extends Parcelable> models){
        for (Parcelable m : models){
            // Each element must be an AttachModel; only loaded ones are re-added, through the same
            // cap and duplicate checks as addAttachment.
            AttachModel a = (AttachModel) m;
            if (a.isLoaded()){
                addAttachment(a);
            }
        }
    }

    /**
     * Cancels each upload and clears each model, then empties the row at once, with no animation
     * and no count callback.
     */
    public void clear(){
        for (AttachModel a : mList){
            a.cancelUpload();
            a.clear();
        }
        mList.clear();
        mContent.removeAllViews();
    }

    public boolean isLoading(){
        if (mList == null || mList.isEmpty()) return false;

        for (AttachModel a : mList){
            if (a.isLoading()) return true;
        }
        return false;
    }

    public int size(){
        return mList.size();
    }

    public void setMax(int max){
        mMax = max;
    }

    public boolean canAttach(){
        return mList.size() < mMax;
    }

    public void setOnCountChangeListener(OnCountChangeListener listener){
        mOnCountChangeListener = listener;
    }

    @Override
    public void onUploaded(AttachModel a){
        // Checks for another entry with the same file or Uri, because the model itself is skipped
        // by isAttachmentExists.
        if (isAttachmentExists(a)){
            removeAttachment(a, a.getEditView());
        }
    }

    @Override
    public void onFailed(AttachModel a, Exception e){

    }

    @Override
    public void onProgress(AttachModel a, int now, int all){

    }

    public static interface OnCountChangeListener{
        void onCountChange(int count);
    }
}
