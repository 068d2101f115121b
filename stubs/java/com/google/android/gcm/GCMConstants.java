/* Stand-in for the GCM client library: the intent actions and extras of the push service. */
package com.google.android.gcm;

final class GCMConstants {
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_SPECIAL_MESSAGE = "message_type";
    static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    static final String EXTRA_TOTAL_DELETED = "total_deleted";

    private GCMConstants() { }
}
