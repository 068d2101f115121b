/*
 * Horizontal scrolling strip holding up to a maximum number of attachments (3 by default), each
 * shown by its edit view in one row. Adding skips models that share a file or preview uri with an
 * entry in the list, makes this view the upload listener and wires the model's remove callback.
 * Removal takes the model out of the list at once and drops its view after a fly-away animation. A
 * count listener hears the new size after each add, remove or upload.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.mt.app.spaces.R;
import com.mt.app.spaces.models.files.attach.AttachModel;

import java.util.ArrayList;
import java.util.List;

public class AttachmentEditView extends HorizontalScrollView implements AttachModel.UploadListener {

    /* Max count */
    private int mMax = 3;
    /**
     * Models in the order they were added, in step with the edit views in mContent.
     */
    private List<AttachModel> mList;
    private OnCountChangeListener mOnCountChangeListener;

    /**
     * Single row holding the edit views; a scroll view takes only one direct child.
     */
    private LinearLayout mContent;

    public AttachmentEditView(Context context) {
        super(context);
        init();
    }

    public AttachmentEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AttachmentEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mContent = new LinearLayout(this.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mContent.setLayoutParams(params);
        mContent.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(mContent);

        mList = new ArrayList<>();
    }
    public void addAttachment(final AttachModel attachment){
        // When the strip is full or the model is a duplicate, nothing changes and the count
        // listener is not called.
        if (!canAttach()) {
            return;
        }

        if (isAttachmentExists(attachment)) {
            return;
        }

        attachment.setContext(getContext());
        attachment.addUploadListener(this);

        mList.add(attachment);

        mContent.addView(attachment.getEditView());
        // The model's remove callback calls removeAttachment with the view it is given.
        attachment.setOnRemoveEditViewListener(new AttachModel.OnRemoveEditView() {
            @Override
            public void onRemoveEditView(View view) {
                removeAttachment(attachment, view);
            }
        });

        if (mOnCountChangeListener != null) {
            mOnCountChangeListener.onCountChange(mList.size());
        }
    }

    /**
     * Two entries match when they share a non-null load file or a non-null preview uri. The same
     * instance is skipped, so a model never matches itself.
     */
    private boolean isAttachmentExists(AttachModel model) {
        for (AttachModel m : mList) {
            if (m == model) {
                continue;
            }

            if (m.getLoadFile() != null && model.getLoadFile() != null) {
                if (m.getLoadFile().equals(model.getLoadFile())) {
                    return true;
                }
            }
            if (m.getPreviewUri() != null && model.getPreviewUri() != null) {
                if (m.getPreviewUri().equals(model.getPreviewUri())) {
                    return true;
                }
            }
        }

        return false;
    }

    public void removeAttachment(final AttachModel attach, final View view) {
        // The model leaves the list before the animation starts, so size and canAttach already
        // reflect the removal.
        mList.remove(attach);

        Animation fly_away = AnimationUtils.loadAnimation(this.getContext(), R.anim.fly_away);
        fly_away.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting moves the view removal out of the animation callback to a later turn of
                // the message loop.
                mContent.post(new Runnable() {
                    @Override
                    public void run() {
                        mContent.removeView(view);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(fly_away);

        if (mOnCountChangeListener != null) {
            mOnCountChangeListener.onCountChange(mList.size());
        }
    }

    public List<AttachModel> getAttachments(){
        return mList;
    }

    public ArrayList<? extends Parcelable> getParcelableAttachments(){
        // Hands back the same list rather than a copy.
        return (ArrayList<? extends Parcelable>) mList;
    }

    @SuppressWarnings("unchecked")
    public void setParcelableAttachments (ArrayList<? extends Parcelable> list){
        // Only loaded models are added again, each through addAttachment, so the maximum and the
        // duplicate check still apply; the rest are dropped.
        for (Parcelable p : list) {
            AttachModel model = (AttachModel) p;
            if (model.isLoaded()) {
                addAttachment(model);
            }
        }
    }

    public void clear(){
        // Cancels each upload and clears each model before emptying the list and the row; the
        // count listener is not told.
        for (AttachModel attach : mList) {
            attach.cancelUpload();
            attach.clear();
        }

        mList.clear();
        mContent.removeAllViews();
    }

    public boolean isLoading() {
        if (mList == null || mList.isEmpty()) {
            return false;
        }

        for (AttachModel model : mList) {
            if (model.isLoading()) {
                return true;
            }
        }

        return false;
    }

    public int size(){
        return mList.size();
    }

    public void setMax(int max){
        // Lowering the maximum removes nothing already attached; it only blocks further adds.
        this.mMax = max;
    }

    public boolean canAttach() {
        return mList.size() < mMax;
    }

    @Override
    public void onUploaded(AttachModel attachment) {
        // The uploaded model is removed only when another entry in the list shares its file or
        // preview uri.
        if (isAttachmentExists(attachment)) {
            removeAttachment(attachment, attachment.getEditView());
        }

        // The count is reported on every upload, whether or not anything was removed.
        if (mOnCountChangeListener != null) {
            mOnCountChangeListener.onCountChange(mList.size());
        }
    }

    @Override
    public void onFailed(AttachModel attach, Exception e) {
    }

    @Override
    public void onProgress(AttachModel attachment, int progress, int total) {

    }

    public void setOnCountChangeListener(OnCountChangeListener l) {
        mOnCountChangeListener = l;
    }

    public interface OnCountChangeListener {
        void onCountChange(int count);
    }
}
