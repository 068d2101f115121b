/*
 * Hosts the site in a WebView inside a two-page ViewFlipper, with the page at index 0 and an error
 * screen at index 1, and runs the native work around it. onCreate builds the views, checks the
 * network and login, and either probes the candidate hosts through ChooseDomain or loads the
 * stored domain or a URL carried in the starting intent. The web chrome and download hooks lead
 * back here through onActivityResult, onRequestPermissionsResult and downloadFile. evaluateJS
 * sends events back into the page. onPause and onResume take turns owning a connectivity receiver
 * and a daily repeating alarm.
 */
package com.mt.app.spaces.activities.Main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.AuthenticatorActivity;
import com.mt.app.spaces.activities.Main.commands.DownloadCommand;
import com.mt.app.spaces.classes.PermissionUtils;
import com.mt.app.spaces.classes.SpacCookieManager;
import com.mt.app.spaces.fragments.ActionBarFragment;
import com.mt.app.spaces.interfaces.PermissionProcessingActivity;
import com.mt.app.spaces.receivers.ConnectionChangeReceiver;
import com.mt.app.spaces.receivers.NotificationReceiver;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends PermissionProcessingActivity {

    /**
     * Pending WebView file-chooser callback; it is answered and cleared in onActivityResult
     * request code 1, and gets null when storage permission is denied.
     */
    public ValueCallback<Uri[]> mFilePathCallback;
    public WebView webview;
    ViewFlipper flipper;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set to true by refreshClick after a manual retry and cleared by showError when the retry
     * fails again.
     */
    Boolean errorRefresh = false;
    boolean backLoad = false;

    UploadHandler mUploadHandler;
    String prevUrl;

    public UploadHandler getUploadHandler() {
        return mUploadHandler;
    }

    public void setUploadHandler(UploadHandler uploadHandler) {
        this.mUploadHandler = uploadHandler;
    }

    public WebView getWebView() {
        return webview;
    }

    View mainView;
    View errorView;
    private boolean noAuth = false;

    /**
     * Values of the "type" intent extra read by startingIntentProcess; 0 or a missing extra means
     * no special start.
     */
    public static final Integer NOTIFY_INTENT = 1;
    public static final Integer RESTORE_INTENT = 2;

    /**
     * Candidate hosts in the order ChooseDomain probes them; the first one that answers with a
     * cross-domain policy wins.
     */
    final String[] hosts = new String[]{Const.SPACES.HOST, Const.SPACES.ANOTHER_HOST};
    private Uri downloadingFileUri;

    ConnectionChangeReceiver connectionChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setNeedSideMenu(false);
        super.onCreate(savedInstanceState);
        SpacesApp.getInstance().mainActivity = this;
        SpacesApp.getInstance().registerGCM(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainView = inflater.inflate(R.layout.main, null);
        errorView = inflater.inflate(R.layout.error, null);

        View view = inflater.inflate(R.layout.flipper, null);

        flipper = (ViewFlipper) view.findViewById(R.id.flipper);
        flipper.addView(mainView, 0);
        flipper.addView(errorView, 1);
        flipper.setDisplayedChild(0);


        // Pull-to-refresh only exists from API 9 up; showError checks the same version before
        // touching swipeRefreshLayout.
        if (Build.VERSION.SDK_INT >= 9) {

            swipeRefreshLayout = (SwipeRefreshLayout) mainView
                    .findViewById(R.id.swiperefresh);
            swipeRefreshLayout
                    .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {

                            // When offline, the refresh spinner is stopped here, because no page
                            // load will come along to end it.
                            if (!SpacesApp.getInstance().isOnline()) {
                                SpacesApp.getInstance().showToast(
                                        Const.ERROR_DESCR.NOT_AVAIL, 0);
                                errorRefresh = false;
                                if (swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            } else if (Const.getDomain() == null) {
                               ChooseDomain(0);
                            } else {
                                // Reloads the current page, or the site root when nothing has
                                // loaded yet.
                                webview.loadUrl(webview.getUrl() != null ? webview.getUrl() : Const.getDomain());
                            }
                        }
                    });
        }

            if (!SpacesApp.getInstance().isOnline()) {
                showError(Const.ERROR_DESCR.NOT_AVAIL);
            } else if (Const.getDomain() == null) {
                ChooseDomain(0);
            }

        // The login handling only runs from API 11 up. A logged-in user gets a session check.
        // Otherwise the login screen is started unless the no_auth extra or the noAuth flag says
        // the user chose to skip it.
        if (Build.VERSION.SDK_INT >= 11) {
            SpacesApp.getInstance().hideHeader = true;
            if (AppAccountManager.getInstance().isAuth())
                onAuth();
            else if (!noAuth && !getIntent().getBooleanExtra("no_auth", false)) {
                // NEW_TASK with CLEAR_TASK removes this activity's task, so Back from the login
                // screen cannot return here; onCreate still finishes building the views below.
                Intent activity = new Intent(this, AuthenticatorActivity.class);
                activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.startActivity(activity);

            } else
                this.noAuth = true;
        }

        SpacesApp.getInstance().onActivityCreated(this, savedInstanceState);
        setContentView(view);

        webview = (WebView) mainView.findViewById(R.id.web_view);
        // From Lollipop the WebView refuses third-party cookies by default, so they are switched
        // back on for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager mCookieManager = CookieManager.getInstance();
            mCookieManager.setAcceptThirdPartyCookies(webview, true);
        }
        webview.setWebViewClient(new MainWebViewClient(this));
        initWebview(webview);

        // A URL from the starting intent takes priority; the root domain is loaded only when
        // startingIntentProcess reports that the intent had no type.
        if (!SpacesApp.getInstance().isOnline()) {
            showError(Const.ERROR_DESCR.NOT_AVAIL);
        } else if (Const.getDomain() == null) {
            ChooseDomain(0);
        } else {
            if(!startingIntentProcess(getIntent())){
                webview.loadUrl(Const.getDomain());
            }
        }

        // Created here but registered only in onResume and unregistered in onPause, so it listens
        // only while the activity is in the foreground.
        connectionChangeReceiver=new ConnectionChangeReceiver();
    }

    /**
     * Asks the API whether the stored session is still valid. Result code 0 leads to a second
     * request for the header counters. A missing session or a required login wipes the local
     * account. A JSON parse error in the check response is silently ignored.
     */
    void onAuth() {
        RequestParams params =  new RequestParams();
        params.put("method", "check");
        ApiQuery.post(ApiQuery.getAction("neoapi/session"), params)
                .onSuccess(new ApiQuery.ApiResponseHandler() {

                    @Override
                    public void handle(int code, JSONObject response) {
                        try {
                            int resultCode = response.getInt("code");
                            if (resultCode == 0) {


                                RequestParams params =  new RequestParams();
                                params.put("method", "getTopCounts");
                                ApiQuery.post(ApiQuery.getAction("neoapi/common"), params)
                                        .onSuccess(new ApiQuery.ApiResponseHandler() {

                                            @Override
                                            public void handle(int code, JSONObject response) {
                                                try {
                                                    // The counter JSON is keyed by each
                                                    // ActionBarFragment constant written as a decimal
                                                    // string. One missing key throws and skips the
                                                    // remaining counters.
                                                    SpacesApp.getInstance().setTopCount(
                                                            ActionBarFragment.JOURNAL,  response.getInt(Integer.toString(ActionBarFragment.JOURNAL)));
                                                    SpacesApp.getInstance().setTopCount(
                                                            ActionBarFragment.LENTA,  response.getInt(Integer.toString(ActionBarFragment.LENTA)));
                                                    SpacesApp.getInstance().setTopCount(
                                                            ActionBarFragment.MAIL,  response.getInt(Integer.toString(ActionBarFragment.MAIL)));
                                                } catch (JSONException e) {
                                                    Log.e("ERROR", "get top counters error " + e.toString());
                                                }


                                            }
                                        })
                                        .execute();

                            } else if (resultCode == ApiConst.API_CODE.AUTH.ERR_SESSION_NOT_FOUND || resultCode == ApiConst.API_CODE.AUTH.ERR_AUTH_REQUIRED) {
                                SpacesApp.getInstance().clearAccount();
                            }

                        } catch (JSONException ex) {
                        }

                    }
                }).execute();
    }

    /**
     * Probes hosts[hostIndex] for crossdomain.xml and moves on to the next index whenever a probe
     * fails. For example, if host 0 times out, ChooseDomain(1) runs; if that fails too, 1 equals
     * hosts.length-1 and the error screen is shown. A success stores the host, saves it in
     * preferences under "Domain" and loads the site.
     */
    void ChooseDomain(final int hostIndex) {
        // From API 9 the probe runs asynchronously with one retry and a 2 second timeout. Older
        // devices use the blocking HttpURLConnection path below, which runs on the calling thread.
        if (Build.VERSION.SDK_INT > 8) {
            AsyncHttpClient cl = new AsyncHttpClient();
            cl.setMaxRetriesAndTimeout(1, 2000);
            cl.get(Const.hostToDomain(hosts[hostIndex]) + "crossdomain.xml",
                    new TextHttpResponseHandler() {

                        @Override
                        public void onSuccess(int code, Header[] headers,
                                              String response) {
                            // Once a domain has been chosen, late answers from other probes are
                            // ignored, so they cannot overwrite it or show an error.
                            if(Const.getDomain()!=null)
                                return;
                            // A body without the policy marker, such as a captive-portal page,
                            // counts as a failed host.
                            if(response.contains("cross-domain-policy")){
                                Const.setHost(hosts[hostIndex]);
                                SharedPreferences.Editor ed=getSharedPreferences("com.mt.app.spaces.SpacesSettings",MODE_PRIVATE).edit();
                                ed.putString("Domain",hosts[hostIndex]);
                                ed.commit();
                                // initWebview adds the session cookies only when a domain is
                                // already known. On a first run the domain was still null at that
                                // point, so they are added now for the host just chosen.
                                if (Build.VERSION.SDK_INT >= 11 && AppAccountManager.getInstance().isAuth()) {
                                    SpacCookieManager.getInstance().addCookie("sid", AppAccountManager.getInstance().getUserSid(), Const.getHost() );
                                    SpacCookieManager.getInstance().addCookie("user_id", Integer.toString(AppAccountManager.getInstance().getUserId()), Const.getHost());
                                    SpacCookieManager.getInstance().syncDefaultCookieManager();
                                }
                                getWebView().loadUrl(Const.getDomain());
                            }else{
                                if(hostIndex<hosts.length-1)
                                    ChooseDomain(hostIndex+1);
                                else{
                                    showError(Const.ERROR_DESCR.NOT_AVAIL);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int code, Header[] headers,
                                              String response, Throwable t) {
                            if(Const.getDomain()!=null)
                                return;
                            if(hostIndex<hosts.length-1)
                                ChooseDomain(hostIndex+1);
                            else{
                                showError(Const.ERROR_DESCR.NOT_AVAIL);
                            }
                        }
                    });
        } else {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(
                        Const.hostToWWWDomain(hosts[hostIndex]) +
                                "crossdomain.xml").openConnection();
                urlConnection.setReadTimeout(1000);
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                // The \A delimiter makes the whole stream a single token; an empty body falls back
                // to "".
                Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
                String response = scanner.hasNext() ? scanner.next() : "";
                // Here, unlike the async path, the status must also be 200, because the body alone
                // is checked on the async path.
                if(Const.getDomain()==null) {
                    if(urlConnection.getResponseCode()==200 && response.contains("cross-domain-policy")){
                        Const.setHost(hosts[hostIndex]);
                        SharedPreferences.Editor ed=getSharedPreferences("com.mt.app.spaces.SpacesSettings",MODE_PRIVATE).edit();
                        ed.putString("Domain",hosts[hostIndex]);
                        ed.commit();
                        getWebView().loadUrl(Const.getDomain());
                    }else{
                        if(hostIndex<hosts.length-1)
                            ChooseDomain(hostIndex+1);
                        else{
                            showError(Const.ERROR_DESCR.NOT_AVAIL);
                            }
                        }
                }
                urlConnection.disconnect();

            } catch (Exception e) {
                // An exception here, for example a refused connection, is only logged; the next
                // host is not tried.
                Log.e("ERROR", "CHOOSE DOMAIN: " + e.toString());
            }
        }
    }

    /**
     * Going to the background cancels any toast, drops the connectivity receiver and arms the
     * daily reminder alarm; onResume undoes the last two.
     */
    @Override
    public void onPause(){
        super.onPause();
        SpacesApp.getInstance().cancelToast();
        unregisterReceiver(connectionChangeReceiver);
        scheduleNotification(getApplicationContext(), 0, 1);
    }
    @Override
    public void onResume(){
        super.onResume();
        SpacesApp.getInstance().firstInternetState=true;
        IntentFilter cur=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionChangeReceiver, cur);
        cancelNotification(getApplicationContext(), 0, 1);
    }


    /**
     * Arms an inexact repeating RTC_WAKEUP alarm that first fires 86400000 ms (24 hours) from now
     * and then roughly every 24 hours, delivering a broadcast to NotificationReceiver. It also
     * stamps pauseTime in whole seconds. The delay argument does not affect the schedule.
     */
    public static void scheduleNotification(Context context, long delay,
                                            int notificationType) {

        Intent notificationIntent = new Intent(context,
                NotificationReceiver.class);
        // The payload is a brace-wrapped text such as "{notification_type=1}", not quoted JSON.
        String text = "{" + "notification_type=" + notificationType + "}";
        notificationIntent.putExtra("text", text);
        // The request code is the notification type. Extras are not part of PendingIntent
        // matching, so cancelNotification rebuilds an equal intent with the same code and finds
        // this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                notificationType, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        SpacesApp.getInstance().pauseTime=System.currentTimeMillis()/1000;

        long futureInMillis = System.currentTimeMillis() + 86400000L;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, futureInMillis, 86400000L, pendingIntent);


    }

    /**
     * Builds the same PendingIntent as scheduleNotification, with the same component and the type
     * as request code, so AlarmManager.cancel removes the alarm that was armed on pause.
     */
    public static void cancelNotification(Context context, long delay,
                                          int notificationType) {
        Intent notificationIntent = new Intent(context,
                NotificationReceiver.class);
        String text = "{" + "notification_type=" + notificationType + "}";

        notificationIntent.putExtra("text", text);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                notificationType, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * With the activity already running, a new notification or restore intent only loads its URL;
     * no other startup step runs again.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
       super.onNewIntent(newIntent);
        startingIntentProcess(newIntent);
    }


    /**
     * Acts on the "type" extra. For NOTIFY_INTENT it reports a nonzero "id" to the API in the
     * background and loads the "url" when it is http or https. For RESTORE_INTENT it only loads
     * the URL. Any nonzero type returns true, even when no URL was loaded; for example type 1, id
     * 5 and no url confirms id 5 but loads nothing. The caller then skips the default root load.
     */
    private boolean startingIntentProcess(Intent intent){
        Integer type = intent.getIntExtra("type", 0);
        if (type != 0) {
            if (type == NOTIFY_INTENT) {
                int nId = intent.getIntExtra("id", 0);
                if (nId != 0) {
                    new GoConfirmTask().execute(nId);
                }
                String url = intent.getStringExtra("url");
                if (url != null && isWebUrl(url)) {
                    // Cookies are synced into the WebView's store before a load that may target an
                    // authenticated page.
                    SpacCookieManager.getInstance().syncDefaultCookieManager();
                    webview.loadUrl(url);
                }
            } else if (type == RESTORE_INTENT) {
                String url = intent.getStringExtra("url");
                if (url != null && isWebUrl(url)) {
                    SpacCookieManager.getInstance().syncDefaultCookieManager();
                    webview.loadUrl(url);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only http and https schemes pass, so javascript:, file: or intent: URLs from an intent extra
     * are never loaded. A URL without a scheme gives null and is rejected.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Sends the notification-opened confirmation off the main thread; the API response is not
     * read.
     */
    class GoConfirmTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            Integer notificationId = params[0];
            RequestParams reqPar = new RequestParams();
            reqPar.put("method", "androidNotificationGo");
            reqPar.put("Nid", notificationId);
            ApiQuery
                    .post(ApiQuery.getAction("neoapi/common"), reqPar)
                    .execute();

            return null;
        }
    }

    /**
     * Looks up paramString on the object's class as a method taking one boolean and calls it with
     * paramArrayOfObject. Any reflection failure, such as a missing method on an older
     * WebSettings, is printed and then ignored. It always returns null.
     */
    private static final Object methodInvoke(Object paramObject,
                                             String paramString, Class<?>[] paramArrayOfClass,
                                             Object[] paramArrayOfObject) {
        try {
            paramObject
                    .getClass()
                    .getMethod(paramString,
                            (Class[]) new Class[]{Boolean.TYPE})
                    .invoke(paramObject, paramArrayOfObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Swaps the flipper to the error page and stops any running pull-to-refresh spinner. The
     * caller's text is shown, for example Const.ERROR_DESCR.NOT_AVAIL.
     */
    public void showError(CharSequence text) {
        if (Build.VERSION.SDK_INT >= 9) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
        ((TextView) errorView.findViewById(R.id.error_text)).setText(text);

        flipper.setDisplayedChild(1);
        errorRefresh = false;
    }

    /**
     * Configures the WebView before its first load. This sets file and content access, DOM
     * storage, no HTTP cache and wide-viewport zoomable layout. It also sets a user agent with an
     * app suffix, which is copied to SpacesApp.userAgent so other requests can send the same
     * string.
     */
    @SuppressWarnings("deprecation")
    private void initWebview(WebView wb) {
        WebSettings settings = wb.getSettings();

        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setAllowContentAccess(true);
            // Cookies can only be added for a known host. When the domain is still unknown,
            // ChooseDomain adds them after a host is picked.
            if (AppAccountManager.getInstance().isAuth() && Const.getDomain() != null) {
                SpacCookieManager.getInstance().addCookie("sid", AppAccountManager.getInstance().getUserSid(), Const.getHost());
                SpacCookieManager.getInstance().addCookie("user_id", Integer.toString(AppAccountManager.getInstance().getUserId()), Const.getHost());
                SpacCookieManager.getInstance().syncDefaultCookieManager();
            }
        }
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setUserAgentString(settings.getUserAgentString() + " SpacesApp/1.4");
        SpacesApp.getInstance().userAgent=settings.getUserAgentString();


        // These setters go through reflection so that a method missing on an older API level is
        // skipped instead of failing. Universal and file-URL cross access stay off, while
        // JavaScript is turned on.
        methodInvoke(settings, "setAllowUniversalAccessFromFileURLs",
                new Class[]{boolean.class}, new Object[]{false});

        methodInvoke(settings, "setAllowFileAccessFromFileURLs",
                new Class[]{boolean.class}, new Object[]{false});

        methodInvoke(settings, "setJavaScriptEnabled",
                new Class[]{boolean.class}, new Object[]{true});


        // Every download the page starts goes through downloadFile and its version and permission
        // handling.
        wb.setDownloadListener(new DownloadListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri=Uri.parse(url);
                downloadFile(uri);
            }
        });

        wb.setWebChromeClient(new MainWebChromeClient(this));
    }

    /**
     * Request codes: 1 answers the Lollipop file chooser, 2 tells the page that video playback
     * ended, and 3 returns a picked file, handled specially on API 19.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch(requestCode) {
            case 1:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Without a pending chooser callback there is nothing to answer, so the result
                    // goes to the superclass instead.
                    if(mFilePathCallback == null) {
                        super.onActivityResult(requestCode, resultCode, intent);
                        return;
                    }
                    Uri[] results = null;

                    // A cancelled pick or empty data leaves results null, which tells the WebView
                    // the chooser was dismissed.
                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                    // The callback is cleared after use because a WebView file callback must not
                    // be answered twice.
                    mFilePathCallback.onReceiveValue(results);
                    mFilePathCallback = null;
                }
                break;
            case 2:
                evaluateJS(webview, "SpacesApp.onVideoPause();void(0);");
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            case 3:
                // Only on API 19, the content URI is turned into a filesystem path through the
                // MediaStore DATA column and handed to the page's onFile hook, together with the
                // size in bytes.
                if (Build.VERSION.SDK_INT == 19) {
                    try {
                        Uri uri = intent.getData();
                        if (uri != null) {
                            ContentResolver cr = this.getContentResolver();
                            Cursor cursor = cr.query(uri, null, null, null, null);
                            if (cursor != null) {
                                try {
                                // This throws if the provider has no DATA column; the outer catch
                                // then prints it and nothing is sent to the page.
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                                int columnSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                                cursor.moveToFirst();
                                String image_path = cursor.getString(column_index);
                                if (image_path != null) {
                                    String fsize = Long.toString(cursor.getLong(columnSize));
                                    SpacesApp.getInstance().filePaths.add(image_path);
                                    // JSONObject.quote escapes the path into a valid JS string
                                    // literal, so quotes or backslashes in file names cannot break
                                    // the script.
                                    webview.evaluateJavascript("SpacesApp.onFile(" + JSONObject.quote(image_path) + ", '" + fsize + "');void(0);", null);
                                }
                                } finally {
                                    cursor.close();
                                }
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // On other versions the upload handler registered through setUploadHandler, if
                    // any, gets the raw result.
                    if (mUploadHandler != null)
                        mUploadHandler.onResult(resultCode, intent);
                    super.onActivityResult(requestCode, resultCode, intent);
                }
            break;
            default:
                super.onActivityResult(requestCode,resultCode,intent);
                break;
        }

    }

    /**
     * Runs script in the page. A null WebView means the activity's own WebView. API 19 and later
     * use evaluateJavascript; older versions fall back to a javascript: URL load.
     */
    public void evaluateJS(WebView wb, String cmd) {
        if (wb == null)
            wb = webview;
        if (Build.VERSION.SDK_INT >= 19) {
            wb.evaluateJavascript(cmd, null);
        } else {
        wb.loadUrl("javascript:" + cmd);
        }
    }

    /**
     * Retry action for the error screen. It reuses the pull-to-refresh logic: a toast when
     * offline, a host probe when no domain is known, otherwise a reload.
     */
    public void refreshClick(View view) {
        if (!SpacesApp.getInstance().isOnline()) {
            SpacesApp.getInstance().showToast(
                    Const.ERROR_DESCR.NOT_AVAIL, 0);
        } else if (Const.getDomain() == null) {
            ChooseDomain(0);
        } else {
            webview.loadUrl(webview.getUrl() != null ? webview.getUrl() : Const.getDomain());
        }
        // Set after the reload starts; showError puts it back to false if the retry also fails.
        errorRefresh = true;
    }

    /**
     * Below API 9 the URI is handed to whatever app views it. Otherwise a DownloadCommand runs
     * once storage write permission is granted, under request code 2.
     */
    public void downloadFile(Uri uri) {
        if (Build.VERSION.SDK_INT < 9) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else {

            DownloadCommand command = new DownloadCommand(this,uri);
            // Request code 2 matches case 2 of onRequestPermissionsResult, which runs the stored
            // command once the grant arrives.
            PermissionUtils.doWithPermissionCheck(this,2,Collections.singletonList
                            (Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    command);
        }
    }

    /**
     * Back is consumed on each press. Below API 21, on a page of the app's own host, the page's
     * SpacesApp.back() decides what happens. Otherwise the WebView history is used, and when that
     * is empty the activity finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK) {
            String url = webview.getUrl();
            String host = url != null ? Uri.parse(url).getHost() : null;
            if (Build.VERSION.SDK_INT < 21 && host != null && host.contains(Const.getHost()))
                evaluateJS(webview, "SpacesApp.back()" + ";void(0);");
            else if(webview.canGoBack())
                webview.goBack();
            else finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs the command stored for the request code once the first permission is granted: 1 for the
     * file chooser, 2 for downloads.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if(grantResults.length>0&& grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    getCommandAfterGranted(1).execute();
                } else if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }

                break;

            case 2:
                if(grantResults.length>0&& grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    getCommandAfterGranted(2).execute();
                }
        }
    }

    /**
     * Makes a uniquely named, empty .jpg in the public Pictures directory. The prefix carries a
     * yyyyMMdd_HHmmss timestamp, and createTempFile adds random digits so two calls within the
     * same second do not collide.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Starts this activity from any Context with optional extras, such as a "type" and "url"
     * bundle for startingIntentProcess.
     */
    public static void startMainActivity(Context context,Bundle bd){
        Intent activity = new Intent(context, MainActivity.class);
        if(bd!=null)
            activity.putExtras(bd);
        // NEW_TASK is required when the context is not an Activity, such as a receiver or the
        // application context.
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activity);
    }

}
