/*
 * Contract for registering a Command against a permission request code.
 */
package com.mt.app.spaces.interfaces;

import com.mt.app.spaces.base.Command;

public interface PermissionProcessor {
    void addCommandAfterGranted(Integer requestCode, Command onGranted);
}
