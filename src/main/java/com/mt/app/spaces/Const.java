/*
 * Holds the app's shared constants and the current site host, which getHost, getDomain and
 * UrlPrefix read after setHost has stored one. setHost accepts only the two known hosts and, when
 * the stored host differs from the main one, starts a single repeating timer. Its task fetches a
 * check file from the alternative host and switches to that host once the reply looks valid.
 */
package com.mt.app.spaces;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class Const {
    /**
     * Created at most once and later cancelled but never reset to null, so setHost never starts a
     * second timer.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    private static String host;

    public static class ERROR_DESCR {
        /**
         * Resolved from app resources when this nested class first loads, so the app instance and
         * its context must already exist at that point.
         */
        public static final String NOT_AVAIL = SpacesApp.getInstance().context.getString(R.string.site_not_avail);
    }

    public static void setHost(String host) {
        // Any other value, including null, is ignored and the current host stays as it was.
        if (host == null || !(host.equals(SPACES.HOST) || host.equals(SPACES.ANOTHER_HOST))) return;

        Const.host = host;
        if (!host.equals(SPACES.HOST) && timer ==null) {
            timer = new Timer();
            timerTask = new BestDomainTimerTask();
            // The first check runs 30000 ms after scheduling, then again every 30000 ms.
            timer.schedule(timerTask, 30000, 30000);
        }
    }

    public static String getHost() {
        return host;
    }

    public static String getDomain() {
        // Stays null until setHost has accepted a host.
        return host == null ? null : hostToDomain(host);
    }

    public static String hostToDomain(String host) {
        return "http://" + host + "/";
    }

    public static String hostToWWWDomain(String host) {
        return "http://" + "www." + host + "/";
    }

    public static String UrlPrefix(String section) {
        return hostToDomain(host) + section + "/";
    }

    public static class PERMISSION_CASE {
        public static final int SELECT_FILE = 1;
        public static final int DOWNLOAD_FILE = 2;
    }

    public static class NOTIFICATION_ID {
        public static final int LENTA_UPDATE = 1000;
    }

    public static class ACTIVITY_REQUEST {
        public static final int INPUT_FILE = 1;
        public static final int VIDEO_SHOW = 2;
        public static final int FILE_SELECTED = 3;
    }

    public static class LAYOUT_INDEX {
        public static final int MAIN = 0;
        public static final int ERROR = 1;
    }

    public static class SPACES {
        public static final String APP_NAME = "Spaces";
        public static final String HOST = "spaces.example";
        public static final String ANOTHER_HOST = "spaces.example";
        public static final String DOMAIN = "http://" + HOST + "/";
        public static final String ANOTHER_DOMAIN = "http://" + ANOTHER_HOST + "/";
        public static final String FILE_FOR_CHECK = "crossdomain.xml";
        public static final String CHOOSER_TITLE = "Выбрать файл";
    }

    public static class URL_PREFIX {
        public static final String MAIL = "mail";
    }

    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";

    public static final String SHARED_PREFERENCES_NAME = "com.mt.app.spaces.SpacesSettings";

    public static class PREFERENCES {
        public static final String DOMAIN = "Domain";
    }

    public static class EXT {
        public static final String[] PICTURE = {"jpg", "jpeg", "gif", "png", "bmp", "webp"};
    }

    // Switches to the alternative host once it serves a valid cross-domain policy file.
    static class BestDomainTimerTask extends TimerTask {

        @Override
        public void run() {
            // Skips the check while the app instance is missing or in the background; the timer
            // keeps firing and retries on the next tick.
            if (SpacesApp.getInstance() == null || !SpacesApp.getInstance().isForeground()) return;
            HttpURLConnection con = null;
            try {
                URL url = new URL(Const.hostToDomain(SPACES.ANOTHER_HOST) + SPACES.FILE_FOR_CHECK);
                con = (HttpURLConnection) url.openConnection();

                con.connect();
                InputStream inputStream = con.getInputStream();

                // The \A delimiter matches only the start of input, so next returns the whole body
                // as one token; an empty body yields the empty string.
                Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
                String value = scanner.hasNext() ? scanner.next() : "";

                if (con.getResponseCode() == HttpURLConnection.HTTP_OK && value.contains("cross-domain-policy")) {
                    // The previous host is saved before setHost overwrites it.
                    SpacesApp.getInstance().oldHost = Const.host;
                    Const.setHost(SPACES.ANOTHER_HOST);
                    // Cancels both this task and its timer, so no further checks run after a
                    // successful switch.
                    cancel();
                    Const.timer.cancel();
                }
            } catch (Exception e) {
                Log.e("ERROR2", e.toString());
            } finally {
                if (con != null) con.disconnect();
            }
        }
    }
}
