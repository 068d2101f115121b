/*
 * Shows a full-screen picture gallery built from the "urls" and "pos" intent extras, with a
 * download menu item for the current picture. onCreate adds a PictureGalleryFragment under a fixed
 * tag, and getFragment finds it again by that tag. A download goes through DownloadManager where
 * the SDK level allows it, and otherwise through Toolkit.downloadFile. Back closes the screen with
 * a fast fade-out.
 */
package com.mt.app.spaces.activities;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.mt.app.spaces.R;
import com.mt.app.spaces.activities.PictureViewer.fragments.PictureGalleryFragment;
import com.mt.app.spaces.classes.Toolkit;

public class PictureViewerActivity extends AppActivity {
    private static final String FRAGMENT_PICTURE = "picture";
    private FrameLayout contentView;
    private PictureGalleryFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before super.onCreate and setContentView, as window
        // features must be requested before content is added.
        requestWindowFeature(9);
        setNeedSideMenu(false);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < 9) {
            getWindow().setFormat(PixelFormat.RGBA_8888);
        }
        // An up arrow is shown only when another activity sits below this one in the task.
        if (!isTaskRoot()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        contentView = new FrameLayout(this);
        contentView.setId(R.id.fragment_wrapper);
        setContentView(contentView);
        // The fragment field is set only here, on first creation. After recreation getFragment
        // finds the restored fragment by tag.
        if (savedInstanceState == null) {
            fragment = new PictureGalleryFragment();
            Bundle b = new Bundle();
            b.putParcelableArrayList("urls", getIntent().getParcelableArrayListExtra("urls"));
            b.putInt("pos", getIntent().getIntExtra("pos", 0));
            fragment.setArguments(b);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_wrapper, fragment, FRAGMENT_PICTURE)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picture_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();

        if (i == R.id.download) {
            String url;
            // Any exception while reading the current picture's full link, such as a missing
            // fragment or picture, skips the download and falls back to default menu handling.
            try {
                url = getFragment().getCurrentPicture().getFullLink();
            } catch (Exception e) {
                return super.onOptionsItemSelected(item);
            }

            if (Build.VERSION.SDK_INT >= 9) {
                DownloadManager dm =
                        (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                // From SDK 11 the file is also offered to the media scanner and a notification is
                // kept after completion.
                if (Build.VERSION.SDK_INT >= 11) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                dm.enqueue(request);

            } else {
                Toolkit.downloadFile(PictureViewerActivity.this, url);
            }
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default exit animation is replaced by a fast fade-out of this screen.
        finish();
        overridePendingTransition(0, R.anim.fade_out_fast);
    }

    public void forceFinish() {
        super.finish();
    }

    public PictureGalleryFragment getFragment() {
        return (PictureGalleryFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_PICTURE);
    }
}
