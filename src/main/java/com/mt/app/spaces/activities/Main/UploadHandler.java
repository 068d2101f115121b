package com.mt.app.spaces.activities.Main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import java.io.File;

/**
 * Serves a WebView file input. It launches a camera, recorder or picker under request code 3 and
 * hands the chosen Uri to the stored callback.
 */
public class UploadHandler {

    private MainActivity activity;
    public UploadHandler (MainActivity a) {
        this.activity = a;
    }


    private String mCameraFilePath;
    private boolean mHandled;
    private boolean mCaughtActivityNotFoundException;

    String getFilePath() {
        return mCameraFilePath;
    }

    boolean handled() {
        return mHandled;
    }

    /**
     * A cancel that follows the fallback retry in startActivity is skipped, so only the retried
     * picker's result reaches the callback.
     */
    void onResult(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
            // Couldn't resolve an activity, we are going to try again so skip
            // this result.
            mCaughtActivityNotFoundException = false;
            return;
        }
        Uri result = intent == null || resultCode != Activity.RESULT_OK ?
                null : intent.getData();
        // As we ask the camera to save the result of the user taking
        // a picture, the camera application does not return anything other
        // than RESULT_OK. So we need to check whether the file we expected
        // was written to disk in the case that we
        // did not get an intent returned but did get a RESULT_OK. If it was,
        // we assume that this result has come back from the
        // camera.
        if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
            // mCameraFilePath is the path set by the last createCameraIntent call.
            File cameraFile = new File(mCameraFilePath);
            if (cameraFile.exists()) {
                result = Uri.fromFile(cameraFile);
                // Broadcast to the media scanner that we have a new photo
                // so it will be added into the gallery for the user.
                activity.sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
            }
        }
        // On cancel the callback receives null.
        mUploadMessage.onReceiveValue(result);
        mHandled = true;
        mCaughtActivityNotFoundException = false;
    }

    private static final String imageMimeType = "image/*";
    private static final String videoMimeType = "video/*";
    private static final String audioMimeType = "audio/*";

    public static final String mediaSourceValueFileSystem = "filesystem";
    private static final String mediaSourceKey = "capture";
    private static final String mediaSourceValueCamera = "camera";
    private static final String mediaSourceValueCamcorder = "camcorder";
    private static final String mediaSourceValueMicrophone = "microphone";

    private ValueCallback<Uri> mUploadMessage;

    // Entry point for a file input: picks a camera, recorder or file chooser
    // depending on the accept type and the capture attribute.
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // Only one chooser at a time: while a callback is stored, further calls are ignored.
        if (mUploadMessage != null) {
            return;
        }
        mUploadMessage = uploadMsg;

        String[] parts = acceptType.split(";");
        String mimeType = parts[0];  // e.g. image/*

        String mediaSource = mediaSourceValueFileSystem;

        if (capture.length() > 0) {
            mediaSource = capture;
        }

        if (capture.equals(mediaSourceValueFileSystem)) {
            // To maintain backwards compatibility with the previous implementation
            // of the media capture API, if the value of the 'capture' attribute is
            // "filesystem", we should examine the accept-type for a MIME type that
            // may specify a different capture value.
            for (String p : parts) {
                // "capture=camera" splits into ["capture", "camera"]. Parts without exactly one
                // '=' are ignored.
                String[] keyValue = p.split("=");
                if (keyValue.length == 2) {
                    // Process key=value parameters.
                    if (mediaSourceKey.equals(keyValue[0])) {
                        mediaSource = keyValue[1];
                    }
                }
            }
        }

        // Clean up the camera file path, if it exists
        mCameraFilePath = null;

        if (mimeType.equals(imageMimeType)) {
            if (mediaSource.equals(mediaSourceValueCamera)) {
                // Specified 'image/*' and requested the camera, so go ahead and launch the
                // camera directly.
                startActivity(createCameraIntent());
                return;
            }
            // Either new photo or image from the gallery.
            Intent chooser = createChooserIntent(createCameraIntent());
            // The capture intent is offered as an extra choice; EXTRA_INTENT supplies the main
            // list of content providers.
            chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent(imageMimeType));
            startActivity(chooser);
            return;
        } else if (mimeType.equals(videoMimeType)) {
            if (mediaSource.equals(mediaSourceValueCamcorder)) {
                // Specified 'video/*' and requested the camera, so go ahead and launch the
                // camera directly.
                startActivity(createCamcorderIntent());
                return;
            }
            // Either new video or file from the gallery.
            Intent chooser = createChooserIntent(createCamcorderIntent());
            chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent(videoMimeType));
            startActivity(chooser);
            return;
        } else if (mimeType.equals(audioMimeType)) {
            if (mediaSource.equals(mediaSourceValueMicrophone)) {
                // Specified 'audio/*' and requested microphone, so go ahead and launch the
                // sound recorder.
                startActivity(createSoundRecorderIntent());
                return;
            }
            // Either new audio or file from the gallery.
            Intent chooser = createChooserIntent(createSoundRecorderIntent());
            chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent(audioMimeType));
            startActivity(chooser);
            return;
        }

        // Create an intent that dispatches the traditional file picker.
        Intent defaultOpenableChooser = createDefaultOpenableIntent();
        startActivity(defaultOpenableChooser);
    }

    private void startActivity(Intent intent) {
        try {
            // If nothing handles the intent, the flag is set before the default picker is tried.
            // If that also fails, no activity is started.
            activity.startActivityForResult(intent, 3);
        } catch (ActivityNotFoundException e) {
            // No installed app was able to handle the intent that
            // we sent, so fallback to the default file upload control.
            try {
                mCaughtActivityNotFoundException = true;
                activity.startActivityForResult(createDefaultOpenableIntent(), 3);
            } catch (ActivityNotFoundException e2) {
                // Nothing can return us a file, so file upload is effectively disabled.
            }
        }
    }

    public Intent createDefaultOpenableIntent() {
        // Create and return a chooser with the default OPENABLE
        // actions including the camera, camcorder and sound
        // recorder where available.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any content type.
        i.setType("*/*");
        Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(), createSoundRecorderIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }

    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, "Выбрать файл");
        return chooser;
    }

    private Intent createOpenableIntent(String type) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(type);
        return i;
    }

    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalDataDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        // Photos go to DCIM/browser-photos. The name is the current millis plus ".jpg", e.g.
        // "1234567890123.jpg".
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
        cameraDataDir.mkdirs();
        mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        // The camera writes to this file and may return no data intent. onResult covers that case
        // by checking whether the file exists.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }

    private Intent createCamcorderIntent() {
        // No output path is set, so the recording comes back as the result intent's data.
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private Intent createSoundRecorderIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }
}
