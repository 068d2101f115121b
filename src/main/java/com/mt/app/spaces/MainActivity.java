/*
 * Hosts a single WebView page inside a view flipper whose second child is an error screen, and
 * wires the page to the platform: file choosers, downloads, back navigation, notification taps and
 * network changes. onCreate builds the views and either loads the stored domain or calls
 * ChooseDomain, which probes each host in the hosts array in turn and stores the first that
 * answers with a cross-domain policy. onPause and onResume must stay paired because one registers
 * the connectivity receiver and the other unregisters it, and they also cancel or arm a daily
 * reminder alarm. Permission requests park their follow-up work in fields or in commandsForGranted
 * until onRequestPermissionsResult picks it up by request code.
 */
package com.mt.app.spaces;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class MainActivity extends Activity {


    public WebView webview;

    /**
     * Filled in by other code before a file chooser opens and answered once in onActivityResult or
     * onRequestPermissionsResult, then set back to null so a later chooser is not answered with
     * stale results.
     */
    public ValueCallback<Uri[]> mFilePathCallback;
    UploadHandler mUploadHandler;

    ConnectionChangeReceiver connectionChangeReceiver;
    SwipeRefreshLayout swipeRefreshLayout;

    View mainView, errorView;
    ViewFlipper flipper;

    /**
     * Set to true by refreshClick and cleared by showError, so it is true only while a manual
     * retry from the error screen has not yet failed again.
     */
    Boolean errorRefresh = false;

    private Uri downloadingFileUri;

    public UploadHandler getUploadHandler() {
        return mUploadHandler;
    }

    public void setUploadHandler(UploadHandler mUploadHandler) {
        this.mUploadHandler = mUploadHandler;
    }

    public WebView getWebView () {
        return webview;
    }

    /**
     * Keyed by permission request code; holds one pending command per code, so a second put under
     * the same code replaces the first.
     */
    Map<Integer, Command> commandsForGranted = new HashMap<Integer, Command>();

    public void addCommandAfterGranted(Integer type, Command command) {
        commandsForGranted.put(type, command);
    }

    public Command popCommandAfterGranted(Integer type) {
        return commandsForGranted.remove(type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this activity on the app singleton so code outside the activity can reach the
        // WebView and its handlers.
        SpacesApp.INSTANCE.mainActivity = this;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainView = inflater.inflate(R.layout.main, null);
        errorView = inflater.inflate(R.layout.error, null);
        View allView = inflater.inflate(R.layout.flipper, null);
        flipper = ((ViewFlipper) allView.findViewById(R.id.flipper));
        // Child index 0 is the page and index 1 is the error screen; showError relies on these
        // fixed positions.
        flipper.addView(mainView, 0);
        flipper.addView(errorView, 1);

        flipper.setDisplayedChild(0);

        setContentView(allView);



        webview = (WebView) mainView.findViewById(R.id.web_view);

        webview.setWebViewClient(new MainWebViewClient(this));
        initWebview(webview);

        if (Build.VERSION.SDK_INT >= 9) {
            swipeRefreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull-to-refresh while offline only shows a toast and stops the spinner,
                    // since nothing is loaded that would stop it later.
                    if(!SpacesApp.INSTANCE.isOnline()) {
                        SpacesApp.INSTANCE.showToast(Const.ERROR_DESCR.NOT_AVAIL, Toast.LENGTH_SHORT);
                        errorRefresh = false;
                        if ((Build.VERSION.SDK_INT >= 9) && (swipeRefreshLayout.isRefreshing())) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                    else {

                        // No host has been chosen yet, so probing starts again from the first host
                        // instead of reloading a page.
                        if (Const.getDomain()==null) {
                            ChooseDomain(0);
                        }
                        else
                        {
                            // Reloads whatever URL the WebView currently shows rather than the
                            // home domain.
                            webview.loadUrl(webview.getUrl());

                        }

                    }
                }
            });
        }



        if(!SpacesApp.INSTANCE.isOnline()) {
            showError(Const.ERROR_DESCR.NOT_AVAIL);
        } else
        {
            if (Const.getDomain()==null) {
                ChooseDomain(0);
            }
            else
            {
                webview.loadUrl(Const.getDomain());
            }
        }

        // Only created here; onResume registers it, and onResume always runs after onCreate.
        connectionChangeReceiver = new ConnectionChangeReceiver();
    }

    final String [] hosts = {"portal.example", "mirror.example"};

    // Probes the hosts in order and uses the first one that serves a cross-domain policy
    void  ChooseDomain(final int hostIndex) {
        if(Build.VERSION.SDK_INT > 8) {
            AsyncHttpClient client = new AsyncHttpClient();
            // One retry with a two-second timeout keeps each probe short, since a host that does
            // not answer in time passes control to the next one.
            client.setMaxRetriesAndTimeout(1, 2000);
            client.get(Const.hostToDomain(hosts[hostIndex]) + "crossdomain.xml", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String data) {
                    if (Const.getDomain() == null) {
                        if (data.contains("cross-domain-policy")) {
                            Const.setHost(hosts[hostIndex]);
                            getWebView().loadUrl(Const.getDomain());
                            return;
                        }

                        if (hostIndex < hosts.length - 1) {
                            ChooseDomain(hostIndex + 1);
                        } else {
                            showError(Const.ERROR_DESCR.NOT_AVAIL);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {

                    if(Const.getDomain()==null)                     {
                        if (hostIndex < hosts.length - 1) {
                            ChooseDomain(hostIndex + 1);
                        } else {
                            showError(Const.ERROR_DESCR.NOT_AVAIL);
                        }
                    }
                }
            });
        }
        else {
            // This branch runs only on platform level 8 and below and uses a blocking connection
            // on the calling thread, which here is the main thread.
            HttpURLConnection urlConnection = null;
            try {
                URL actionURL = new URL(Const.hostToWWWDomain(hosts[hostIndex])+ "crossdomain.xml");

                urlConnection = (HttpURLConnection) actionURL.openConnection();
                urlConnection.setReadTimeout(1000);
                urlConnection.connect();
                InputStream is = urlConnection.getInputStream();
                // The delimiter matches only at the very start of input, so next() returns the
                // whole body as one string; an empty body yields "" and the host counts as failed.
                Scanner scanner = new Scanner(is).useDelimiter("\\A");
                String data = scanner.hasNext() ? scanner.next() : "";
                scanner.close();

                if (Const.getDomain()==null) {

                    // Unlike the asynchronous branch, this one also requires status 200 before
                    // trusting the body.
                    if(urlConnection.getResponseCode() == 200 && data.contains("cross-domain-policy")) {
                        Const.setHost(hosts[hostIndex]);
                        getWebView().loadUrl(Const.getDomain());
                    } else {
                        if (hostIndex < hosts.length - 1) {
                            ChooseDomain(hostIndex + 1);
                        } else {
                            showError(Const.ERROR_DESCR.NOT_AVAIL);
                        }
                    }
                }
                urlConnection.disconnect();

            }
            catch(Exception e)
            {
                // Any exception, including a timeout or malformed URL, is treated the same as a
                // host without a policy and moves on to the next index.
                Log.e("ERRORA", "CHOOSE DOMAIN: " + e.toString());
                if (Const.getDomain() == null) {
                    if (hostIndex < hosts.length - 1) {
                        ChooseDomain(hostIndex + 1);
                    } else {
                        showError(Const.ERROR_DESCR.NOT_AVAIL);
                    }
                }
            }
            finally
            {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

        }
}

    @Override
    protected void onPause(){
        super.onPause();
        SpacesApp.INSTANCE.cancelToast();
        webview.stopLoading();
        SpacesApp.INSTANCE.foreground = false;
        // Must stay paired with the registerReceiver call in onResume, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(connectionChangeReceiver);
        // Arms the reminder alarm with id 1 while the app is in the background; onResume cancels
        // the same id.
        scheduleNotification(getApplicationContext(), 0, 1);
    }


    @Override
    protected void onResume(){
        super.onResume();
        SpacesApp.INSTANCE.foreground = true ;
        // Resets the app's first-connectivity flag each time the activity returns to the front,
        // before the receiver is registered again.
        SpacesApp.INSTANCE.firstInternetState = true;
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionChangeReceiver, intentFilter);
        cancelNotification(getApplicationContext(), 0, 1);
    }

    /**
     * Sets an inexact repeating alarm that first fires one day after now and then about once a
     * day, broadcasting to NotificationReceiver with the id in its text extra. The pause time is
     * stored in seconds on the app singleton. The delay argument is not read.
     */
    public static void scheduleNotification(Context context, long delay, int id) {
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra("text", "{notification_type=" + Integer.toString(id) + "}");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // creating a second one, so repeated pauses keep a single alarm per id.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        SpacesApp.INSTANCE.pauseTime = System.currentTimeMillis()/1000;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + AlarmManager.INTERVAL_DAY), AlarmManager.INTERVAL_DAY, broadcast);
    }

    /**
     * Rebuilds a PendingIntent with the same target class and request code as
     * scheduleNotification. PendingIntent matching ignores extras, so this cancels the alarm for
     * that id.
     */
    public static void cancelNotification(Context context, long delay, int id) {
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra("text", "{notification_type=" + Integer.toString(id) + "}");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(broadcast);

    }

    /**
     * Reports to the server that the notification with the given id was opened, sending method
     * androidNotificationGo and the id as Nid. AsyncTask keeps the request off the main thread.
     */
    class GoConfirmTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... args) {
            Integer notificationId = args[0];
            RequestParams rp = new RequestParams();
            rp.put("method", "androidNotificationGo");
            rp.put("Nid", notificationId);
            ApiQuery.post(ApiQuery.getAction("neoapi/common"), rp).execute();
            return null;
        }
    }

    boolean backLoad  = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing id extra yields 0, which means the intent did not come from a notification, so
        // no confirmation is sent.
        int id = intent.getIntExtra("id", 0);
        if(id!=0) {
            GoConfirmTask goConfirmTask = new GoConfirmTask();
            goConfirmTask.execute(id);
        }

        String url = intent.getStringExtra("url");
        // Only http and https URLs are loaded; anything else, including a null or scheme-less
        // string, is ignored.
        if (url != null && isWebUrl(url)) {
           webview.loadUrl(url);
        }

    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Looks up a public method by name that takes one boolean and invokes it with args; the types
     * argument is not used. Any exception is printed and swallowed, and the result is always null.
     */
    private static final Object methodInvoke(
            Object object, String methodName,
            Class<?>[] types,
            Object[] args) {
        try {
            final Method method = object.getClass().getMethod(methodName, Boolean.TYPE);
            method.invoke(object, args);
        }  catch (Exception e) { e.printStackTrace();}
        return null;
    }

    public void showError(CharSequence text) {
        // Stops the pull-to-refresh spinner before switching to the error child, so it does not
        // keep spinning behind the error screen.
        if((Build.VERSION.SDK_INT>=9) && (swipeRefreshLayout.isRefreshing())) {
            swipeRefreshLayout.setRefreshing(false);
        }

        TextView errorTV = (TextView) errorView.findViewById(R.id.error_text);
        errorTV.setText(text);
        flipper.setDisplayedChild(1);
        errorRefresh = false;
    }

    private void initWebview(WebView webview) {
        WebSettings settings = webview.getSettings();
        settings.setAllowFileAccess(true);
        if(Build.VERSION.SDK_INT >= 11)
            settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        // Every load goes to the network instead of the WebView cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);

        // Appends the app tag to the default user agent, then copies the combined string to the
        // app singleton so it holds the suffixed value.
        settings.setUserAgentString(settings.getUserAgentString() + " SpacesApp/1.3.1");
        SpacesApp.INSTANCE.userAgent = settings.getUserAgentString();

        // These settings go through reflection, so a platform whose settings class lacks one of
        // the methods only logs the exception.
        methodInvoke(settings, "setAllowUniversalAccessFromFileURLs", new Class[]{Boolean.TYPE}, new Object[]{false});
        methodInvoke(settings, "setAllowFileAccessFromFileURLs", new Class[]{Boolean.TYPE}, new Object[]{false});
        methodInvoke(settings, "setJavaScriptEnabled", new Class[]{Boolean.TYPE}, new Object[]{true});


        // Every download the page starts is passed to downloadFile, which handles the permission
        // check and the choice of download method.
        webview.setDownloadListener(new DownloadListener() {
            @Override
            @TargetApi(value = Build.VERSION_CODES.GINGERBREAD)
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                downloadFile(uri);
            }
        });

        MainWebChromeClient webChromeClient;
        webChromeClient = new MainWebChromeClient(this);
        webview.setWebChromeClient(webChromeClient);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request code 1 is the file chooser. The callback receives a one-element array with
            // the chosen URI, or null on cancel or empty data, and must be cleared afterwards so
            // the WebView can open another chooser.
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mFilePathCallback == null) {
                        super.onActivityResult(requestCode, resultCode, intent);
                        return;
                    }
                    Uri[] results = null;
                    if (resultCode == Activity.RESULT_OK) {
                        if (intent != null) {
                            String dataString = intent.getDataString();
                            if (dataString != null) {
                                results = new Uri[] {Uri.parse(dataString)};
                            }
                        }
                    }
                    mFilePathCallback.onReceiveValue(results);
                    mFilePathCallback = null;

                }
                break;
            case 2:
                // Request code 2 tells the page through a JavaScript hook that playback has ended.
                evaluateJS(webview, "SpacesApp.onVideoPause();void(0);");
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            case 3:
                // On platform level 19 only, the chosen file's path and size are read from the
                // content resolver and handed to the page; on other levels the result goes to
                // mUploadHandler instead.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    try {
                        Uri uri = intent.getData();
                        if (uri != null) {
                            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                            if(cursor!=null) {
                                try {
                                    // getColumnIndexOrThrow throws if the provider has no data
                                    // column; the outer catch only prints it, so the page receives
                                    // nothing.
                                    int colDataIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                                    int colSizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                                    cursor.moveToFirst();
                                    String path = cursor.getString(colDataIndex);
                                    if(path!=null) {
                                        SpacesApp.INSTANCE.filePaths.add(path);
                                        // JSONObject.quote escapes the path into a valid
                                        // JavaScript string literal; the size goes in as a quoted
                                        // decimal string. The path is also kept in the app's
                                        // filePaths list.
                                        webview.evaluateJavascript("SpacesApp.onFile(" + JSONObject.quote(path) + ", '" + Long.toString(cursor.getLong(colSizeIndex))+ "');void(0);", null);
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT){
                    if (mUploadHandler != null )
                        mUploadHandler.onResult(resultCode, intent);
                    super.onActivityResult(requestCode, resultCode, intent);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * evaluateJavascript exists from platform level 19; older levels run the script by loading a
     * javascript: URL in the same WebView.
     */
    void evaluateJS(final WebView webview, String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.evaluateJavascript(js, null);
        } else {
            webview.loadUrl("javascript:"+js);
        }
    }


    /**
     * Target of the retry button on the error screen; behaves like pull-to-refresh, and then marks
     * that a manual retry is underway.
     */
    public void refreshClick(View v) {
        if(!SpacesApp.INSTANCE.isOnline())
            SpacesApp.INSTANCE.showToast(Const.ERROR_DESCR.NOT_AVAIL, Toast.LENGTH_SHORT);
        else {

            if (Const.getDomain() == null) {
                ChooseDomain(0);

            } else {
                webview.loadUrl(webview.getUrl());
            }
        }

        errorRefresh = true;

    }

    /**
     * On platform level 23 and above without storage permission, the URI is kept and permission is
     * requested with code 2; onRequestPermissionsResult resumes the download. Below level 9 the
     * URI is simply opened with a view intent.
     */
    public void downloadFile(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    // Storing the URI after the request call still works because the permission
                    // result is delivered later, on a later callback.
                    downloadingFileUri = uri;
                } else {
                    startDownloadProcess(uri);
                }
            } else {
                startDownloadProcess(uri);
            }

        }
        else
        {
            Intent i = new Intent("android.intent.action.VIEW", uri);
            startActivity(i);
        }
    }

    @TargetApi(9)
    private void startDownloadProcess(Uri uri) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        try {
            // The file is saved under the public downloads directory with the last segment of the
            // URL path as its name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
            SpacesApp.INSTANCE.showToast("Файл скачивается", Toast.LENGTH_LONG);
        } catch (IllegalStateException e) {
            SpacesApp.INSTANCE.showToast("Ошибка скачивания. " + e.getMessage(), Toast.LENGTH_LONG);
        } catch (IllegalArgumentException e) {
            SpacesApp.INSTANCE.showToast("Ошибка скачивания. " + e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Below platform level 21 the page's own back handler decides what to do;
                        // from level 21 the WebView history is used and the activity finishes at
                        // its first page. Returning true consumes the key in both cases.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            evaluateJS(webview, "SpacesApp.back();void(0);");
                        } else {
                            if (webview.canGoBack()) {
                                webview.goBack();
                            } else {
                                finish();
                            }
                        }
                        return true;
                }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 expects a command stored earlier with addCommandAfterGranted(1, ...). On
            // denial the pending file chooser is answered with null so the page is not left
            // waiting.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Command command = popCommandAfterGranted(1);
                    command.execute();
                } else {
                    if(mFilePathCallback!=null)
                    mFilePathCallback.onReceiveValue(null);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(downloadingFileUri!=null)
                    {
                        startDownloadProcess(downloadingFileUri);
                    }
                }
                // Cleared whether or not permission was granted, so a later grant cannot start an
                // old download.
                downloadingFileUri = null;
                break;
            }
        }
    }

    /**
     * Names the file with a prefix built from the current local time in yyyyMMdd_HHmmss form;
     * createTempFile adds a unique part before the .jpg suffix, so two calls within the same
     * second still get distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

}
