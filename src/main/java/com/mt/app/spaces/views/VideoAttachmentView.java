/*
 * A layout that shows a video attachment as a cover image with a duration label, and opens a
 * player when tapped. setVideo or setExternalVideo picks the source and turns on clicks. The cover
 * loads through the app's attachment image loader the first time the view is laid out. This view
 * is also the loader's listener, so its loading flags stop repeated loads while a request is
 * running or after one has succeeded. An optional squared mode makes the measured height match the
 * width.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.VideoPlayerActivity;
import com.mt.app.spaces.activities.YoutubeVideoActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.interfaces.AttachmentViewInterface;
import com.mt.app.spaces.interfaces.BlockView;
import com.mt.app.spaces.models.files.ExternalVideoModel;
import com.mt.app.spaces.models.files.VideoModel;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class VideoAttachmentView extends RelativeLayout implements View.OnClickListener,
        BlockView, ImageLoadingListener, AttachmentViewInterface {

    private VideoModel mVideo;
    private ExternalVideoModel mExternalVideo;
    private ImageView mCover;
    private TextView mDuration;
    /**
     * Defaults to 16:9, about 1.78. Only the constructor that takes a ratio changes it.
     */
    private double mRatio = 16D / 9D;
    /**
     * Set only by the image loader callbacks. onLayout reads them to decide whether to start a
     * load.
     */
    private boolean mLoaded = false;
    private boolean mLoading = false;
    private boolean mSquared = false;

    public VideoAttachmentView(Context context) {
        super(context);
        init();
    }

    public VideoAttachmentView(Context context, double ratio) {
        super(context);
        mRatio = ratio;
        init();
    }

    public VideoAttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view. The cover and duration fields then stay null-safe only
     * if the layout contains both ids. Clicks stay off until a video is set.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.video_attachment, this, true);
        setClickable(false);
        mCover = (ImageView) findViewById(R.id.cover);
        mDuration = (TextView) findViewById(R.id.duration);
    }

    /**
     * The video must not be null, because its duration is read right away.
     */
    public void setVideo(VideoModel video) {
        mVideo = video;
        mDuration.setText(Toolkit.secondsToString(mVideo.getDuration()));
        setOnClickListener(this);
    }

    public void setExternalVideo(ExternalVideoModel video) {
        mExternalVideo = video;
        mDuration.setText(Toolkit.secondsToString(mExternalVideo.getDuration()));
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Falls back to the application context when there is no current activity, so a tap still
        // opens the player.
        final Context activity;
        if (SpacesApp.getInstance().getCurrentActivity() == null) {
            activity = SpacesApp.getInstance();
        } else {
            activity = SpacesApp.getInstance().getCurrentActivity();
        }
        Intent intent;
        // If both a video and an external video were set, the video wins.
        if (mVideo != null) {
            intent = new Intent(activity, VideoPlayerActivity.class);
            intent.putExtra("video", mVideo);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK. Here any context that is not an AppCompatActivity, including
            // the application fallback, gets that flag.
            if (!(activity instanceof AppCompatActivity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(intent);
        } else if (mExternalVideo != null) {
            intent = new Intent(activity, YoutubeVideoActivity.class);
            intent.putExtra("external_video", mExternalVideo);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!(activity instanceof AppCompatActivity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(intent);
        }
    }

    @Override
    public double getRatio() {
        return mRatio;
    }

    /**
     * A video loads its tiny preview, while an external video loads its full preview picture.
     * Either one is skipped when its URL is null or empty.
     */
    public void invalidateImage() {
        if (mVideo != null) {
            String preview = mVideo.getPreviewTinyPicture();
            if (!TextUtils.isEmpty(preview)) {
                SpacesApp.getInstance().getAttachmentsImageLoader()
                        .displayImage(preview, mCover, null, this, null);
            }
        } else if (mExternalVideo != null) {
            String preview = mExternalVideo.getPreviewPicture();
            if (!TextUtils.isEmpty(preview)) {
                SpacesApp.getInstance().getAttachmentsImageLoader()
                        .displayImage(preview, mCover, null, this, null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In squared mode the height is set to the width after the normal measure pass, so a
        // 300-pixel-wide view is measured 300 by 300.
        setMeasuredDimension(getMeasuredWidth(), mSquared ? getMeasuredWidth() : getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout can run many times. The flags let a load start only when none is running and none
        // has succeeded, and after a failed or cancelled load the next layout tries again.
        if (!mLoading && !mLoaded) {
            invalidateImage();
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        mLoading = true;
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Clearing both flags makes the next onLayout call invalidateImage again.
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
}
