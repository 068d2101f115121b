/*
 * Holds one pending Command per permission request code, so an activity can run it after that
 * request is granted.
 */
package com.mt.app.spaces.interfaces;

import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.base.Command;

import java.util.HashMap;
import java.util.Map;

public abstract class PermissionProcessingActivity extends AppActivity {

    Map<Integer, Command> commandsForGranted = new HashMap<>();

    public void addCommandAfterGranted(Integer reqCode, Command command){
        commandsForGranted.put(reqCode, command);
    }

    public Command getCommandAfterGranted(Integer reqCode){
        // Removes as it returns, so each command is handed out once; an unknown code gives null.
        return commandsForGranted.remove(reqCode);
    }
}
