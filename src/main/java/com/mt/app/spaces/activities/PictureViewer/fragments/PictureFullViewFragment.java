/*
 * Shows one picture full screen. A preview taken from the thumbnail link appears at once behind a
 * circular progress bar while the full image loads. GIF links are checked and requested on a
 * background looper, cached in a file named by the link's hash, and played with a GifDrawable.
 * Other links go through the image loader, whose listener callbacks this class implements, into a
 * zoomable PhotoView. onDestroyView cancels pending work and recycles the GIF, and start and stop
 * let the gallery pager play only the visible page's GIF.
 */
package com.mt.app.spaces.activities.PictureViewer.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Files.PictureModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.CircularProgressDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;

public final class PictureFullViewFragment extends Fragment implements ImageLoadingListener, ImageLoadingProgressListener {
    private static final String LOG_TAG = "PictureFullView";
    /**
     * Picture to show; onCreate takes it from the "picture" argument unless setPicture has already
     * set it.
     */
    private PictureModel mPicture;

    /**
     * Opaque tag kept for callers through setSubTag and getSubTag; this class never reads it.
     */
    private Object mSubTag;
    /**
     * Set at the start of loadImages; cleared on display, on load failure and on image loader
     * cancel.
     */
    private boolean mLoading = false;
    private boolean mLoaded = false;
    /**
     * Runs GIF cache checks and request setup on the shared background thread's looper;
     * onDestroyView drops its queued work.
     */
    private Handler mHandler = new Handler(SpacesApp.mBackgroundThread.getLooper());
    private RelativeLayout mView;
    private ProgressBar mProgress;
    private ImageView mPreview;
    private PhotoView mImage;
    private GifImageView mGifImage;
    private GifDrawable mGifDrawable;
    /**
     * Handle of the GIF HTTP request, kept so onDestroyView can cancel it.
     */
    private RequestHandle mRequestHandler;

    /**
     * Stores the picture in the arguments under "picture", so a fragment the fragment manager
     * recreates gets the same picture back in onCreate.
     */
    public static PictureFullViewFragment create(PictureModel model) {
        PictureFullViewFragment fragment = new PictureFullViewFragment();
        Bundle args = new Bundle();
        args.putParcelable("picture", model);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // A picture already given through setPicture takes priority over the argument.
        if(mPicture == null)
            mPicture = args.getParcelable("picture");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new RelativeLayout(getActivity());
        // Determinate 256x256 bar centred in the layout, drawn by CircularProgressDrawable and
        // running from 0 to 100 percent.
        mProgress = new ProgressBar(getActivity(), null, R.style.determinateProgressBar);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(256, 256);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgress.setLayoutParams(params);
        mProgress.setIndeterminate(false);
        mProgress.setProgressDrawable(new CircularProgressDrawable());
        mProgress.setMax(100);
        mProgress.setProgress(0);

        mPreview = new ImageView(getActivity());
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mPreview.setLayoutParams(params);
        // The preview is added first, so the progress bar draws on top of it.
        mView.addView(mPreview);
        mView.addView(mProgress);

        // A new view starts without a PhotoView and with mLoaded cleared, so the preview and the
        // full image are requested again for this view.
        mImage = null;
        mLoaded = false;
        if(mPicture != null)
            loadImages();

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * If the view exists the new picture loads at once; otherwise onCreateView loads it later.
     */
    public void setPicture(PictureModel model) {
        mPicture = model;
        mLoaded = false;
        if(mView != null)
            loadImages();
    }

    private void loadImages() {
        mLoading = true;

        // mLoaded is cleared by setPicture and view recreation, so the preview is requested once
        // per picture and view.
        if(!mLoaded) {
            String thumbUrl = mPicture.getLink();
            if(!TextUtils.isEmpty(thumbUrl))
                SpacesApp.getInstance().getImageLoader().displayImage(thumbUrl.replace(".128.128.", ".500.500."), mPreview);
            mLoaded = true;
        }

        // fullLink must be non-null, since matches is called on it before any empty check. Links
        // ending in ".gif" (case sensitive, so not ".GIF" or ".gif?x=1") take the file path. Other
        // non-empty links go to the image loader with this fragment as both loading and progress
        // listener.
        final String fullLink = mPicture.getFullLink();
        if(fullLink.matches(".*?\\.gif$")) {
            try {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The name is the link's hashCode plus ".gif", so one link always maps to
                        // the same file in the cache directory.
                        final File f = new File(SpacesApp.getInstance().getCacheDir().getPath(), fullLink.hashCode() + ".gif");
                        // Any existing non-empty file counts as cached and is displayed without a
                        // network request.
                        final boolean gifCached = f.exists() && f.length() > 0;

                        if(!gifCached)
                            try {
                                // Creates the empty target file for the download to write into; an
                                // IOException here is only printed.
                                f.createNewFile();
                            } catch(IOException ex ) {
                                ex.printStackTrace();
                            }

                        if(!gifCached) {
                            ApiQuery query = ApiQuery.get(fullLink);
                            query.setResponseHandler(new FileAsyncHttpResponseHandler(f) {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                    PictureFullViewFragment.this.mLoading = false;
                                    // Removing the partial file keeps the next attempt from
                                    // treating it as a cached GIF, since the cache check only
                                    // looks for a non-empty file.
                                    f.delete();
                                }
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, final File file) {
                                    // The view update is posted through SpacesApp's handler rather
                                    // than done inside the HTTP callback.
                                    SpacesApp.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            displayGif(file);
                                        }
                                    });
                                }

                                public void onProgress(final long bytesWritten, final long totalSize) {
                                    SpacesApp.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Rounds up to a whole percent, e.g. 1 of 3 bytes
                                            // gives ceil(33.3) = 34; setProgress runs only when
                                            // the value changes.
                                            int progress = (int) Math.ceil(bytesWritten * 100f / totalSize);
                                            if(mProgress.getProgress() != progress)
                                                mProgress.setProgress(progress);
                                        }
                                    });
                                }
                                @Override
                                public void onCancel() {
                                    // A cancelled download leaves no file behind, so the GIF is
                                    // fetched again next time.
                                    f.delete();
                                }
                            });
                            query.execute();
                            // Stored so onDestroyView can cancel this request.
                            mRequestHandler = query.getHandle();
                        } else
                            SpacesApp.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    displayGif(f);
                                }
                            });
                    }
                });
            } catch(Exception ex) {}
        } else if(!TextUtils.isEmpty(fullLink))
            SpacesApp.getInstance().getImageLoader().loadImage(fullLink, null, null, this, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        Log.e(LOG_TAG, "onLoadingStarted");
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // The progress bar is hidden and a toast is shown, while the preview stays visible as a
        // fallback.
        mProgress.setVisibility(View.GONE);
        SpacesApp.getInstance().showToast(SpacesApp.getInstance().getString(R.string.downloading_failed), Toast.LENGTH_SHORT);
        mLoading = false;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Ignores a bitmap that arrives after the fragment has left its activity, because building
        // the drawable needs the activity's resources.
        if(getActivity() == null || isDetached())
            return;
        display(new BitmapDrawable(getActivity().getResources(), loadedImage));
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        mLoading = false;
    }

    @Override
    public void onProgressUpdate(String imageUri, View view, int current, int total) {
        // A total of zero or less means the size is unknown, so progress stays as it is and no
        // division by zero happens.
        if (total > 0) {
            int progress = (int) Math.ceil(current * 100f / total);
            if(mProgress.getProgress() != progress)
                mProgress.setProgress(progress);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending display, the GIF request and queued background work. The GIF
        // drawable is recycled to free its memory.
        if(mImage != null)
            SpacesApp.getInstance().getImageLoader().cancelDisplayTask(mImage);
        if(mRequestHandler != null)
            mRequestHandler.cancel(true);
        mHandler.removeCallbacksAndMessages(null);
        if(mGifDrawable != null) {
            mGifDrawable.recycle();
            mGifDrawable = null;
        }
    }

    public boolean isZoomed() {
        // Returns false when there is no PhotoView yet (before loading, or for GIFs); otherwise
        // compares the current scale with exactly 1.
        return mImage == null ? false : mImage.getScale() == 1;
    }

    public Object getSubTag() {
        return mSubTag;
    }

    public void setSubTag(Object subTag) {
        mSubTag = subTag;
    }

    /**
     * An AnimationDrawable gets a plain ImageView added on each call; any other drawable reuses a
     * single PhotoView, created on first use, so it can be zoomed. Both paths then hide the
     * progress bar and the preview.
     */
    private void display(Drawable loadedImage) {
        // Drops a result that arrives after the view or the activity is gone.
        if(mView == null || getActivity() == null)
            return;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if(loadedImage instanceof AnimationDrawable) {
            ImageView animation = new ImageView(getActivity());
            animation.setImageDrawable(loadedImage);
            mView.addView(animation, params);
        } else {
            if(mImage == null) {
                mImage = new PhotoView(getActivity());
                mView.addView(mImage, params);
            }
            mImage.setImageDrawable(loadedImage);
        }
        mProgress.setVisibility(View.GONE);
        mPreview.setVisibility(View.GONE);
        mLoading = false;
    }

    private void displayGif(File file) {
        if(mView == null || getActivity() == null)
            return;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 0xffffffff);
        // Removes and recycles any earlier GIF, so repeated calls keep only one GIF view and one
        // drawable.
        if(mGifImage != null)
            mView.removeView(mGifImage);
        if(mGifDrawable != null) {
            mGifDrawable.recycle();
            mGifDrawable = null;
        }
        mGifImage = new GifImageView(getActivity());
        try {
            // If GifDrawable throws IOException for the file, the file is deleted so it is not
            // reused as cache, and the failure is shown the same way as a load error.
            mGifDrawable = new GifDrawable(file);
            mGifImage.setImageDrawable(mGifDrawable);
        } catch(IOException ex) {
            file.delete();
            mProgress.setVisibility(View.GONE);
            SpacesApp.getInstance().showToast(SpacesApp.getInstance().getString(R.string.downloading_failed), Toast.LENGTH_SHORT);
            mLoading = false;
            return;
        }
        mView.addView(mGifImage, params);

        mProgress.setVisibility(View.GONE);
        mPreview.setVisibility(View.GONE);
        mLoading = false;
    }

    /**
     * start and stop do nothing until a GIF has been displayed.
     */
    public void start() {
        if(mGifDrawable != null)
            mGifDrawable.start();
    }

    public void stop() {
        if(mGifDrawable != null)
            mGifDrawable.stop();
    }
}
