/*
 * Base for command objects: subclasses put their whole action in execute().
 */
package com.mt.app.spaces.base;

public abstract class Command {
    public abstract void execute();
}
