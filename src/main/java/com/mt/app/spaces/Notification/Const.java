/*
 * Holds named action codes; LENTA_UPDATE is action code 1.
 */
package com.mt.app.spaces.Notification;

public class Const {

    public static class ACT {
        final public static int LENTA_UPDATE = 1;
    }
}
