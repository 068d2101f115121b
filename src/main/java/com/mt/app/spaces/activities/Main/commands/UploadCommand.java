/*
 * Starts a file pick for a web page upload. It creates a new UploadHandler for the activity,
 * registers it there, then asks it to open the chooser with the page's callback, accept type and
 * capture values.
 */
package com.mt.app.spaces.activities.Main.commands;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.activities.Main.UploadHandler;
import com.mt.app.spaces.base.Command;

public class UploadCommand extends Command {
    MainActivity activity;
    ValueCallback<Uri> callback;
    String acceptType;
    String capture;

    public UploadCommand(MainActivity activity, ValueCallback<Uri> callback, String acceptType, String capture) {
        this.activity = activity;
        this.callback = callback;
        this.acceptType = acceptType;
        this.capture = capture;
    }

    @Override
    public void execute() {
        UploadHandler uploadHandler = new UploadHandler(activity);
        // Each execute builds a fresh handler and passes it to setUploadHandler before
        // openFileChooser runs.
        activity.setUploadHandler(uploadHandler);
        uploadHandler.openFileChooser(callback, acceptType, capture);
    }
}
