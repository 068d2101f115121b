/*
 * Shows a video attachment as a cover image with a duration label and opens a player when tapped.
 * A caller binds either a local VideoModel through setVideo or an external one through
 * setExternalVideo. Layout passes then start loading the cover through the app's attachments image
 * loader, and this view's loader callbacks set the mLoading and mLoaded flags that decide whether
 * a later pass tries again. Tapping starts VideoPlayerActivity for a local video or
 * YoutubeVideoActivity for an external one, and the local model wins when both are set.
 */
package com.mt.app.spaces.widgets;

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

import com.mt.app.spaces.Files.ExternalVideoModel;
import com.mt.app.spaces.Files.VideoModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.VideoPlayerActivity;
import com.mt.app.spaces.activities.YoutubeVideoActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.interfaces.AttachmentViewInterface;
import com.mt.app.spaces.interfaces.BlockView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class VideoAttachmentView extends RelativeLayout implements View.OnClickListener, BlockView, ImageLoadingListener, AttachmentViewInterface {

    private ImageView mCover;
    private TextView mDuration;
    private VideoModel mVideo;
    private ExternalVideoModel mExternalVideo;
    /**
     * Defaults to VideoModel.DEFAULT_RATIO unless the two-argument constructor supplies one;
     * getRatio returns it unchanged.
     */
    private double mRatio = VideoModel.DEFAULT_RATIO;
    /**
     * Both false means no load is running or has succeeded, so the next layout pass will request
     * the cover.
     */
    private boolean mLoaded = false, mLoading = false;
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

    public VideoAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.video_attachment, this, true);
        // Starts unclickable so taps pass through until a model is bound; setOnClickListener in
        // the setters makes it clickable again.
        setClickable(false);
        mCover = (ImageView) findViewById(R.id.cover);
        mDuration = (TextView) findViewById(R.id.duration);
    }

    public void setVideo(final VideoModel video) {
        mVideo = video;
        // The model must be non-null, since its duration is read straight away.
        mDuration.setText(Toolkit.secondsToString(mVideo.getDuration()));
        setOnClickListener(this);
    }

    public void setExternalVideo(final ExternalVideoModel externalVideo) {
        mExternalVideo = externalVideo;
        mDuration.setText(Toolkit.secondsToString(mExternalVideo.getDuration()));
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Prefers the current activity and falls back to the application context when none is
        // known.
        Context context = SpacesApp.getInstance().getCurrentActivity() == null ? SpacesApp.getInstance() : SpacesApp.getInstance().getCurrentActivity();
        if (mVideo != null) {
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("video", mVideo);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A non-activity context such as the application needs NEW_TASK to start an activity;
            // this check adds it for anything that is not an AppCompatActivity.
            if (!(context instanceof AppCompatActivity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else if (mExternalVideo != null) {
            Intent intent = new Intent(context, YoutubeVideoActivity.class);
            intent.putExtra("external_video", mExternalVideo);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!(context instanceof AppCompatActivity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public double getRatio() {
        return mRatio;
    }

    /**
     * An empty or null preview URL starts no load, so the flags stay false and each later layout
     * pass checks again.
     */
    public void invalidateImage() {
        if (mVideo != null) {
            String url = mVideo.getPreviewTinyPicture();
            if (!TextUtils.isEmpty(url)) {
                // Passing this as the listener routes the loader's callbacks to the flag-setting
                // methods below.
                SpacesApp.getInstance().getAttachmentsImageLoader().displayImage(url, mCover, null, this, null);
            }
        } else if (mExternalVideo != null) {
            String url = mExternalVideo.getPreviewPicture();
            if (!TextUtils.isEmpty(url)) {
                SpacesApp.getInstance().getAttachmentsImageLoader().displayImage(url, mCover, null, this, null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When squared, the height is replaced by the measured width; otherwise the normal
        // measurement stands.
        setMeasuredDimension(getMeasuredWidth(), mSquared ? getMeasuredWidth() : getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The flags keep repeated layout passes from restarting a load that is running or already
        // done.
        if (!mLoading && !mLoaded) {
            invalidateImage();
        }
    }

    @Override
    public void onLoadingStarted(String s, View view) {
        mLoading = true;
    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {
        // Failure clears both flags, so the next layout pass retries the cover.
        mLoading = false;
        mLoaded = false;
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        mLoading = false;
        mLoaded = true;
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
        // Cancellation also clears both flags, allowing a retry on the next layout pass.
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
