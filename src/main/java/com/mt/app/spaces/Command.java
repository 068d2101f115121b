/*
 * Base for argument-free actions, such as the notification handlers that Commands looks up.
 */
package com.mt.app.spaces;

public abstract class Command {
    public abstract void execute();
}
