/*
 * Groups the string and integer constants used to talk to the server API into nested static
 * classes: API_ACTION holds request path prefixes, API_METHOD holds method names per section,
 * API_ACT holds integer action codes, and API_CODE holds result codes by area. Every member is a
 * static final constant, so nothing here has state or needs calls in any order. Java copies
 * compile-time constants into the classes that use them, so a changed value only takes effect once
 * those classes are rebuilt.
 */
package com.mt.app.spaces.classes.api;

public class ApiConst {

    /**
     * Integer action codes. The values are unique within this class but neither sorted nor
     * contiguous (3 is unused and 46 is the largest), so a new code must be checked against every
     * value here, not just the last one. The numbers also reuse values from API_CODE; for example
     * 22 is both FLUSH_STICKERS_CACHE and COMMON.ERR_COMM_NOT_FOUND, so an int only has meaning
     * together with the group it was read as.
     */
    public static class API_ACT {
        public static final int FLUSH_STICKERS_CACHE = 22;

        /**
         * Mail actions take 1 to 10 with 3 skipped, plus 18 and 24 further down.
         */
        public static final int MAIL_MESSAGE_RECEIVE = 1;
        public static final int MAIL_CONTACT_READ = 2;
        public static final int MAIL_CONTACT_SWAP = 4;
        public static final int MAIL_CONTACT_ERASE = 5;
        public static final int MAIL_CONTACT_ARCHIVE = 6;
        public static final int MAIL_CONTACT_SPAM = 7;
        public static final int MAIL_CLEAR_GARBAGE = 8;
        public static final int MAIL_MESSAGE_FAV = 9;
        public static final int MAIL_MESSAGE_SWAP = 10;
        public static final int MAIL_MESSAGE_SEND = 18;
        public static final int MAIL_TYPING = 24;

        public static final int LENTA_POPULAR_DONE = 46;
        public static final int MAIL_TALK_MEMBER_LEAVE = 38;
        public static final int LOGOUT = 30;
        public static final int TOP_COUNTER_UPDATE = 21;
        public static final int NOTIFICATION_SEND = 20;
        public static final int REFRESH_WIDGETS = 26;
        public static final int REFRESH_SETTINGS = 28;
    }

    /**
     * Request path prefixes. Most start with neoapi/, while AUTH uses api/ and the two RAW entries
     * carry no prefix at all, so these values are not all of one form when a full path is built
     * from them.
     */
    public static class API_ACTION {
        public static final String AUTH = "api/auth";
        public static final String SESSION = "neoapi/session";
        public static final String USERS = "neoapi/users";
        public static final String COMMON = "neoapi/common";
        public static final String MAIL = "neoapi/mail";
        public static final String REG = "neoapi/reg";
        public static final String LENTA = "neoapi/lenta";
        public static final String JOURNAL = "neoapi/journal";
        public static final String FILES = "neoapi/files";
        /**
         * FRIENDS and SIDEBAR end with a slash and the other paths do not; any code that joins a
         * path to a method name receives each value exactly as written here.
         */
        public static final String FRIENDS = "neoapi/friends/";
        public static final String SIDEBAR = "neoapi/sidebar/";
        public static final String MYSITE = "neoapi/mysite";

        public static final String BLACKLIST_RAW = "blacklist";
        public static final String SETTINGS_RAW = "settings";
    }

    /**
     * Holds one action name, DELETE, under BLACKLIST.
     */
    public static class SITE_ACTION {
        public static class BLACKLIST {
            public static final String DELETE = "delete";
        }
    }

    /**
     * Each nested class is named after an API_ACTION entry and lists the method-name strings for
     * that section.
     */
    public static class API_METHOD {

        public static class AUTH {
            /**
             * AUTH and SESSION both define GCM_ADD and GCM_REMOVE with identical strings, so the
             * string alone does not tell which section it belongs to; only the section class
             * chosen at the call site does.
             */
            public static final String GCM_ADD = "addGCMKey";
            public static final String GCM_REMOVE = "removeGCMKey";
        }

        public static class SESSION {
            public static final String LOGIN = "login";
            public static final String LOGOUT = "logout";
            public static final String CHECK = "check";
            public static final String GCM_ADD = "addGCMKey";
            public static final String GCM_REMOVE = "removeGCMKey";
        }

        public static class USERS {
            public static final String ONLINE ="isOnline";
        }

        public static class REG {
            public static final String NEW = "new";
            public static final String RESTORE_REQUEST = "restore_request";
            public static final String RESTORE_CONFIRM = "restore_confirm";
        }

        public static class FILES {
            public static final String GET_FILES = "getFiles";
            public static final String SELECT = "select";
            public static final String GET_UPLOAD_INFO = "getUploadInfo";
        }

        /**
         * The largest group. Several names share a theme with API_ACT mail codes, such as
         * SPAM_CONTACTS and MAIL_CONTACT_SPAM, but no field links the two classes, so renaming or
         * changing one does not update the other.
         */
        public static class MAIL {
            public static final String CLEAR_GARBAGE = "clearGarbage";
            public static final String TYPING = "typing";
            public static final String FAV_MESSAGES = "favMessages";
            public static final String SWAP_MESSAGES = "swapMessages";
            public static final String SWAP_CONTACTS = "swapContacts";
            public static final String FIND_CONTACT = "findContact";
            public static final String ERASE_CONTACTS = "eraseContacts";
            public static final String SPAM_CONTACTS = "spamContacts";
            public static final String ARCHIVE_CONTACTS = "archiveContacts";
            public static final String MARK_CONTACTS_READ = "markContactsAsRead";
            public static final String SEND = "sendMessage";
            public static final String LEAVE_TALK = "leaveTalk";
            public static final String GET_CONTACTS = "getContacts";
            public static final String MESSAGES_BY_IDS = "getMessagesByIds";
            public static final String GET_CONTACTS_BY_IDS = "getContactsByIds";
            public static final String MESSAGES = "getMessages";
            public static final String SECTIONS_COUNTERS = "getSectionsCounters";
            public static final String GET_RAW_TEXT = "getRawText";
        }

        public static class JOURNAL {
            public static final String RECORDS_BY_IDS = "getRecordsWidgetsByIds";
        }

        public static class LENTA {
            public static final String OBJECT_FOR_NOTIFICATION = "getObjectForNotification";
        }

        public static class COMMON {
            public static final String GET_TOP_COUNTERS = "getTopCounts";
            public static final String GET_STICKERS = "getStickers";
            public static final String ANDROID_NOTIFICATION_GO = "androidNotificationGo";
            public static final String GET_OAUTH_LINKS = "getOAuthLinks";
            public static final String GET_COMMON_LINKS_INFO = "getCommonLinksInfo";
        }

        public static class FRIENDS {
            public static final String OFFER = "offer";
        }

        public static class SIDEBAR {
            public static final String GET = "get";
        }

        public static class MYSITE {
            public static final String GET_USER = "getUser";
        }
    }

    /**
     * Result codes split by area into separate numeric ranges: COMMON uses small values from 0,
     * AUTH the 1000s, MAIL the 2000s, REG the 3000s, FRIENDS the 4000s and FILES the 9000s.
     * Checked group by group, no value repeats across them, so one code maps to one constant; a
     * new code should stay inside its group's range to keep that true.
     */
    public static class API_CODE {

        public static class COMMON {
            /**
             * SUCCESS is 0 and is the only constant in API_CODE whose name is not an ERR_ code.
             */
            public static final int SUCCESS                     = 0;
            public static final int ERR_NEED_CAPTCHA 		    = 1;
            public static final int ERR_UNKNOWN_METHOD 		    = 2;
            public static final int ERR_USER_NOT_FOUND 		    = 3;
            public static final int ERR_WRONG_CAPTCHA_CODE 	    = 4;
            public static final int ERR_EMPTY_MESSAGE 		    = 5;
            public static final int ERR_UNKNOWN_ERROR 		    = 6;
            public static final int ERR_OFTEN_OPERATION 	    = 7;
            public static final int ERR_WRONG_CK 			    = 8;
            public static final int ERR_SMS_NOT_SEND 		    = 9;
            public static final int ERR_UNKNOWN_ERROR_PLEASE_RETRY = 10;
            public static final int ERR_FORBIDDEN               = 11;
            public static final int ERR_BAD_REQUEST             = 12;
            public static final int ERR_NEED_CONFIRM_ACTION     = 13;
            public static final int ERR_USER_IN_YOUR_BLACKLIST  = 14;
            public static final int ERR_YOU_IN_USER_BLACKLIST   = 15;
            public static final int ERR_MESSAGE_TOO_LONG        = 16;
            public static final int ERR_MESSAGE_WITH_UNPAID_STICKERS = 17;
            public static final int ERR_GCM                     = 18;

            public static final int ERR_USER_ACT_PHONE_NOT_FOUND = 19;
            public static final int ERR_OBJECT_NOT_FOUND = 20;
            public static final int ERR_USER_IS_OWNER = 21;
            public static final int ERR_COMM_NOT_FOUND = 22;

            public static final int ERR_WRONG_EMAIL = 23;
            public static final int ERR_WRONG_PHONE = 24;
            public static final int ERR_USER_IS_BLOCKED = 25;
            public static final int ERR_USER_IS_FROZEN = 26;
            /**
             * ERR_NOT_ENOUGH_KARMA is 32, leaving 27 to 31 undefined in this group, whose other
             * values run without gaps from 0 to 26.
             */
            public static final int ERR_NOT_ENOUGH_KARMA = 32;
        }

        public static class AUTH {
            /**
             * Codes start at 1001, not 1000; MAIL, REG, FRIENDS and FILES follow the same pattern,
             * and none of them uses the round thousand itself.
             */
            public static final int ERR_AUTH_REQUIRED               = 1001;
            public static final int ERR_EMPTY_LOGIN_OR_PASSWORD     = 1002;
            public static final int ERR_WRONG_LOGIN_OR_PASSWORD     = 1003;
            public static final int ERR_SESSION_NOT_FOUND           = 1004;
            public static final int ERR_USER_MODEL_NOT_CONSTRUCTED  = 1005;
            public static final int ERR_AUTH_ERROR                  = 1006;
            public static final int ERR_ALREADY_LOGGED_IN           = 1007;
            public static final int ERR_ACTIVATION_REQUIRED         = 1008;
        }

        public static class MAIL {
            public static final int ERR_CONTACT_NOT_FOUND   = 2001;
            public static final int ERR_MESSAGE_ERROR       = 2002;
            public static final int ERR_SPAM_CONTROL        = 2003;
            public static final int ERR_ADMIN_SEND_DENIED   = 2004;
            public static final int ERR_GARBAGE_IS_CLEARING = 2005;
            public static final int ERR_CONTACT_IS_SWAPPING = 2006;
            public static final int ERR_MESSAGE_NOT_FOUND   = 2007;
            public static final int ERR_WRONG_EMAIL_FORMAT  = 2008;
            public static final int ERR_MESSAGE_SEND_DENIED = 2009;
            public static final int ERR_DUP_MESSAGE = 2010;
            public static final int ERR_WRONG_PHONE_FORMAT = 2011;
        }

        public static class REG {
            public static final int ERR_WRONG_CONTACT = 3001;
            public static final int ERR_CONTACT_ALREADY_USED = 3002;
            public static final int ERR_CONTACT_ALREADY_REGISTERED = 3003;
            public static final int ERR_IP_LIMIT_EXCEEDED = 3004;
            public static final int ERR_DOMAIN_LIMIT_EXCEEDED = 3005;
            public static final int ERR_ACTIVATION_NOT_FOUND = 3006;
            public static final int ERR_RESTORE_TYPE_REQUIRED = 3007;
            public static final int ERR_WRONG_CODE = 3008;
        }

        public static class FRIENDS {
            public static final int ERR_HIS_LIMIT_EXCEEDED = 4001;
            public static final int ERR_YOUR_LIMIT_EXCEEDED = 4002;
            public static final int ERR_OFFER_EXISTS = 4003;
            public static final int ERR_ALREADY_FRIENDS = 4004;
            public static final int ERR_OFFER_BLOCKED = 4005;
            public static final int ERR_FRIEND_NOT_FOUND = 4006;
            public static final int ERR_PENDING_NOT_FOUND = 4007;
        }

        public static class FILES {
            public static final int ERR_DIR_ACCESS_DENIED = 9001;
            public static final int ERR_FILE_NOT_FOUND = 9002;
            public static final int ERR_RESOLUTION_NOT_AVAILABLE = 9003;
            public static final int ERR_WRONG_SIZE = 9004;
            public static final int ERR_BAD_VIDEO_CONVERTER_KEY = 9005;
            public static final int ERR_UPLOAD_ERROR = 9006;
            /**
             * ERR_WRONG_TYPE is 9008, so 9007 is undefined in this group.
             */
            public static final int ERR_WRONG_TYPE = 9008;
        }
    }
}
