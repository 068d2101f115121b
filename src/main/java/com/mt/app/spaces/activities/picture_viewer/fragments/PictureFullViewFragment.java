/*
 * Shows one picture full-screen as a pager page. It first shows a larger preview through the
 * shared image loader, then loads the full image. A non-GIF full image goes through the image
 * loader with this fragment as listener: progress fills the bar, and on completion the bitmap
 * replaces the preview in a zoomable PhotoView. A GIF is cached as a file on a background handler,
 * downloaded by an ApiQuery whose FileCallback writes the body to disk, and then shown as a
 * GifDrawable. The static currentFileId and currentProgressBar are set in onResume, so GIF
 * download progress is drawn only on the bar of the page whose picture matches.
 */
package com.mt.app.spaces.activities.picture_viewer.fragments;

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

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.models.files.PictureModel;
import com.mt.app.spaces.views.drawables.CircularProgressDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public final class PictureFullViewFragment extends Fragment implements ImageLoadingListener, ImageLoadingProgressListener, View.OnClickListener {
    
    private static final String LOG_TAG = "PictureFullView";
    private static final String REQUEST_TAG = "PICTURE_VIEW_TAG";
    /**
     * The identity hash suffix gives each instance its own tag, so the cancel in onDestroyView
     * targets this page's downloads rather than those of neighbouring pages.
     */
    private final String mRequestTag = REQUEST_TAG + System.identityHashCode(this);
    private RelativeLayout mView;
    private ImageView mPreview;
    private PhotoView mImage;
    private GifImageView mGifImage;
    private PictureModel mPicture;
    /**
     * mLoading is raised in loadImages and lowered on completion, failure or cancel. mLoaded makes
     * sure the preview is requested only once per instance, even when setPicture reloads.
     */
    private boolean mLoading = false, mLoaded = false;
    private ProgressBar mProgress;
    /**
     * Both static fields are shared by every instance and overwritten in onResume, so the last
     * resumed page wins. The weak reference keeps a destroyed view's bar from being held.
     */
    private static WeakReference<ProgressBar> currentProgressBar = new WeakReference<>(null);
    private static int currentFileId = -1;
    private GifDrawable mGifDrawable;

    /**
     * Runs on SpacesApp's background thread looper; the GIF cache check and the request start
     * happen there, and onDestroyView drops anything still queued.
     */
    private Handler mHandler = new Handler(SpacesApp.mBackgroundThread.getLooper());

    private Object mSubTag;

    /**
     * The picture travels in the arguments under "picture", so a fragment recreated by the system
     * can read it again in onCreate.
     */
    public static PictureFullViewFragment create(PictureModel picture) {
        PictureFullViewFragment fragment = new PictureFullViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("picture", picture);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // The argument is used only if setPicture has not already supplied a picture.
        if (null == mPicture) {
            mPicture = bundle.getParcelable("picture");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new RelativeLayout(getActivity());

        // A 256×256 px centred circular bar, determinate over 0..100, which the progress callbacks
        // fill as a percentage.
        mProgress = new ProgressBar(getActivity(), null, R.style.determinateProgressBar);
        RelativeLayout.LayoutParams layoutParams;
        layoutParams = new RelativeLayout.LayoutParams(256, 256);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgress.setLayoutParams(layoutParams);
        mProgress.setIndeterminate(false);
        mProgress.setProgressDrawable(new CircularProgressDrawable());
        mProgress.setMax(100);
        mProgress.setProgress(0);

        mPreview = new ImageView(getActivity());
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mPreview.setLayoutParams(layoutParams);

        mView.addView(mPreview);
        mView.addView(mProgress);

        // Clearing mImage makes display build a fresh PhotoView inside this new root view. A
        // preview tap toggles the action bar.
        this.mImage = null;
        this.mPreview.setOnClickListener(this);

        // Without a picture nothing loads yet; a later setPicture starts the load once the view
        // exists.
        if (null != mPicture) {
            loadImages();
        }

        return mView;
    }

    @Override
    public void onClick(View v) {
        // Toggles the action bar's visibility; the cast requires the host activity to be an
        // AppActivity.
        if (null != ((AppActivity) getActivity()).getSupportActionBar()) {
            if (((AppActivity) getActivity()).getSupportActionBar().isShowing()) {
                ((AppActivity) getActivity()).getSupportActionBar().hide();
            } else {
                ((AppActivity) getActivity()).getSupportActionBar().show();
            }
        }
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

        // Claims the shared progress slot for this picture, so GIF progress posted for other
        // pictures is ignored.
        currentFileId = mPicture.getOuterId();
        currentProgressBar = new WeakReference<>(mProgress);
    }

    /**
     * Replaces the picture and reloads at once if the view exists; otherwise onCreateView loads
     * it.
     */
    public void setPicture(PictureModel picture) {
        mPicture = picture;

        if (null != mView) {
            loadImages();
        }
    }

    private ProgressBar getProgressBar() {
        return mProgress;
    }

    private void loadImages() {
        mLoading = true;

        if (!mLoaded) {
            String link;
            if (!TextUtils.isEmpty((link = this.mPicture.getLink()))) {
                // Asks for a larger variant of the thumbnail: "x.128.128.jpg" becomes
                // "x.500.500.jpg". A link without that segment is loaded unchanged.
                SpacesApp.getInstance().getImageLoader().displayImage(link.replace(".128.128.", ".500.500."), mPreview);
            }
            mLoaded = true;
        }

        final String fullLink = this.mPicture.getFullLink();

        // Only links ending exactly in lowercase ".gif" take the file-cache path; "a.GIF" goes
        // through the image loader.
        if (fullLink.matches(".*?\\.gif$")) {
            try {
                // GIFs are cached in the cache dir and shown via GifDrawable
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The name comes from the URL's hash, so the same link maps to the same
                        // cache file across instances. A negative hash gives a name such as
                        // "-12345.gif".
                        final File tmp = new File(getActivity().getCacheDir().getPath(), fullLink.hashCode() + ".gif");

                        // exists is captured before createNewFile, so a file created just now
                        // still counts as missing and triggers the download. A file left by an
                        // earlier download is shown without a network call.
                        boolean exists = tmp.exists();

                        if (!exists) {
                            try {
                                tmp.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!exists) {
                            ApiQuery DocumentRequest = ApiQuery.get(fullLink);

                            DocumentRequest.setResponseCallback(new FileCallback(tmp));

                            DocumentRequest.onProgress(new ApiQuery.ApiProgressHandler() {
                                @Override
                                public void handle(final long bytesWritten, final long totalSize) {
                                    SpacesApp.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // For example, 150 of 1000 bytes gives 15, and 1 of 3
                                            // gives ceil(33.3) = 34. The bar is touched only if it
                                            // still exists and belongs to this picture.
                                            int progress = (int) Math.ceil(bytesWritten * 100F / totalSize);

                                            if (null != currentProgressBar.get()) {
                                                if (currentFileId == mPicture.getOuterId()) {
                                                    if (currentProgressBar.get().getProgress() != progress) {
                                                        currentProgressBar.get().setProgress(progress);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            });

                            // The tag lets onDestroyView cancel this download.
                            DocumentRequest.setTag(mRequestTag);
                            DocumentRequest.execute();
                        } else {
                            SpacesApp.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    displayGif(tmp);
                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
            }
        } else {
            if (!TextUtils.isEmpty(fullLink)) {
                // Nothing is bound as the target; the bitmap arrives through onLoadingComplete and
                // progress through onProgressUpdate.
                SpacesApp.getInstance().getImageLoader().loadImage(fullLink, null, null, this, this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        Log.e(LOG_TAG, "onLoadingStarted");
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // displayGif also calls this, with null arguments, when a cached file cannot be decoded.
        this.mProgress.setVisibility(View.GONE);

        SpacesApp.getInstance().showToast(SpacesApp.getInstance().getString(R.string.downloading_failed), Toast.LENGTH_SHORT);
        this.mLoading = false;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The load may finish after the fragment has left its activity, and then no resources are
        // available to wrap the bitmap.
        if (null == getActivity() || isDetached()) return;

        display(new BitmapDrawable(getActivity().getResources(), loadedImage));
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        this.mLoading = false;
    }

    @Override
    public void onProgressUpdate(String imageUri, View view, int current, int total) {
        // A non-positive total means the size is unknown; skipping it avoids dividing by zero.
        if (total > 0) {
            int progress = (int) Math.ceil(current * 100F / total);

            if (this.mProgress.getProgress() != progress) {
                this.mProgress.setProgress(progress);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (null != this.mImage) {
            SpacesApp.getInstance().getImageLoader().cancelDisplayTask(this.mImage);
        }

        // mRequestTag is unique to this instance of the fragment. Clearing mHandler drops GIF
        // work that has not started yet.
        ApiQuery.cancelRequestsByTAG(mRequestTag, true);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns false while no full-size PhotoView has been created, for example during loading or
     * for GIFs.
     */
    public boolean isZoomed() {
        if (null == this.mImage) return false;
        return (this.mImage.getScale() == 1F);
    }

    public Object getSubTag() {
        return mSubTag;
    }

    public void setSubTag(Object subTag) {
        mSubTag = subTag;
    }

    /**
     * An AnimationDrawable gets a new plain ImageView on every call. Any other drawable reuses a
     * single PhotoView per view, so repeated loads replace its image rather than stacking views.
     * Either way the spinner and preview are then hidden.
     */
    private void display(Drawable drawable) {
        if (null == this.mView || null == getActivity()) {
            return;
        }

        RelativeLayout.LayoutParams params;

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if (drawable instanceof AnimationDrawable) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageDrawable(drawable);
            imageView.setOnClickListener(this);

            this.mView.addView(imageView, params);

        } else {
            if (this.mImage == null) {
                this.mImage = new PhotoView(getActivity());
                this.mImage.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float xOffset, float yOffset) {
                        PictureFullViewFragment.this.onClick(view);
                    }
                });

                this.mView.addView(this.mImage, params);
            }
            this.mImage.setImageDrawable(drawable);
        }

        this.mProgress.setVisibility(View.GONE);
        this.mPreview.setVisibility(View.GONE);
        this.mLoading = false;
    }

    private void displayGif(File tmp) {
        if (null == this.mView || null == getActivity()) {
            return;
        }

        RelativeLayout.LayoutParams params;

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // A new GifImageView is added on each call, on top of any earlier one.
        mGifImage = new GifImageView(getActivity());
        // If the file cannot be decoded, it is deleted and the load is reported as failed.
        try {
            mGifDrawable = new GifDrawable(tmp);
            mGifImage.setImageDrawable(mGifDrawable);
        } catch (IOException e) {
            tmp.delete();
            onLoadingFailed(null, null, null);
            return;
        }
        mGifImage.setOnClickListener(this);

        this.mView.addView(mGifImage, params);
        this.mProgress.setVisibility(View.GONE);
        this.mPreview.setVisibility(View.GONE);
        this.mLoading = false;
    }

    /**
     * start and stop are called by the gallery on page change, so only the visible page animates.
     * They do nothing until a GIF has been decoded.
     */
    public void start() {
        if (null != mGifDrawable) {
            mGifDrawable.start();
        }
    }

    public void stop() {
        if (null != mGifDrawable) {
            mGifDrawable.stop();
        }
    }

    /**
     * Receives the OkHttp response for the GIF download, writes the body into the cache file, and
     * then posts displayGif.
     */
    class FileCallback implements Callback {
        File tmp;

        FileCallback(File tmp) {
            this.tmp = tmp;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            PictureFullViewFragment.this.mLoading = false;
            // Deleting the partial or empty file makes the next loadImages download again instead
            // of showing a broken cache entry.
            tmp.delete();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            BufferedSource source = null;
            try {
                // The source is taken before the status check so that the finally block closes the
                // body even for a non-success code.
                source = response.body().source();
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                BufferedSink sink = Okio.buffer(Okio.sink(tmp));
                try {
                    sink.writeAll(source);
                } finally {
                    sink.close();
                }
            } catch (IOException e) {
                onFailure(call, e);
                // The file is cleaned up first, and then the error goes back to the caller.
                throw e;
            } finally {
                if (null != source) {
                    source.close();
                }
            }

            // Runs only after the file has been fully written and closed.
            SpacesApp.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    displayGif(tmp);
                }
            });
        }
    }
}
