/*
 * Holds a file-chooser request until execute runs: it stores the activity, callback, accept type
 * and capture value, then creates an UploadHandler, registers it on the activity, and hands the
 * stored values to it to open the chooser.
 */
package com.mt.app.spaces.Permission.Command;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.mt.app.spaces.Command;
import com.mt.app.spaces.MainActivity;
import com.mt.app.spaces.UploadHandler;

/*
    Класс паттерна Command
    Выбор файла. Также как и фотографирование с камеры
 */
public class UploadCommand  extends  Command{
    MainActivity activity;
    ValueCallback<Uri> callback;
    String capture;
    String acceptType;

    public UploadCommand(MainActivity newActivity, ValueCallback<Uri> newCallback,String newAcceptType, String newCapture) {
        activity = newActivity;
        callback = newCallback;
        acceptType = newAcceptType;
        capture = newCapture;
    }

    @Override
    public void execute() {
        UploadHandler uploadHandler = new UploadHandler(activity);
        // Registration comes before opening, so the activity already holds this handler while the
        // chooser is shown.
        activity.setUploadHandler(uploadHandler);
        uploadHandler.openFileChooser(callback, acceptType, capture);
    }
}
