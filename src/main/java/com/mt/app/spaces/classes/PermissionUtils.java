/*
 * Runs a Command only once runtime permissions are held. Below Android 6.0 (API 23), or when every
 * listed permission is already granted, the command runs at once on the calling thread. Otherwise
 * the command is stored under the request code and the system permission dialog is shown. Running
 * the command after the user answers is left to the activity or processor that stored it.
 */
package com.mt.app.spaces.classes;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.mt.app.spaces.base.Command;
import com.mt.app.spaces.interfaces.PermissionProcessingActivity;
import com.mt.app.spaces.interfaces.PermissionProcessor;

import java.util.List;

public class PermissionUtils {
    public static void doWithPermissionCheck(PermissionProcessingActivity activity, int requestCode, List<String> permissions, Command command) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needRequest = false;
            // An empty list leaves needRequest false, so the command runs at once.
            for(String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    needRequest = true;
                    break;
                }
            }
            if (needRequest) {
                // The command is stored before the request, so the result callback can find it
                // under requestCode.
                activity.addCommandAfterGranted(requestCode, command);
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
            } else {
                command.execute();
            }
        } else {
            command.execute();
        }
    }

    /**
     * Same check, but the request goes through the fragment, so the result reaches the fragment's
     * onRequestPermissionsResult. The separate processor holds the pending command.
     */
    public static void doWithPermissionCheck(Fragment fragment, int requestCode, List<String> permissions, PermissionProcessor permissionProcessor, Command command) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needRequest = false;
            for(String permission : permissions) {
                if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    needRequest = true;
                    break;
                }
            }
            if (needRequest) {
                permissionProcessor.addCommandAfterGranted(requestCode, command);
                fragment.requestPermissions(permissions.toArray(new String[0]), requestCode);
            } else {
                command.execute();
            }
        } else {
            command.execute();
        }
    }
}
