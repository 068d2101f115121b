/*
 * Builds HTTP requests to the site API, sends them and routes the replies to handlers supplied by
 * the caller. A query is created by post() or get(), set up through chained setters, then sent by
 * execute(). Depending on the setup and the thread, the request goes through a shared non-blocking
 * loopj client, a shared blocking loopj client, OkHttp when a raw Callback is set, or
 * HttpURLConnection on SDK 8 and below. Every path sends the domain cookie from the WebView
 * CookieManager, the user agent, any extra headers and an x-proxy header. A static table maps
 * numeric API error codes to string resources for getCodeString.
 */
package com.mt.app.spaces.Api;

import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.Paginator;
import com.mt.app.spaces.classes.SpacCookieManager;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiQuery
{
    /**
     * Request kinds, set only by post() or get(); executeNow compares method against these two
     * values and sends nothing for any other value.
     */
    private static final int POST = 0x01;
    private static final int GET = 0x02;
    /**
     * Both loopj clients are static and shared by every query. Their headers are cleared and set
     * again for each request, which is why execute() holds a lock on syncClient for calls made off
     * the main thread.
     */
    private static AsyncHttpClient asyncClient;
    private static AsyncHttpClient syncClient;
    private static OkHttpClient okClient = new OkHttpClient();

    /**
     * Maps an API error code to a string resource id; it is filled once in the static block.
     */
    private static SparseIntArray codeStrings = new SparseIntArray();

    /**
     * When true, execute() takes the blocking path and the lock even on the main thread.
     */
    private boolean forceSync = false;
    private AsyncHttpResponseHandler specialHandler = null;
    /**
     * When set, this takes priority over every other path. The request is always an OkHttp GET,
     * and the method and params fields are not used.
     */
    private Callback responseCallback = null;
    /**
     * Query-string parameters, appended to the action URL on the loopj and OkHttp paths for both
     * GET and POST.
     */
    private RequestParams getParams = null;

    private String ua;
    private Map<String, String> headers = new HashMap<>();

    public interface ApiResponseHandler
    {
        void handle(int statusCode, JSONObject response);
    }

    public interface ApiProgressHandler
    {
        void handle(long bytesWritten, long totalSize);
    }

    /**
     * Group classes or constants that have no matching resource make getField throw. The empty
     * catch swallows that, so the code stays unmapped.
     */
    static
    {
        // Map each API error code to the string resource named <Group>_<Constant>
        for (Class<?> cl : ApiConst.API_CODE.class.getClasses())
        {
            String typeName = cl.getSimpleName();
            for (Field locField : cl.getFields()) {
                try {
                    String locName = locField.getName();
                    Field stringField = R.string.class.getField(typeName+"_"+locName);
                    // For example, MAIL.ERR_SPAM_CONTROL (2003) maps to the id in
                    // R.string.MAIL_ERR_SPAM_CONTROL if that field exists.
                    codeStrings.put(locField.getInt(null), stringField.getInt(null));
                } catch (Exception e) { }
            }
        }

        // syncClient is a SyncHttpClient, so its get/post calls block until the response is
        // handled, and its handler runs on the calling thread.
        asyncClient = new AsyncHttpClient();
        syncClient = new SyncHttpClient();

        asyncClient.setEnableRedirects(true);
        syncClient.setEnableRedirects(true);
    }

    private String action;
    private RequestParams params;
    private ApiResponseHandler successHandler;
    private ApiResponseHandler failHandler;
    private ApiProgressHandler progressHandler;
    private RequestHandle rHandle;
    private int method;

    public void setUserAgent(String val)
    {
        ua = val;
    }

    /**
     * Appends the method path and a trailing slash to Const.getDomain(). For example,
     * API_ACTION.MAIL becomes domain + "neoapi/mail/".
     */
    public static String getAction(String method)
    {
        return Const.getDomain() + method + "/";
    }

    /**
     * Both clients are cancelled because a tagged request may have gone through either one,
     * depending on the thread it was started from.
     */
    public static void cancelRequestsByTAG(Object tag, boolean mayInterruptIfRunning) {
        asyncClient.cancelRequestsByTAG(tag, mayInterruptIfRunning);
        syncClient.cancelRequestsByTAG(tag, mayInterruptIfRunning);
    }

    public ApiQuery forceSync() {
        this.forceSync = true;
        return this;
    }

    /**
     * A special handler replaces the built-in JSON handler. The success, failure and progress
     * handlers set on this query, and the server-time update, are then not run by this class.
     */
    public ApiQuery setResponseHandler(AsyncHttpResponseHandler specialHandler) {
        this.specialHandler = specialHandler;
        return this;
    }

    /**
     * execute() then runs the GET with OkHttp and hands the raw response or failure to this
     * callback; under forceSync, before it returns.
     */
    public ApiQuery setResponseCallback(Callback responseCallback) {
        this.responseCallback = responseCallback;
        return this;
    }

    /**
     * Requests the page after the current one: current page 2 puts 3 under the paginator's page
     * parameter. If the paginator is not set, nothing is added. A later setGetParams call discards
     * this value.
     */
    public ApiQuery setPagination(Paginator paginator) {
        if (paginator.isSet()) {
            if (getParams == null) getParams = new RequestParams();
            getParams.put(paginator.getPageParam(), paginator.getCurrentPage()+1);
        }

        return this;
    }

    /**
     * The user agent is read from the app instance when the query is created, not when it is sent.
     */
    public static ApiQuery post(String action, RequestParams params)
    {
        ApiQuery post = new ApiQuery();
        post.params = params;
        post.action = action;
        post.setUserAgent(SpacesApp.getInstance().userAgent);
        post.method = POST;
        return post;
    }

    public static ApiQuery get(String action)
    {
        ApiQuery get = new ApiQuery();
        get.action = action;
        get.setUserAgent(SpacesApp.getInstance().userAgent);
        get.method = GET;
        return get;
    }

    /**
     * Returns "" when "code" is missing or not an int. A code with no entry also gives "", because
     * SparseIntArray returns resource id 0 for absent keys.
     */
    public static String getCodeString(JSONObject jerror)
    {
        String errStr = "";
        try {
            // A missing or non-int "code" throws JSONException, which is logged, and "" is
            // returned.
            int codeInt = jerror.getInt("code");
            // For 2002 the server's own "message" text is shown instead of a resource string.
            if (codeInt == ApiConst.API_CODE.MAIL.ERR_MESSAGE_ERROR)
                errStr = jerror.getString("message");
            else if (codeStrings.get(codeInt) != 0)
                errStr = SpacesApp.getInstance().getString(codeStrings.get(codeInt));
        } catch (JSONException e) {
            Log.e("ERROR", "Parsing error problem " + e.toString());
        }

        return errStr;
    }

    /**
     * A code with no entry gives "". For example, 9007 has no constant, so getCodeString(9007)
     * returns "".
     */
    public static String getCodeString(int code) {
        int resId = codeStrings.get(code);
        return resId != 0 ? SpacesApp.getInstance().getString(resId) : "";
    }

    public ApiQuery addHeader(String name, String val) {
        headers.put(name, val);
        return this;
    }

    /**
     * Every exception is logged and swallowed, and in that case neither handler is called. Off
     * the main thread the blocking client (its headers) and the cookies are shared by every
     * worker, so the workers' queries run one at a time.
     */
    public void execute()
    {
        // On the main thread the non-blocking client returns at once, so no lock is taken there.
        if (Looper.myLooper() == Looper.getMainLooper() && !forceSync) {
            executeNow();
        } else synchronized (syncClient) {
            executeNow();
        }
    }

    private void executeNow()
    {
        try {
            // The order of checks gives priority to a raw Callback, then the loopj clients, then
            // HttpURLConnection on old SDKs.
            if (responseCallback != null) {
                executeWithCallback();
            } else if (Build.VERSION.SDK_INT > 8) {
                // Off the main thread, or when forced, use the blocking client
                AsyncHttpClient client = Looper.myLooper() == Looper.getMainLooper() && !forceSync ? asyncClient : syncClient;

                // Clears the headers left on the shared client by the previous query before this
                // query's headers are added.
                client.removeAllHeaders();
                synchronized (SpacCookieManager.class) { // the main thread's queries sync the cookies too
                    SpacCookieManager.getInstance().syncDefaultCookieManager();
                    client.addHeader("Cookie", CookieManager.getInstance().getCookie(Const.getDomain()));
                }
                // The user agent persists on the shared client, so a query with a null ua sends
                // whatever agent an earlier query set.
                if (ua != null)
                    client.setUserAgent(ua);
                for (String key : headers.keySet())
                    client.addHeader(key, headers.get(key));
                client.addHeader("x-proxy", "spaces");

                if (method == POST)
                {
                    // Passing false to getUrlWithQueryString leaves the URL unencoded when
                    // getParams are appended.
                    rHandle = client.post(getParams != null ? AsyncHttpClient.getUrlWithQueryString(false, action, getParams) : action, params, specialHandler != null ? specialHandler : new JsonHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                        {
                            // Only the POST handler passes the server's "time" field to
                            // setServerTimeDiff.
                            if (response.has("time") && !response.isNull("time"))
                            {
                                try
                                {
                                    SpacesApp.getInstance().setServerTimeDiff(response.getInt("time"));
                                }
                                catch (JSONException ignored) { /* ToDo: что делать если не получилось распарсить время */ }
                            }
                            if (successHandler != null)
                                successHandler.handle(statusCode, response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response)
                        {
                            // A POST failure reaches failHandler only when the body parsed as a
                            // JSON object. The GET handler below passes a null response through.
                            if (failHandler != null && response != null)
                                failHandler.handle(statusCode, response);
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            if (progressHandler != null)
                                progressHandler.handle(bytesWritten, totalSize);
                        }
                    });
                }
                else if (method == GET)
                {
                    rHandle = client.get(getParams != null ? AsyncHttpClient.getUrlWithQueryString(false, action, getParams) : action, specialHandler != null ? specialHandler : new JsonHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                        {
                            if (successHandler != null)
                                successHandler.handle(statusCode, response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response)
                        {
                            if (failHandler != null)
                                failHandler.handle(statusCode, response);
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            if (progressHandler != null)
                                progressHandler.handle(bytesWritten, totalSize);
                        }
                    });
                }
            } else {
                // The request is built by hand and runs synchronously on the calling thread.
                // getParams are not added on this path.
                URL url = new URL(action);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                if (method == POST)
                    urlConnection.setRequestMethod("POST");
                else if (method == GET)
                    urlConnection.setRequestMethod("GET");
                SpacCookieManager.getInstance().syncDefaultCookieManager();
                urlConnection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(Const.getDomain()));
                for (String key : headers.keySet())
                    urlConnection.setRequestProperty(key, headers.get(key));
                urlConnection.setRequestProperty("x-proxy", "spaces");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                if (ua != null)
                    urlConnection.setRequestProperty("User-Agent", ua);

                String data = params.toString();

                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                OutputStream wr = urlConnection.getOutputStream();
                wr.write(data.getBytes("UTF-8"));

                urlConnection.connect();

                InputStream in = urlConnection.getInputStream();
                // The "\A" delimiter reads the whole stream as one token. An empty body gives "",
                // and new JSONObject("") then throws, which is caught below.
                Scanner s = new Scanner(in).useDelimiter("\\A");
                String res = s.hasNext() ? s.next() : "";

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (successHandler != null)
                        successHandler.handle(urlConnection.getResponseCode(), new JSONObject(res));
                } else {
                    if (failHandler != null)
                        failHandler.handle(urlConnection.getResponseCode(), new JSONObject(res));
                }

                urlConnection.disconnect();
            }
        } catch (Exception e) {
            Log.e("ERROR3", e.toString());
        }
    }

    /**
     * GET with the same cookie and headers as the clients above send.
     */
    private void executeWithCallback() {
        Request.Builder builder = new Request.Builder().url(getParams != null ? AsyncHttpClient.getUrlWithQueryString(false, action, getParams) : action);
        String cookie;
        synchronized (SpacCookieManager.class) {
            SpacCookieManager.getInstance().syncDefaultCookieManager();
            cookie = CookieManager.getInstance().getCookie(Const.getDomain());
        }
        // Unlike the loopj paths, a null cookie is left out rather than sent.
        if (cookie != null)
            builder.addHeader("Cookie", cookie);
        // header() replaces any existing User-Agent, while addHeader() appends.
        if (ua != null)
            builder.header("User-Agent", ua);
        for (String key : headers.keySet())
            builder.addHeader(key, headers.get(key));
        builder.addHeader("x-proxy", "spaces");

        // As with the clients above: queued on the main thread unless forced, else run here.
        Call call = okClient.newCall(builder.build());
        if (Looper.myLooper() == Looper.getMainLooper() && !forceSync) {
            // OkHttp runs the callback on its own worker thread, not on the main thread.
            call.enqueue(responseCallback);
        } else {
            // responded tells apart an IOException from execute(), which means no response and is
            // reported to onFailure, from one thrown inside onResponse or when the response is
            // closed, which is only logged.
            boolean responded = false;
            try (Response response = call.execute()) {
                responded = true;
                responseCallback.onResponse(call, response);
            } catch (IOException e) {
                if (!responded)
                    responseCallback.onFailure(call, e);
                else
                    Log.e("ERROR3", e.toString());
            }
        }
    }

    /**
     * The built-in handlers read these fields when the response arrives. On the blocking paths
     * they must therefore be set before execute().
     */
    public ApiQuery onSuccess(ApiResponseHandler handler)
    {
        successHandler = handler;
        return this;
    }

    public ApiQuery onFailure(ApiResponseHandler handler)
    {
        failHandler = handler;
        return this;
    }

    public ApiQuery onProgress(ApiProgressHandler handler) {
        progressHandler = handler;
        return this;
    }

    /**
     * Set only on the loopj paths. It stays null for the OkHttp and HttpURLConnection paths,
     * before execute(), or if an exception happened first.
     */
    public RequestHandle getHandle() {
        return rHandle;
    }

    /**
     * Replaces the whole parameter set, including a page added earlier by setPagination.
     */
    public ApiQuery setGetParams(RequestParams getParams) {
        this.getParams = getParams;
        return this;
    }
}
