package com.mt.app.spaces.Api;

/**
 * Constants shared with the server API: numeric result codes, request paths, method names and
 * event codes.
 */
public class ApiConst
{
    /**
     * Every public static int in these nested classes is read by reflection in ApiQuery's static
     * block. Class simple name plus field name must match a string resource, e.g.
     * COMMON.ERR_NEED_CAPTCHA looks up R.string.COMMON_ERR_NEED_CAPTCHA. Renaming either side
     * compiles fine but that code then has no message. Values are keys of one map across all
     * groups, so a value repeated in two groups keeps only one message.
     */
    @SuppressWarnings("unused")
    public static class API_CODE
    {
        /**
         * Codes 0 to 26, including SUCCESS as 0.
         */
        public static class COMMON {
            public static final int SUCCESS = 0;
            public static final int ERR_NEED_CAPTCHA = 1;
            public static final int ERR_UNKNOWN_METHOD = 2;
            public static final int ERR_USER_NOT_FOUND = 3;
            public static final int ERR_WRONG_CAPTCHA_CODE = 4;
            public static final int ERR_EMPTY_MESSAGE = 5;
            public static final int ERR_UNKNOWN_ERROR = 6;
            public static final int ERR_OFTEN_OPERATION = 7;
            public static final int ERR_WRONG_CK = 8; //Ошибка проверка, код вы пытались использовать устарел.
            public static final int ERR_SMS_NOT_SEND = 9;
            public static final int ERR_UNKNOWN_ERROR_PLEASE_RETRY = 10;
            public static final int ERR_FORBIDDEN = 11;
            public static final int ERR_BAD_REQUEST = 12;
            public static final int ERR_NEED_CONFIRM_ACTION = 13; //Для выполнения операции необходимо подтверждение пользователя,
            public static final int ERR_USER_IN_YOUR_BLACKLIST = 14; //Пользователь в Вашем чёрном списке
            public static final int ERR_YOU_IN_USER_BLACKLIST = 15; //Вы находитесь в чёрном списке этого пользователя Операция запрещена.
            public static final int ERR_MESSAGE_TOO_LONG = 16;
            public static final int ERR_MESSAGE_WITH_UNPAID_STICKERS = 17; //Сообщение содержит неоплаченные стикеры
            public static final int ERR_GCM = 18;
            public static final int ERR_USER_ACT_PHONE_NOT_FOUND = 19;
            public static final int ERR_OBJECT_NOT_FOUND = 20;
            public static final int ERR_USER_IS_OWNER = 21;
            public static final int ERR_COMM_NOT_FOUND = 22;
            public static final int ERR_WRONG_EMAIL = 23;
            public static final int ERR_WRONG_PHONE = 24;
            public static final int ERR_USER_IS_BLOCKED = 25;
            public static final int ERR_USER_IS_FROZEN = 26;
        }

        /**
         * Authentication codes, 1001 upward.
         */
        public static class AUTH {
            public static final int ERR_AUTH_REQUIRED = 1001;
            public static final int ERR_EMPTY_LOGIN_OR_PASSWORD = 1002;
            public static final int ERR_WRONG_LOGIN_OR_PASSWORD = 1003; //Логин или пароль введены не правильно.
            public static final int ERR_SESSION_NOT_FOUND = 1004; //Попробуйте снять признак сохранения при входе, если это не помогло или Вы снимаете этот признак авторизуйтесь позже.
            public static final int ERR_USER_MODEL_NOT_CONSTRUCTED = 1005; //Извините за неудобства, в данный момент наш сервер перегружен — попробуйте авторизоваться позже.
            public static final int ERR_AUTH_ERROR = 1006; //Попробуйте снять признак сохранения при входе, если это не помогло или Вы снимаете этот признак авторизуйтесь позже.
            public static final int ERR_ALREADY_LOGGED_IN = 1007; //Вы уже авторизовались в данной сессии
            public static final int ERR_ACTIVATION_REQUIRED = 1008; //Чтобы продолжить необходимо активировать аккаунт
        }

        /**
         * Registration codes, 3001 upward. The block comment lists them in the same order as the
         * values.
         */
        public static class REG {
            /*
            WRONG CONTACT
            CONTACT ALREADY USED
            CONTACT ALREADY REGISTERED
            IP LIMIT EXCEEDED
            DOMAIN LIMIT EXCEEDED
            ACTIVATION NOT FOUND
            RESTORE TYPE REQUIRED
            WRONG CODE
            */

            public static final int ERR_WRONG_CONTACT = 3001;
            public static final int ERR_CONTACT_ALREADY_USED = 3002;
            public static final int ERR_CONTACT_ALREADY_REGISTERED = 3003;
            public static final int ERR_IP_LIMIT_EXCEEDED = 3004; //Превышен лимит создаваемых вами страниц.
            public static final int ERR_DOMAIN_LIMIT_EXCEEDED = 3005;
            public static final int ERR_ACTIVATION_NOT_FOUND = 3006;
            public static final int ERR_RESTORE_TYPE_REQUIRED = 3007;
            public static final int ERR_WRONG_CODE = 3008; //Ошибка авторизации. Вы ввели неправильный код.
        }

        /**
         * Mail codes, 2001 upward. The block comment order does not follow the values; for
         * example, WRONG EMAIL FORMAT is 2008.
         */
        public static class MAIL
        {
            /*
            WRONG EMAIL FORMAT
            CONTACT NOT FOUND
            MESSAGE ERROR
            SPAM_CONTROL
            ADMIN SEND DENIED
            GARBAGE CONTROL
            SWAP CONTROL
            MESSAGE NOT FOUND
            DUP MESSAGE
            */

            public static final int ERR_CONTACT_NOT_FOUND = 2001;
            /**
             * ApiQuery.getCodeString compares against the literal 2002 and shows the server's own
             * "message" for this code instead of a resource string. Changing this value means
             * changing that literal too.
             */
            public static final int ERR_MESSAGE_ERROR = 2002;
            public static final int ERR_SPAM_CONTROL = 2003; // Вы часто отправляете сообщения.
            public static final int ERR_ADMIN_SEND_DENIED = 2004;
            public static final int ERR_GARBAGE_IS_CLEARING = 2005; //Корзина очищается.
            public static final int ERR_CONTACT_IS_SWAPPING = 2006;
            public static final int ERR_MESSAGE_NOT_FOUND = 2007;
            public static final int ERR_WRONG_EMAIL_FORMAT = 2008;
            public static final int ERR_MESSAGE_SEND_DENIED = 2009;
            public static final int ERR_DUP_MESSAGE = 2010;
            public static final int ERR_WRONG_PHONE_FORMAT = 2011;
        }
        /**
         * Friends codes, 4001 upward. PENDING NOT FOUND is listed before FRIEND NOT FOUND above,
         * but it has the higher value.
         */
        public static class FRIENDS{
            /*
            HIS LIMIT EXCEEDED (Ошибка Действие запрещено. Друзей у пользователя).
            YOUR LIMIT EXCEEDED (Ошибка «Вы достигли лимита друзей. Установите Premium-аккаунт, и вы сможете добавить больше друзей.»)
            OFFER EXISTS
            ALREADY FRIENDS
            OFFER BLOCKED
            PENDING NOT FOUND
            FRIEND NOT FOUND
             */
            public static final int ERR_HIS_LIMIT_EXCEEDED = 4001;
            public static final int ERR_YOUR_LIMIT_EXCEEDED = 4002;
            public static final int ERR_OFFER_EXISTS = 4003;
            public static final int ERR_ALREADY_FRIENDS = 4004;
            public static final int ERR_OFFER_BLOCKED = 4005;
            public static final int ERR_FRIEND_NOT_FOUND = 4006;
            public static final int ERR_PENDING_NOT_FOUND = 4007;
        }

        /**
         * File codes, 9001 upward.
         */
        public static class FILES{
            /*
                DIR ACCESS DENIED
                FILE NOT FOUND
                RESOLUTION NOT AVAILABLE
                WRONG SIZE
                BAD VIDEO CONVERTER KEY
                UPLOAD ERROR
                WRONG TYPE
            */

            public static final int ERR_DIR_ACCESS_DENIED = 9001;
            public static final int ERR_FILE_NOT_FOUND = 9002;
            public static final int ERR_RESOLUTION_NOT_AVAILABLE = 9003;
            public static final int ERR_WRONG_SIZE = 9004;
            public static final int ERR_BAD_VIDEO_CONVERTER_KEY = 9005;
            public static final int ERR_UPLOAD_ERROR = 9006;
            /**
             * Numbering skips 9007. Codes are compared with the "code" value of responses, so keep
             * values as they are rather than renumbering.
             */
            public static final int ERR_WRONG_TYPE = 9008; // Тип файла не соответствует данной операции
        }
    }

    /**
     * Literal action values grouped by site section.
     */
    public static class SITE_ACTION
    {
        public static class BLACKLIST
        {
            public static final String DELETE = "delete";
        }
    }

    /**
     * Paths relative to the domain. ApiQuery.getAction adds Const.getDomain() before and "/"
     * after, so getAction(MAIL) gives domain + "neoapi/mail/". AUTH uses the "api/" prefix, unlike
     * the others. BLACKLIST_RAW has no prefix at all.
     */
    public static class API_ACTION
    {
        public static final String AUTH = "api/auth";
        public static final String REG = "neoapi/reg";
        public static final String FRIENDS = "neoapi/friends/";
        public static final String MAIL = "neoapi/mail";
        public static final String FILES = "neoapi/files";
        public static final String USERS = "neoapi/users";
        public static final String LENTA = "neoapi/lenta";
        public static final String JOURNAL = "neoapi/journal";
        public static final String COMMON = "neoapi/common";
        public static final String SESSION = "neoapi/session";
        public static final String MYSITE = "neoapi/mysite";

        public static final String BLACKLIST_RAW = "blacklist";
    }
    /**
     * Method names, grouped under the same names as API_ACTION.
     */
    public static class API_METHOD
    {
        public static class AUTH
        {
            public static final String GCM_ADD = "addGCMKey";
            public static final String GCM_REMOVE = "removeGCMKey";
        }

        public static class REG
        {
            public static final String NEW = "new";
            public static final String RESTORE_REQUEST = "restore_request";
            public static final String RESTORE_CONFIRM = "restore_confirm";
        }

        public static class MAIL
        {
            public static final String SECTIONS_COUNTERS = "getSectionsCounters";
            public static final String MESSAGES = "getMessages";
            public static final String MESSAGES_BY_IDS = "getMessagesByIds";
            public static final String GET_CONTACTS = "getContacts";
            public static final String TYPING = "typing";
            public static final String SEND = "sendMessage";
            public static final String CLEAR_GARBAGE = "clearGarbage";
            public static final String SWAP_CONTACTS = "swapContacts";
            public static final String ERASE_CONTACTS = "eraseContacts";
            public static final String SWAP_MESSAGES = "swapMessages";
            public static final String SPAM_CONTACTS = "spamContacts";
            public static final String ARCHIVE_CONTACTS = "archiveContacts";
            public static final String MARK_CONTACTS_READ = "markContactsAsRead";
            public static final String FAV_MESSAGES = "favMessages";
            public static final String GET_CONTACTS_BY_IDS = "getContactsByIds";
            public static final String GET_RAW_TEXT = "getRawText";
            public static final String FIND_CONTACT = "findContact";
        }

        public static class LENTA
        {
            public static final String OBJECT_FOR_NOTIFICATION = "getObjectForNotification";
        }

        public static class JOURNAL
        {
            public static final String RECORDS_BY_IDS = "getRecordsWidgetsByIds";
        }


        public static class COMMON
        {
            public static final String GET_OAUTH_LINKS = "getOAuthLinks";
            public static final String ANDROID_NOTIFICATION_GO = "androidNotificationGo";
            public static final String GET_TOP_COUNTERS = "getTopCounts";
            public static final String GET_STICKERS = "getStickers";
        }

        @SuppressWarnings("unused")
        public static class SESSION
        {
            public static final String LOGIN = "login";
            public static final String CHECK = "check";
            public static final String LOGOUT = "logout";
        }

        public static class USERS
        {
            public static final String ONLINE = "isOnline";
        }

        public static class FILES
        {
            public static final String SELECT = "select";
        }

        public static class FRIENDS
        {
            public static final String OFFER = "offer";
        }

        public static class MYSITE
        {
            public static final String GET_USER = "getUser";
        }
    }

    /**
     * Integer event codes. Values are neither contiguous nor in declaration order, and gaps such
     * as 0x03 are unassigned here. Check a new value against the whole list before adding it.
     */
    public static class API_ACT
    {
        public static final int MAIL_MESSAGE_RECEIVE = 0x01;
        public static final int MAIL_CONTACT_READ = 0x02;
        public static final int MAIL_CONTACT_ERASE = 0x05;
        public static final int MAIL_CONTACT_SWAP = 0x04;
        public static final int MAIL_MESSAGE_SWAP = 0x0a;
        public static final int MAIL_CONTACT_SPAM = 0x07;
        public static final int MAIL_CONTACT_ARCHIVE = 0x06;
        public static final int MAIL_CLEAR_GARBAGE = 0x08;
        public static final int MAIL_MESSAGE_FAV = 0x09;
        public static final int MAIL_MESSAGE_SEND = 0x12;
        public static final int NOTIFICATION_SEND = 0x14;
        public static final int TOP_COUNTER_UPDATE = 0x15;
        public static final int FLUSH_STICKERS_CACHE = 0x16;

        public static final int MAIL_TYPING = 0x18;

        public static final int LOGOUT = 0x1e;
    }
}
