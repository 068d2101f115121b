/*
 * An image view that loads a picture attachment through the app's shared attachments image loader
 * once it is laid out, and opens a full-screen viewer when tapped. The loader's listener callbacks
 * update two flags, and onLayout starts a load only when neither flag is set. Because failure or
 * cancellation clears both flags, the next layout pass retries the load. In squared mode the
 * view's height is forced to equal its measured width.
 */
package com.mt.app.spaces.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mt.app.spaces.Files.PictureModel;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.PictureViewerActivity;
import com.mt.app.spaces.interfaces.AttachmentViewInterface;
import com.mt.app.spaces.interfaces.BlockView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

@TargetApi(9)
public class PictureView extends AppCompatImageView implements View.OnClickListener, BlockView, ImageLoadingListener, AttachmentViewInterface {

    private PictureModel mPicture;

    /**
     * Written only by the loader callbacks below; onLayout reads them to avoid starting a second
     * load or reloading a finished one.
     */
    private boolean mLoaded = false;
    private boolean mLoading = false;
    /**
     * Sent to the viewer as the start index; it stays 0 unless setPositionInList is called.
     */
    private int mPositionInList = 0;
    private ArrayList<PictureModel> mList = new ArrayList<>();
    private boolean mSquared = false;
    private boolean isThumb = false;

    public PictureView(Context context) {
        super(context);
        init();
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only this constructor sets the picture and the click listener; the other constructors leave
     * mPicture null, so onLayout never starts a load for them.
     */
    public PictureView(Context context, PictureModel picture) {
        super(context);
        setAdjustViewBounds(true);
        setOnClickListener(this);
        mPicture = picture;
        init();
    }

    private void init() {
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onClick(View v) {
        // Without a list from setList, the viewer gets a one-item list holding this picture, and
        // the default position 0 points at it. The item is added to mList itself, so later clicks
        // reuse that list.
        if (mList.isEmpty()) {
            mList.add(mPicture);
        }
        Intent intent = new Intent(getContext(), PictureViewerActivity.class);
        intent.putParcelableArrayListExtra("urls", mList);
        intent.putExtra("pos", mPositionInList);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Context ctx = getContext();
        // Starting from a non-activity context requires a new task
        if (!(ctx instanceof AppCompatActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    public void invalidateImage() {
        String attachmentUrl;
        if(IsThumb()) {
             attachmentUrl = mPicture.getThumbLink();
        } else {
            // Full-size views rewrite the size segment of the link, e.g. "x.128.128.jpg" becomes
            // "x.500.500.jpg"; thumbnail links are used unchanged.
            attachmentUrl = mPicture.getLink();
            if(!TextUtils.isEmpty(attachmentUrl)) {
                attachmentUrl = attachmentUrl.replace(".128.128.", ".500.500.");
            }

        }
        // With an empty URL nothing is requested and both flags stay false, so every later layout
        // pass calls this again.
        if(!TextUtils.isEmpty(attachmentUrl)) {
            SpacesApp.getInstance().getAttachmentsImageLoader().displayImage(attachmentUrl, this, null, this, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from the normal measure pass; e.g. a 300-wide view measured 200 tall becomes
        // 300x300 when squared.
        setMeasuredDimension(getMeasuredWidth(),
                mSquared ? getMeasuredWidth() : getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Loading from layout rather than the constructor means the request is made once the view
        // has its size.
        if (!mLoading && !mLoaded && mPicture != null) {
            invalidateImage();
        }
    }

    public void setList(ArrayList<PictureModel> list) {
        // The list is kept by reference, so onClick's fallback add would also change the caller's
        // list if it is empty.
        mList = list;
    }

    public void setPositionInList(int mPositionInList) {
        this.mPositionInList = mPositionInList;
    }


    @Override
    public double getRatio() {
        return mPicture.getRatio();
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        mLoading = true;
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Clearing both flags lets the next onLayout retry the load.
        mLoading = false;
        mLoaded = false;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        mLoading = false;
        mLoaded = true;
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        mLoading = false;
        mLoaded = false;
    }

    public boolean isSquared() {
        return mSquared;
    }

    public void setSquared(boolean squared) {
        mSquared = squared;
    }

    public boolean IsThumb() {
        return isThumb;
    }

    public void setIsThumb(boolean isThumb) {
        this.isThumb = isThumb;
    }
}
