/*
 * Serves as the process-wide application object: a static instance that other code reaches through
 * getInstance(), holding shared state and services. onCreate sets that instance, applies the saved
 * host, creates the image executors, resets cookies, registers the logout and active-state
 * receivers and opens the database helper. Sign-in, logout and push registration go through
 * ApiQuery posts whose handlers update the account manager, the cookie manager, GCMRegistrar's
 * server flag and the cached UserModel. The activity lifecycle hooks keep a current-activity
 * reference, which dialogs, action-bar counters and the post-logout restart use. Three image
 * loaders are built lazily and share one configuration recipe, two executors and one disk-cache
 * directory.
 */
package com.mt.app.spaces;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.User.UserModel;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.classes.Observation;
import com.mt.app.spaces.classes.SpacCookieManager;
import com.mt.app.spaces.classes.SpacImageDecoder;
import com.mt.app.spaces.classes.SpacImageLoader;
import com.mt.app.spaces.classes.ThreadPool;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.controllers.ContactsController;
import com.mt.app.spaces.db.SpacDbHelper;
import com.mt.app.spaces.classes.network.SpacImageDownloader;
import com.mt.app.spaces.receivers.ActiveReceiver;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities call the onActivity* hooks below themselves; nothing here registers them as lifecycle
 * callbacks.
 */
public class SpacesApp extends Application {


    /**
     * Set to the application context in onCreate; until then it is null, so showToast and isOnline
     * must not run earlier.
     */
    public Context context;

    public String userAgent;

    /**
     * Static because it is set from the instance in onCreate and then read by every image loader
     * configuration as the disk-cache root.
     */
    public static File CACHE_DIR;

    public String oldHost;

    private Toast currentToast;
    /**
     * Assigned at the top of onCreate, so getInstance() returns null before the application has
     * been created.
     */
    private static SpacesApp INSTANCE;
    public static SpacesApp getInstance(){
        return INSTANCE;
    }

    public Handler getBackgroundHandler() {
        return mBackgroundHandler;
    }



    /**
     * Created and started in the static initializer, so the thread exists as soon as the class
     * loads. GCM registration retries and server-time persistence are posted to it.
     */
    public static HandlerThread mBackgroundThread;
    public static Handler mBackgroundHandler;

    /**
     * Cancels any toast still showing before making a new one, so that at most one toast from this
     * method is visible at a time.
     */
    public void showToast(final String message, final Integer duration){
        if(currentToast != null){
            currentToast.cancel();
        }
        currentToast = Toast.makeText(context, message, duration);
        currentToast.show();
    }
    public void showToast(final int message, final Integer duration){
        this.showToast(getString(message), duration);
    }
    public void cancelToast(){
        if(currentToast != null){
            currentToast.cancel();
            currentToast = null;
        }
    }
    public long pauseTime;

    /**
     * Backed by the native library loaded in the static block. That load is skipped below
     * Honeycomb, so a call there has no library to bind to.
     */
    public native String getSandKey();

    /**
     * Handler on the main looper, returned by getHandler(); _registerGCM posts to it so that the
     * backend registration starts on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    public List<String> filePaths = new ArrayList<String>();

    public MainActivity mainActivity;

    public boolean hideHeader = false;

    /**
     * -1 means the value has not been read from preferences yet; see getAvailableVersionValue.
     */
    private int mAvailableVersionValue = -1;
    private String mAvailableVersionUrl;

    /**
     * Null until first read or set, which tells getServerTimeDiff to load the persisted value
     * once.
     */
    private Integer serverTimeDiff = null;

    /**
     * With the Universal Image Loader constructor, this fades bitmaps in over 1000 ms when they
     * come from the network or the disk cache, but not when they come from the memory cache.
     */
    private FadeInBitmapDisplayer fadeInBitmapDisplayer = new FadeInBitmapDisplayer(1000, true, true, false );

    /**
     * -1 marks the text size as not yet read from preferences.
     */
    private int mTextSize = -1;

    public boolean firstInternetState = false;

    public int userId = 0;

    private int authCode;
    private String authUserString;
    UserModel mUser;
    /**
     * Four slots, indices 0 to 3, filled with zeros by the constructor. setTopCount and
     * getTopCount throw IndexOutOfBoundsException for any other index.
     */
    private ArrayList<Integer> mTopCounts;

    private AppCompatActivity currentActivity;
    /**
     * Unlike currentActivity, this is never cleared, so it still names the most recent activity
     * after that activity pauses or stops.
     */
    private AppCompatActivity lastActivity;


    private SpacImageLoader imageLoader;
    private SpacImageLoader attachmentsImageLoader;
    private SpacImageLoader imageAvatarLoader;
    private SpacImageLoader imageNoDiskCacheLoader;
    /**
     * Five-thread pool for image download tasks. It is shared by every loader built through
     * getImageLoaderConfigurationBuilder and must exist before the first loader is built, which
     * onCreate ensures.
     */
    private ExecutorService imageDownloadExecutor;
    private ExecutorService imageCachedExecutor;

    private SpacesReceiver receiver;
    private ActiveReceiver activeReceiver;

    protected static final String DIFF_TIME = "time";

    private SpacDbHelper mDbHelper;

    static {
        // The native library is loaded only from Honeycomb upward. getSandKey depends on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            System.loadLibrary("spaces");


        mBackgroundThread = new HandlerThread("BackgroundHandler");
        mBackgroundThread.start();
        mBackgroundHandler = new  Handler(mBackgroundThread.getLooper());
    }

    private void initDB(){
        // Runs only from Honeycomb upward. On older devices mDbHelper stays null, and
        // getSpacDbHelper returns null.
        mDbHelper = new SpacDbHelper(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the next line and later code reach the application through
        // getInstance().
        INSTANCE = this;
        SpacesApp.getInstance().context = getApplicationContext();
        final SharedPreferences preferences = getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE);
        String host = preferences.getString("Domain", null);
        if (host != null) {
            // The domain saved in preferences replaces the default host before any cookie or
            // network setup below reads it.
            Const.setHost(host);
        }
        this.CACHE_DIR = StorageUtils.getCacheDirectory(this);

        imageDownloadExecutor = Executors.newFixedThreadPool(5);
        imageCachedExecutor = Executors.newSingleThreadExecutor();
        // Runs after the host is applied, so cookie handling starts from the restored host.
        SpacCookieManager.getInstance().OnAppRestart();

        //// register receivers
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.mt.app.spaces.LOGOUT");
        receiver = new SpacesReceiver(this);
        // Only senders holding the named permission can deliver LOGOUT here. SpacesReceiver then
        // clears the stored user auth.
        registerReceiver(receiver, filter, "com.mtgroup.app.spaces.permission.ACCESS_DATA", null);

        final IntentFilter filterActive = new IntentFilter();
        filterActive.addAction("com.mt.app.spaces.BECAME_ACTIVE");
        filterActive.addAction("com.mt.app.spaces.BECAME_INACTIVE");
        activeReceiver = new ActiveReceiver();
        // BECAME_ACTIVE and BECAME_INACTIVE are the broadcasts sent by onActivityResumed and
        // onActivityPaused.
        registerReceiver(activeReceiver, filterActive, "com.mtgroup.app.spaces.permission.ACCESS_DATA", null);
        //// register receivers

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            initDB();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Both receivers were registered in onCreate. Unregistering them here pairs with that
        // registration.
        unregisterReceiver(receiver);
        unregisterReceiver(activeReceiver);
        // Any failure is logged and swallowed, including the case where the helper is null below
        // Honeycomb.
        try {
            getSpacDbHelper().getWritableDatabase().close();
            getSpacDbHelper().getReadableDatabase().close();
        } catch (Exception e){
            Log.e("ERROR", "DATABASE CLOSE ERROR " +  e.toString());
        }
    }

    /**
     * Returns at once. The GCM checks and registration run later on the background thread, so the
     * caller never blocks on them.
     */
    public static void registerGCM(final Context context){
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                _registerGCM(context);
            }
        });
    }

    public boolean isOnline() {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info, meaning no network, counts as offline. Otherwise a network
        // that is only connecting also counts as online.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    private static void _registerGCM(final Context context){
        try {
            // checkDevice and checkManifest throw when the device or manifest cannot use GCM. The
            // outer catch logs that and stops.
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);

            if (!GCMRegistrar.isRegistered(context)) {
                GCMRegistrar.setRegisteredOnServer(context, false);
                try {
                    GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
                }
                catch (Exception e){
                    // retry with exponential backoff
                    mBackgroundHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _registerGCM(context);
                        }
                    }, (long) (1000 * Math.pow(2, sGcmRegTries++)));
                }

            }
            else if (!GCMRegistrar.isRegisteredOnServer(context) && AppAccountManager.getInstance().isAuth()) {
                getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        SpacesApp.getInstance().registerGcmToBackend(context);
                    }
                });
            }

        }
        catch (Exception e) {
            Log.e("ERROR1", e.toString());
        }
    }
    /**
     * Static and never reset, so the backoff delay keeps growing across calls for the life of the
     * process.
     */
    private static int sGcmRegTries;

    /**
     * Synchronized on the application so two backend registrations cannot interleave. An empty
     * registration ID sends nothing.
     */
    public synchronized void registerGcmToBackend(final Context context) {
        String key = GCMRegistrar.getRegistrationId(context);

        if (!TextUtils.isEmpty(key)) {
            RequestParams params = new RequestParams();
            params.put("method", "addGCMKey");
            params.put("rid", key);
            ApiQuery.post(ApiQuery.getAction("api/auth"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(int statusCode, JSONObject response) {
                    // Only a successful response marks the device as registered on the server. On
                    // failure the flag stays false, so a later _registerGCM run tries again.
                    GCMRegistrar.setRegisteredOnServer(context, true);
                }
            }).execute();
        }
    }

    /**
     * Unlike registration, this does not change GCMRegistrar's registered-on-server flag.
     */
    public synchronized void unRegisterGcmToBackend(final Context context) {
        String key = GCMRegistrar.getRegistrationId(context);

        if (!TextUtils.isEmpty(key)) {
            RequestParams params = new RequestParams();
            params.put("method", "removeGCMKey");
            params.put("rid", key);
            ApiQuery.post(ApiQuery.getAction("api/auth"), params).execute();
        }
    }

    public boolean userSignIn(final String login, final String password) throws Exception {
        // Resets both results before the request. The checks after execute can then tell "no
        // response" (code -1) apart from "error response" (code set, no attributes).
        authCode = -1;
        authUserString = null;
        // Fresh cookies are generated so the login request does not carry a previous session.
        SpacCookieManager.getInstance().regenerateCookies();
        RequestParams params = new RequestParams();
        params.put("method", "login");
        params.put("login", login);
        params.put("password", password);
        String key = GCMRegistrar.getRegistrationId(SpacesApp.getInstance().context);
        if (!TextUtils.isEmpty(key)) {
            // The current push registration ID is sent with the login when there is one, which is
            // why signAccount can mark the device as registered on the server.
            params.put("rid", key);
        }
        ApiQuery.post(ApiQuery.getAction("neoapi/session"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
            @Override
            public void handle(int statusCode, JSONObject response) {
                try {
                    authCode = response.getInt("code");
                    JSONObject object = response.optJSONObject("attributes");
                    if (object != null) {
                        authUserString = object.toString();
                        // Only a response with an attributes object counts as a successful
                        // sign-in. Both authUserString and the stored account come from that
                        // object.
                        signAccount(login, password, object);
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Bad login response: " + e.toString());
                }
            }
        }).onFailure(new ApiQuery.ApiResponseHandler() {
            @Override
            public void handle(int statusCode, JSONObject response) {
                Log.e("ERROR", "STATUS CODE " + Integer.toString(statusCode));
            }
        }).execute();
        // After execute returns, a null authUserString is turned into an exception. Code -1
        // becomes "site not available", code 7 becomes "too often", and any other code gets
        // ApiQuery's text for it. For example, a response with code 7 and no attributes throws
        // with too_often_auth.
        if (authUserString == null) {
            final String error;
            if (authCode == -1) {
                error = getInstance().getString(R.string.site_not_avail);
            } else if (authCode == 7) {
                error = getInstance().getString(R.string.too_often_auth);
            } else {
                error = ApiQuery.getCodeString(authCode);
            }
            throw new Exception(error);
        }
        return true;
    }
    public void signAccount(String name, String password, JSONObject object){
        if(object == null) return;
        // The account is stored first. The sid and user_id cookies below are read back from the
        // account manager, so this order matters.
        AppAccountManager.getInstance().addAccount(name, password, object.toString(), Bundle.EMPTY);
        SpacesApp.getInstance().getUserModel().setAttributes(object);
        GCMRegistrar.setRegisteredOnServer(SpacesApp.this, true);
        SpacCookieManager.getInstance().addCookie("sid", AppAccountManager.getInstance().getUserSid(), Const.getHost());
        SpacCookieManager.getInstance().addCookie("user_id", Integer.toString(AppAccountManager.getInstance().getUserId()), Const.getHost());
        // Copies the cookie store into the default cookie manager, so other HTTP clients in the
        // app see the new session.
        SpacCookieManager.getInstance().syncDefaultCookieManager();

        if(getCurrentActivity() != null && getCurrentActivity() instanceof AppActivity) ((AppActivity)getCurrentActivity()).revealActionBar();
    }

    public void logout(final String rid){
        // Given a null rid, the registration ID is looked up from GCMRegistrar. If the device
        // checks throw, the error is logged and the logout is sent with a null rid.
        String registrationId = rid;
        if (rid == null) {
            try {
                GCMRegistrar.checkDevice(SpacesApp.this.getInstance());
                GCMRegistrar.checkManifest(SpacesApp.this.getInstance());
                registrationId = GCMRegistrar.getRegistrationId(SpacesApp.this.getInstance());
            } catch (RuntimeException e) {
                Log.e("ERRORA", e.toString());
            }
        }

        RequestParams params = new RequestParams();
        params.put("method", "logout");
        params.put("rid", registrationId);
        // The progress dialog shown here is hidden on every handler path below: success, error
        // code, bad JSON and failure.
        Toolkit.showProgressDialog(R.string.loading);

        ApiQuery.post(ApiQuery.getAction("neoapi/session"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
            @Override
            public void handle(int statusCode, JSONObject response) {
                try {
                    // Local account state is cleared only when the server answers with code 0. Any
                    // other code is shown as an error and leaves the user signed in.
                    if (response.getInt("code") == 0) {
                        clearAccount();
                    } else {
                        setError(ApiQuery.getCodeString(response));
                    }
                    Toolkit.hideProgressDialog();
                } catch (JSONException e) {
                    Toolkit.hideProgressDialog();
                    Log.e("ERROR", "Bad logout response: " + e.toString());
                }
            }
        }).onFailure(new ApiQuery.ApiResponseHandler() {
            @Override
            public void handle(int statusCode, JSONObject response) {
                Toolkit.hideProgressDialog();
                setError(getString(R.string.error));
            }
        }).execute();
    }

    public void clearAccount(){
        // Tears down the session in memory, in the account store, in GCM's server flag, in cookies
        // and in contacts. It then zeroes the three header counters and broadcasts LOGOUT.
        authUserString = null;

        SpacesApp.getInstance().getUserModel().clearAttributes();
        AppAccountManager.getInstance().setAccountPassword(null);
        AppAccountManager.getInstance().setAccountUserJson(null);
        AppAccountManager.getInstance().clearUserAuth();
        GCMRegistrar.setRegisteredOnServer(SpacesApp.this, false);
        SpacCookieManager.getInstance().regenerateCookies();
        ContactsController.onLogout();

        // Indices 1 to 3 are reset. Slot 0 keeps its value.
        setTopCount(1, 0);
        setTopCount(2, 0);
        setTopCount(3, 0);

        final Intent sendIntent = new Intent();
        sendIntent.setAction("com.mt.app.spaces.LOGOUT");
        // SpacesReceiver receives this broadcast and calls clearUserAuth again. Other receivers
        // holding the permission can react as well.
        sendBroadcast(sendIntent, "com.mtgroup.app.spaces.permission.ACCESS_DATA");

        // With no foreground activity nothing is restarted. Otherwise MainActivity starts in a new
        // task that replaces the existing one.
        if(getCurrentActivity() == null) return;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | SpacesApp.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Builds the model lazily from the stored account JSON, and only while signed in. It returns
     * null when signed out and no model exists yet. After logout the same instance is kept with
     * its attributes cleared.
     */
    public synchronized UserModel getUserModel(){
        if(mUser == null && AppAccountManager.getInstance().isAuth()){
            mUser = new UserModel(AppAccountManager.getInstance().getAccountUserJson());
        }
        return mUser;
    }

    public void onActivityCreated(AppCompatActivity activity, Bundle savedInstanceState) {
        this.setCurrentActivity(activity);
    }
    public void onActivityDestroyed(AppCompatActivity activity) {
        this.clearCurrentActivity(activity);
    }
    /**
     * The activity is cleared before INACTIVE is broadcast, so ActiveReceiver sees a state with no
     * current activity.
     */
    public void onActivityPaused(AppCompatActivity activity) {
        this.clearCurrentActivity(activity);


        final Intent sendIntent = new Intent();
        sendIntent.setAction("com.mt.app.spaces.BECAME_INACTIVE");
        sendBroadcast(sendIntent, "com.mtgroup.app.spaces.permission.ACCESS_DATA");
    }
    public void onActivitySaveInstanceState(AppCompatActivity activity, Bundle outState) {

    }
    /**
     * Sets the current activity before broadcasting ACTIVE, the mirror of onActivityPaused.
     */
    public void onActivityResumed(AppCompatActivity activity) {
        this.setCurrentActivity(activity);

        final Intent sendIntent = new Intent();
        sendIntent.setAction("com.mt.app.spaces.BECAME_ACTIVE");
        sendBroadcast(sendIntent, "com.mtgroup.app.spaces.permission.ACCESS_DATA");
    }
    /**
     * Stop also clears, in case a stop arrives without a matching pause being recorded.
     */
    public void onActivityStopped(AppCompatActivity activity) {
        this.clearCurrentActivity(activity);
    }
    public void onActivityStarted(AppCompatActivity activity) {

    }

    /**
     * Both references are set together. Only currentActivity is cleared later, which is what lets
     * isForeground and getLastActivity differ.
     */
    public void setCurrentActivity(AppCompatActivity activity) {
        currentActivity = activity;
        lastActivity = activity;
    }
    public boolean isForeground() {
        return currentActivity != null;
    }
    public AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }
    public AppCompatActivity getLastActivity() {
        return lastActivity;
    }
    /**
     * Clears only when the caller is the activity held. For example, when A starts B, B resumes
     * before A stops, so A's onStop must not clear B.
     */
    public void clearCurrentActivity(AppCompatActivity activity) {
        if (activity == currentActivity)
            currentActivity = null;
    }

    public Handler getHandler() {
        return handler;
    }


    /**
     * The dialog is built on getCurrentActivity(); with no current activity the message is shown
     * as a toast instead.
     */
    public void setError(String message) {
        if (SpacesApp.this.getCurrentActivity() == null) {
            showToast(message, Toast.LENGTH_LONG);
            return;
        }
        new AlertDialog.Builder(SpacesApp.this.getCurrentActivity())
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Built once on first use. It shares the executors and disk-cache directory with the other
     * loaders but gets its own memory cache from the builder.
     */
    public SpacImageLoader getImageAvatarLoader(){
        if (imageAvatarLoader == null) {
            imageAvatarLoader = new SpacImageLoader();
            ImageLoaderConfiguration imageLoaderConfiguration = getImageLoaderConfigurationBuilder(getImageAvatarDisplayImageOptions().build()).build();
            imageAvatarLoader.init(imageLoaderConfiguration);
        }
        return imageAvatarLoader;
    }

    public ImageLoaderConfiguration.Builder getImageLoaderConfigurationBuilder(DisplayImageOptions options){
        ImageLoaderConfiguration.Builder builder;
        int memoryClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
        // One eighth of the per-app memory class, in bytes. With a memory class of 64 MB this is
        // 64 * 1024 * 1024 / 8 = 8388608 bytes, about 8 MB per loader.
        int memoryCache = 1024 * 1024 * memoryClass / 8;
        builder = new ImageLoaderConfiguration.Builder(SpacesApp.this)
                .defaultDisplayImageOptions(options)
                .taskExecutor(imageDownloadExecutor)
                .taskExecutorForCachedImages(imageCachedExecutor)
                .memoryCache(new UsingFreqLimitedMemoryCache(memoryCache))
                .discCache(new TotalSizeLimitedDiscCache(CACHE_DIR, 52428800))
                .imageDecoder(new SpacImageDecoder(true))
                .imageDownloader(new SpacImageDownloader(SpacesApp.this))
                ;

        return builder;
    }
    public DisplayImageOptions.Builder getImageAvatarDisplayImageOptions(){
        // Starts from the common options and then overrides the empty-URI and failure images with
        // the avatar placeholder. Later builder calls replace the earlier ones.
        return getDisplayImageOptionsBuilder()
                .showImageOnLoading(android.R.color.transparent)
                .showImageForEmptyUri(R.drawable.ic_empava)
                .showImageOnFail(R.drawable.ic_empava);
    }
    public DisplayImageOptions.Builder getDisplayImageOptionsBuilder(){
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image)
                .resetViewBeforeLoading(true)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                ;
    }

    /**
     * Loaded from default preferences once, with 0 when nothing is saved, and then served from
     * memory.
     */
    public int getServerTimeDiff() {
        if (serverTimeDiff == null) {
            serverTimeDiff = PreferenceManager.getDefaultSharedPreferences(SpacesApp.getInstance()).getInt(DIFF_TIME, 0);
        }
        return serverTimeDiff;
    }

    public void setServerTimeDiff(final int serverTime) {
        // Local seconds minus server seconds. A local clock reading 1000100 and a server value of
        // 1000000 gives 100, meaning the device runs 100 seconds ahead.
        final int time = (int) (new Date().getTime() / 1000 - serverTime);
        // Unboxed comparison: a write to preferences is posted only when the value is new or has
        // changed.
        if (serverTimeDiff == null || serverTimeDiff != time) {
            serverTimeDiff = time;
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    PreferenceManager.getDefaultSharedPreferences(SpacesApp.getInstance()).edit().putInt(DIFF_TIME, time).commit();
                }
            });
        }
    }

    /**
     * Requires a signed-in user, because getUserModel() returns null otherwise.
     */
    public String getCk() {
        // The check key comes from the cached user model.
        return getUserModel().getCk();
    }

    public SpacImageLoader getImageLoader(){
        if (imageLoader == null) {
            imageLoader = new SpacImageLoader();
            // The general loader shows no_image while loading, as well as for empty URIs and
            // failures.
            ImageLoaderConfiguration imageLoaderConfiguration = getImageLoaderConfigurationBuilder(getDisplayImageOptionsBuilder().showImageOnLoading(R.drawable.no_image).build()).build();
            imageLoader.init(imageLoaderConfiguration);
        }

        return imageLoader;
    }
    public SpacImageLoader getAttachmentsImageLoader(){
        if (attachmentsImageLoader == null) {
            attachmentsImageLoader = new SpacImageLoader();
            // Attachments fade in through the shared displayer instead of showing a loading
            // placeholder.
            ImageLoaderConfiguration config = getImageLoaderConfigurationBuilder(getDisplayImageOptionsBuilder().displayer( SpacesApp.getInstance().getFadeInBitmapDisplayer()).build()).build();
            attachmentsImageLoader.init(config);
        }
        return attachmentsImageLoader;
    }
    public String getSid() {
        final cz.msebera.android.httpclient.client.CookieStore mCookieStore =  SpacCookieManager.getInstance().getCookies();
        // Scans the cookie store for the first cookie named sid. It returns an empty string when
        // none is present.
        for (Cookie cookie: mCookieStore.getCookies()) {
            if(cookie.getName().equals("sid")){
                return cookie.getValue();
            }
        }
        return "";
    }

    public FadeInBitmapDisplayer getFadeInBitmapDisplayer() {
        return fadeInBitmapDisplayer;
    }
    /**
     * Static nested class holding only a weak reference, so the registered receiver does not keep
     * the application strongly reachable.
     */
    private static class SpacesReceiver extends BroadcastReceiver {
        private WeakReference<SpacesApp> mApp;

        public SpacesReceiver(SpacesApp app) {
            mApp = new WeakReference<SpacesApp>(app);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final SpacesApp app = mApp.get();
            if (app == null) {
                return;
            }
            if ("com.mt.app.spaces.LOGOUT".equals(intent.getAction())) {
                AppAccountManager.getInstance().clearUserAuth();
            }
        }
    }

    public int getTextSize(){
        // Read once from the "textSize" preference, with "16" when unset. Integer.valueOf throws
        // NumberFormatException if the saved string is not a number.
        if(mTextSize == -1) mTextSize = Integer.valueOf(getSharedPreferences().getString("textSize", "16"));
        return mTextSize;
    }

    public SpacDbHelper getSpacDbHelper(){
        return mDbHelper;
    }

    /**
     * Updates memory and notifies observers at once. The preferences write runs later on the
     * ThreadPool, so readers in this process see the new values before they are persisted.
     */
    public void setNewVersion(final int version, final String url){
        mAvailableVersionValue = version;
        mAvailableVersionUrl = url;
        Observation.getInstance().post(Observation.ACTION_NEW_VERSION_CHANGED);
        ThreadPool.post(new Runnable() {
            @Override
            public void run() {
                getSharedPreferences().edit()
                        .putInt(UPGRADE_CODE, version)
                        .putString(UPGRADE_URL, url)
                        .commit();
            }
        });

    }

    public int getAvailableVersionValue(){
        // Reads from preferences only while the cached value is -1. If nothing is saved, it stays
        // -1 and preferences are read again on the next call.
        if(mAvailableVersionValue == -1) mAvailableVersionValue = (getSharedPreferences().getInt(UPGRADE_CODE, -1));
        return mAvailableVersionValue;
    }

    public String getAvailableVersionUrl(){
        // Caches the URL after the first read. A missing preference becomes an empty string, which
        // stops later reads.
        if(mAvailableVersionUrl == null) mAvailableVersionUrl = (getSharedPreferences().getString(UPGRADE_URL, ""));
        return mAvailableVersionUrl;
    }

    public SharedPreferences getSharedPreferences(){
        // Same preferences file that onCreate reads the saved host from.
        return getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE);
    }

    public SpacesApp(){
        // Runs before onCreate, so the counters exist even for code that reads them early.
        mTopCounts = new ArrayList<Integer>(Arrays.asList(0, 0, 0, 0));
    }
    public void setTopCount(int index, int count){
        mTopCounts.set(index, count);
        // When an activity is current it must be an AppActivity for this cast. The counter is
        // pushed to its action bar only if that bar is the default one.
        if(getCurrentActivity() != null && ((AppActivity)getCurrentActivity()).haveDefaultActionBar()){
            ((AppActivity)getCurrentActivity()).setActionBarCount(index, count);
        }
    }
    public int getTopCount(int index){
        return mTopCounts.get(index);
    }
    public void startNewActivity(Class<?> clazz){
        startNewActivity(clazz, null);
    }
    public void startNewActivity(Class<?> clazz, Bundle bundle){
        Intent intent = new Intent(getInstance(), clazz);
        if(bundle != null) intent.putExtras(bundle);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getInstance().startActivity(intent);
    }
    public static final int FLAG_ACTIVITY_CLEAR_TASK = Intent.FLAG_ACTIVITY_CLEAR_TASK;
    public static final String UPGRADE_CODE = "upcode";
    public static final String UPGRADE_URL = "upurl";

    /**
     * Packs the page URL, the restore type and the no-auth flag into a bundle.
     * MainActivity.startMainActivity reads these extras.
     */
    public void startMainWithURL(final String urlPage, final boolean noAuth){
        final Bundle bundle = new Bundle();
        bundle.putString("url", urlPage);
        bundle.putInt("type", MainActivity.RESTORE_INTENT);
        bundle.putBoolean("no_auth", noAuth);
        MainActivity.startMainActivity(getInstance(), bundle);
    }
}
