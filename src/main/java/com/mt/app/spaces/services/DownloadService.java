/*
 * Runs file downloads asked for by start intents and reports on them as system notifications and
 * through an optional ResultReceiver. onStartCommand routes each intent by its "action" extra to
 * download or interrupt. Each running download is keyed by the hash of its URL in a static map of
 * request handles. That map is how duplicates are refused, how interrupt finds the request to
 * cancel, and how the progress callback knows the download is still live. The same hash is the
 * notification id under the "download" tag, so the queued, progress, success and failure states
 * replace one another in one notification.
 */
package com.mt.app.spaces.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Notification.NotificationBuilderCreator;
import com.mt.app.spaces.Notification.UnitedNotificationBuilder;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.Toolkit;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;

public class DownloadService extends Service {

    /**
     * Values of the "action" extra read in onStartCommand. Any other value, including the default
     * -1 when the extra is missing, does nothing.
     */
    public static final int ACTION_DOWNLOAD = 0;
    public static final int ACTION_INTERUPT = 1;

    /**
     * Result codes sent to the receiver. Every bundle holds the file name under "data", and
     * CODE_PROGRESS also carries the whole percent under "progress".
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_PROGRESS = 1;
    public static final int CODE_FAIL = 2;
    public static final int CODE_INTERUPTED = 3;
    public static final int CODE_DUPLICATE = 4;

    /**
     * Static, so it is shared by every service instance. Each read and write synchronizes on the
     * map itself.
     */
    private static SparseArray<RequestHandle> mRequestHandleList = new SparseArray<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");

        int action = intent.getIntExtra("action", -1);
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        switch (action) {
            case ACTION_DOWNLOAD:
                download(url, receiver);
                break;
            case ACTION_INTERUPT:
                interrupt(url, receiver);
                break;
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver this intent.
        return START_NOT_STICKY;
    }

    private void download(String url, final ResultReceiver receiver) {
        // The file name is the last path segment of the URL; for example ".../files/photo.jpg"
        // gives "photo.jpg". It names the output file and is echoed in every bundle.
        final String filename = new File(url).getName();
        final int hashCode = url.hashCode();
        // A URL already in the map is refused with CODE_DUPLICATE, so a second request for the
        // same file is never started.
        synchronized (mRequestHandleList) {
            if (mRequestHandleList.get(hashCode) != null) {
                if(receiver != null) {
                    Bundle responseBundle = new Bundle();
                    responseBundle.putString("data", filename);
                    receiver.send(CODE_DUPLICATE, responseBundle);
                }
                return;
            }
        }
        try {
            // Creating the file may throw IOException. In that case the catch below only logs, no
            // handle is stored and the receiver gets no code.
            File outputFile = Toolkit.createDownloadFile(filename);

            final UnitedNotificationBuilder notificationBuilder = NotificationBuilderCreator.download(
                    outputFile.getName());

            ApiQuery apiQuery = ApiQuery.get(url);
            apiQuery.setResponseHandler(new FileAsyncHttpResponseHandler(outputFile) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, File response) {
                    // Removing the handle first lets the same URL be downloaded again.
                    synchronized (mRequestHandleList) {
                        mRequestHandleList.remove(hashCode);
                    }

                    // Tapping the finished notification opens the file in a viewer chosen by its
                    // MIME type.
                    Uri uri = Uri.fromFile(response);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, Toolkit.getMimeType(uri));
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(SpacesApp.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentText(SpacesApp.getInstance().getResources().getString(R.string.downloading_success))
                            .setContentIntent(resultPendingIntent);
                    NotificationManager mNotifyMgr = (NotificationManager) SpacesApp.getInstance()
                            .getSystemService(NOTIFICATION_SERVICE);
                    mNotifyMgr.notify("download", hashCode, notificationBuilder.build());

                    if(receiver != null) {
                        Bundle responseBundle = new Bundle();
                        responseBundle.putString("data", filename);
                        receiver.send(CODE_SUCCESS, responseBundle);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
                    // Cleared on failure too, so a later request for this URL is not refused as a
                    // duplicate.
                    synchronized (mRequestHandleList) {
                        mRequestHandleList.remove(hashCode);
                    }

                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity( SpacesApp.getInstance(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                    // A full 1-of-1 bar ends the progress display. Auto-cancel dismisses the
                    // notification when it is tapped, and the empty intent gives the tap nowhere
                    // else to go.
                    notificationBuilder.setContentText(SpacesApp.getInstance().getResources().getString(R.string.error))
                            .setProgress(1, 1, false)
                            .setAutoCancel(true)
                            .setContentIntent(resultPendingIntent);
                    NotificationManager mNotifyMgr = (NotificationManager) SpacesApp.getInstance().
                            getSystemService(NOTIFICATION_SERVICE);
                    mNotifyMgr.notify("download", hashCode, notificationBuilder.build());
                    // Deletes the partly written output file.
                    errorResponse.delete();

                    if (receiver != null) {
                        Bundle responseBundle = new Bundle();
                        responseBundle.putString("data", filename);
                        receiver.send(CODE_FAIL, responseBundle);
                    }
                }

                public void onProgress(long bytesWritten, long totalSize) {
                    // After interrupt removes the handle and cancels the notification, late
                    // progress callbacks stop here so they do not post it again. Callbacks that
                    // arrive before the handle is stored are skipped the same way.
                    synchronized (mRequestHandleList) {
                        if(mRequestHandleList.get(hashCode) == null) return;
                    }

                    // Whole percent, truncated. For example, 512 of 2048 bytes gives 25. A response
                    // without a length (total -1) gives 0 and keeps the bar indeterminate.
                    int progress = totalSize > 0 ? (int) (bytesWritten * 100 / totalSize) : 0;
                    // Max and current are the byte counts themselves. The bar is indeterminate
                    // when the total is unknown.
                    notificationBuilder.setProgress((int) totalSize, (int) bytesWritten, totalSize <= 0)
                            .setContentText(SpacesApp.getInstance().getResources().getString(R.string.downloading) +
                                    ": " + Integer.toString(progress) + "%");
                    NotificationManager mNotifyMgr = (NotificationManager) SpacesApp.getInstance().
                            getSystemService(NOTIFICATION_SERVICE);
                    mNotifyMgr.notify("download", hashCode, notificationBuilder.build());

                    if (receiver != null) {
                        Bundle responseBundle = new Bundle();
                        responseBundle.putString("data", filename);
                        responseBundle.putInt("progress", progress);
                        receiver.send(CODE_PROGRESS, responseBundle);
                    }
                }
            });
            // The handle is read from the query only after execute, and only then is it stored in
            // the map.
            apiQuery.execute();
            RequestHandle requestHandle = apiQuery.getHandle();
            synchronized (mRequestHandleList) {
                mRequestHandleList.put(hashCode, requestHandle);
            }
            // Posts the notification at once as an indeterminate bar, which the first progress
            // callback replaces.
            notificationBuilder.setProgress(0, 0, true);
            NotificationManager mNotifyMgr = (NotificationManager) SpacesApp.getInstance().
                    getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify("download", hashCode, notificationBuilder.build());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, and sends no code, when no download for this URL is in the map.
     */
    private void interrupt(String url, ResultReceiver receiver) {
        final int hashCode = url.hashCode();
        synchronized (mRequestHandleList) {
            RequestHandle requestHandle = mRequestHandleList.get(hashCode);
            if(requestHandle != null) {
                // Removed before cancelling, so onProgress finds the entry gone and leaves the
                // cancelled notification alone.
                mRequestHandleList.remove(hashCode);
                requestHandle.cancel(true);
                NotificationManager mNotifyMgr = (NotificationManager) SpacesApp.getInstance().
                        getSystemService(NOTIFICATION_SERVICE);
                mNotifyMgr.cancel("download", hashCode);
                if(receiver != null) {
                    Bundle responseBundle = new Bundle();
                    // Derived from the URL the same way download names its file, so the receiver
                    // sees the same "data" value it got before.
                    responseBundle.putString("data", new File(url).getName());
                    receiver.send(CODE_INTERUPTED, responseBundle);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }
}
