/*
 * Queues the file at the given URI with the Android DownloadManager, saving it in the public
 * Downloads directory under the URI's last path segment. A toast tells the user whether queueing
 * worked.
 */
package com.mt.app.spaces.activities.Main.commands;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.base.Command;

@TargetApi(9)
public class DownloadCommand extends Command {
    AppCompatActivity activity;
    Uri fileUri;

    public DownloadCommand(AppCompatActivity activity, Uri fileUri) {
        this.activity = activity;
        this.fileUri = fileUri;
    }

    @Override
    public void execute() {
        final DownloadManager.Request request = new DownloadManager.Request(fileUri);
        // Media scanning and the completion notification are set only from Honeycomb on; on older
        // releases the request keeps the DownloadManager defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        try {
            // For example, a URI ending in /files/photo.jpg is saved as Downloads/photo.jpg. If
            // this setup or the enqueue call throws IllegalStateException or
            // IllegalArgumentException, the catch below adds the exception message to the error
            // toast.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileUri.getLastPathSegment());

            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);

            SpacesApp.getInstance().showToast(activity.getString(R.string.file_downloading), Toast.LENGTH_LONG);
        } catch (IllegalStateException | IllegalArgumentException e) {
            SpacesApp.getInstance().showToast(activity.getString(R.string.file_downloading_error) + e.getMessage(), Toast.LENGTH_LONG);
        }
    }
}
