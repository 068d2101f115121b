/*
 * Bridges a WebView page to native Android behaviour for MainActivity: file choosers, console
 * logging, and a prompt-based message channel. Pages on the app's own host call prompt(message,
 * json) and onJsPrompt dispatches on the message to sync the signed-in user, open native
 * activities, toggle fullscreen and pull-to-refresh, make image previews, play video or upload
 * files. Results go back to the page either as the prompt's return string or by running
 * SpacesApp.* callbacks in the WebView. The client shares state with MainActivity
 * (mFilePathCallback, mUploadHandler, webview, swipeRefreshLayout) and with the SpacesApp
 * singleton (userId, filePaths, account and counters).
 */
package com.mt.app.spaces.activities.Main;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.activities.AuthenticatorActivity;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.activities.Main.commands.UploadCommand;
import com.mt.app.spaces.classes.PermissionUtils;
import com.mt.app.spaces.classes.SpacCookieManager;
import com.mt.app.spaces.db.SqlCreator;
import com.mt.app.spaces.fragments.ActionBarFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainWebChromeClient extends WebChromeClient {

    /**
     * Host activity whose upload callbacks, WebView and refresh layout every handler below reads
     * or replaces; it is also the activity finished after native navigation.
     */
    MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    /* API < Lollipop */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // Older WebView entry point with no accept type, so it passes an empty string and falls
        // through to the three-argument form.
        openFileChooser(uploadMsg, "");
    }

    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        // Fills in "filesystem" as the capture mode, the same value the Lollipop path passes to
        // UploadCommand.
        openFileChooser(uploadMsg, acceptType, "filesystem");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // A fresh UploadHandler is stored on the activity for each request so that the activity's
        // result handling can reach the one that opened the chooser.
        activity.mUploadHandler = new UploadHandler(activity);
        activity.mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
    }

    /* Lollipop */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Only one chooser callback can be pending; an older one is answered with null (no files)
        // before it is replaced, so the page that asked first is not left waiting.
        if(activity.mFilePathCallback != null) {
            activity.mFilePathCallback.onReceiveValue(null);
        }
        activity.mFilePathCallback = filePathCallback;

        String[] tmpAcceptTypes = fileChooserParams.getAcceptTypes();
        String acceptTypes = "";
        for(int i = 0; i < tmpAcceptTypes.length; i++) {
            if(tmpAcceptTypes[i] != null && tmpAcceptTypes[i].length() != 0) {
                acceptTypes+=tmpAcceptTypes[i]+";";
            }
        }
        if(acceptTypes.length() == 0) {
            acceptTypes = "*/*";
        }
        // UploadCommand delivers a single Uri, but the Lollipop API expects an array, so this
        // wrapper turns a Uri into a one-element array and a null Uri (cancelled pick) into null,
        // then clears the stored callback so it is answered only once.
        ValueCallback<Uri> uriValueCallback = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(final Uri uri) {
                Uri[] filePathUris = null;
                if(uri != null) {
                    filePathUris = new Uri[]{uri};
                }
                activity.mFilePathCallback.onReceiveValue(filePathUris);
                activity.mFilePathCallback = null;
            }
        };
        // The upload command is handed to PermissionUtils with request code 1 and both
        // storage-read and camera permissions, since picking may involve the gallery or the
        // camera.
        PermissionUtils.doWithPermissionCheck(activity, 1, Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA), new UploadCommand(activity, uriValueCallback, acceptTypes, "filesystem"));
        // Returning true tells WebView the app owns this chooser request and will answer
        // filePathCallback itself.
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Page console output is logged at error level regardless of its own level; the return
        // value is left to the base class.
        Log.e("JS CONSOLE", consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Prompts are only handled when the page's host equals Const.getHost() or is a subdomain
        // of it: for a host h, both h and x.h pass, but a host like xh does not. Every other
        // prompt falls through to the empty answer at the end.
        Uri uri = Uri.parse(url);
        if(uri != null && uri.getHost() != null && (uri.getHost().equals(Const.getHost()) || uri.getHost().endsWith("." + Const.getHost()))) {
            if(message.equals("init")) { // инициализация мобильной версии neoSPACES
                try {
                    JSONObject json = new JSONObject(defaultValue);
                    // nid defaults to 0 when absent, which is treated below as "no signed-in
                    // user".
                    final int jsonUserId = json.optInt("nid", 0);
                    // Work is done only when the page reports a user different from the cached
                    // one, so repeated init calls for the same user skip registration and the
                    // session check.
                    if(jsonUserId != SpacesApp.getInstance().userId) {
                        SpacesApp.getInstance().userId = jsonUserId;
                        if(jsonUserId != 0) {
                            SpacesApp.getInstance().registerGCM(activity);
                            final RequestParams verifyParams = new RequestParams();
                            verifyParams.put("method", "check");
                            // The session check reuses the WebView's own sid cookie, so the API
                            // sees the same session the page is logged in with.
                            verifyParams.put("sid", SpacCookieManager.getInstance().getWebViewCookie("sid"));
                            ApiQuery.post(ApiQuery.getAction("neoapi/session"), verifyParams).onSuccess(new ApiQuery.ApiResponseHandler() {
                                @Override
                                public void handle(int httpStatus, JSONObject json) {
                                    try {
                                        int code = json.getInt("code");
                                        if(code == 0) { // Пользователь авторизован
                                            JSONObject userJson = json.getJSONObject("attributes");
                                            // The account is signed only if the server confirms
                                            // the same nid the page reported; a mismatch is
                                            // ignored and leaves the account untouched.
                                            if (userJson.getInt("nid") == jsonUserId) {
                                                SpacesApp.getInstance().signAccount(userJson.getString("name"), null, userJson);
                                                final RequestParams topParams = new RequestParams();
                                                topParams.put("method", "getTopCounts");
                                                ApiQuery.post(ApiQuery.getAction("neoapi/common"), topParams).onSuccess(new ApiQuery.ApiResponseHandler() {
                                                    @Override
                                                    public void handle(int httpStatus, JSONObject json) {
                                                        try {
                                                            // Counter values are looked up by the
                                                            // ActionBarFragment constants turned into strings,
                                                            // so the response keys must be those numbers as
                                                            // text; one missing key aborts the remaining
                                                            // counters through the catch.
                                                            SpacesApp.getInstance().setTopCount(ActionBarFragment.JOURNAL, json.getInt(Integer.toString(ActionBarFragment.JOURNAL)));
                                                            SpacesApp.getInstance().setTopCount(ActionBarFragment.LENTA, json.getInt(Integer.toString(ActionBarFragment.LENTA)));
                                                            SpacesApp.getInstance().setTopCount(ActionBarFragment.MAIL, json.getInt(Integer.toString(ActionBarFragment.MAIL)));
                                                        } catch (JSONException e) {
                                                            Log.e("ERROR", "get top counters error " + e.toString());
                                                        }
                                                    }
                                                }).execute();
                                            }
                                        }
                                        else if(code == ApiConst.API_CODE.AUTH.ERR_SESSION_NOT_FOUND || code == ApiConst.API_CODE.AUTH.ERR_AUTH_REQUIRED) { // Пользователь не авторизован
                                            SpacesApp.getInstance().clearAccount();
                                        }
                                    } catch (JSONException e) {
                                        Log.e("ERROR", e.toString());
                                    }

                                }
                            }).execute();
                        }
                        else {
                            // With nid 0 the device is marked as not registered on the server for
                            // push, so a later sign-in can register again.
                            GCMRegistrar.setRegisteredOnServer(activity, false);
                        }
                    }

                    JSONObject params = new JSONObject();
                    // hideHeader is sent as true only when an account is authenticated and the
                    // app-level flag is set; this reply runs for every parsed init, whether or not
                    // the user changed.
                    params.put("hideHeader", (AppAccountManager.getInstance().isAuth() && SpacesApp.getInstance().hideHeader));
                    activity.evaluateJS(null, "SpacesApp.onParams(" + params.toString() + ");void(0);");
                } catch (JSONException e) {
                    Log.e("JSON", e.toString());
                }
            }
            else if(message.equals("log")) {
                Log.e("ERROR", defaultValue);
            }
            else if(message.equals("go")) {
                // intent holds a native screen to switch to; cancelDefault marks prompts the
                // native side handled without opening one. Together they pick the prompt answer:
                // "1" when handled, "" otherwise.
                Intent intent = null;
                boolean cancelDefault = false;
                try {
                    JSONObject json = new JSONObject(defaultValue);
                    String controller = json.getString("name");
                    String action = json.getString("action");
                    // Routes on the page's controller name and action; unknown pairs leave intent
                    // null and cancelDefault false, so the answer is "".
                    switch (controller) {
                        case "Mail":
                            switch (action) {
                                case "message_list":
                                    if (!json.has("user")) {
                                        intent = new Intent(SpacesApp.getInstance(), MailDialogActivity.class);
                                        // List defaults to 0 and is only used when a Contact id is
                                        // given.
                                        int list = json.optInt("List", 0);
                                        if (json.has("Contact")) {
                                            result.confirm("1");
                                            cancelDefault = true;
                                            // With a Contact id the dialog is opened by
                                            // GetContactTask once the contact is resolved, so the
                                            // direct intent is dropped to avoid starting a second
                                            // screen here.
                                            new GetContactTask().execute(json.getInt("Contact"), list);
                                            intent = null;
                                        }
                                    } else {
                                        result.confirm("1");
                                        cancelDefault = true;
                                        // With a user name the contacts screen is opened instead,
                                        // receiving the name as an extra.
                                        intent = new Intent(SpacesApp.getInstance(), ContactsActivity.class);
                                        intent.putExtra("name", json.getString("user"));
                                    }
                                    break;
                                case "contact_list":
                                    intent = new Intent(SpacesApp.getInstance(), ContactsActivity.class);
                                    if (json.has("List")) {
                                        intent.putExtra("list", json.getInt("List"));
                                    }
                                    break;
                            }
                            break;
                        case "Reg":
                            switch (action) {
                                case "authorization":
                                case "registration":
                                    intent = new Intent(SpacesApp.getInstance(), AuthenticatorActivity.class);
                                    break;
                            }
                            break;
                        case "Index":
                            switch (action) {
                                case "logout":
                                    // Logout is done natively and the page is told it was handled,
                                    // but no screen is opened from here.
                                    cancelDefault = true;
                                    SpacesApp.getInstance().logout(null);
                                    break;
                            }
                            break;
                    }
                    if (intent != null) {
                        // The activity is started from the application context, which Android only
                        // allows with FLAG_ACTIVITY_NEW_TASK; this activity is then finished so
                        // the native screen replaces it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        SpacesApp.getInstance().startActivity(intent);
                        activity.finish();
                        result.confirm("1");
                    }
                    else if(cancelDefault) {
                        result.confirm("1");
                    }
                    else {
                        result.confirm("");
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                }
            }
            else if(message.equals("fullscreen")) {
                try {
                    JSONObject json = new JSONObject(defaultValue);
                    // enable defaults to true, so an empty JSON object turns fullscreen on.
                    boolean enable = json.optBoolean("enable", true);
                    if(enable) {
                        // Below Jelly Bean the window flag is used; from Jelly Bean the system UI
                        // visibility flag is set instead, and from KitKat the status bar is also
                        // made translucent.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        else {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            }
                        }
                        // The action bar is hidden on whatever activity SpacesApp reports as
                        // current, and only if it is an AppActivity, not necessarily on this
                        // activity.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && SpacesApp.getInstance().getCurrentActivity() != null && SpacesApp.getInstance().getCurrentActivity() instanceof AppActivity) {
                            ((AppActivity) SpacesApp.getInstance().getCurrentActivity()).hideActionBar();
                        }
                    }
                    else {
                        // Mirrors the enable branch step by step, clearing the same flags and
                        // revealing the action bar again.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        else {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            }
                        }
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && SpacesApp.getInstance().getCurrentActivity() != null && SpacesApp.getInstance().getCurrentActivity() instanceof AppActivity) {
                            ((AppActivity) SpacesApp.getInstance().getCurrentActivity()).revealActionBar();
                        }
                    }

                } catch(JSONException e) {
                    Log.e("JSON", e.toString());
                }
            }
            else if(message.equals("pullToRefresh")) {
                try {
                    JSONObject json = new JSONObject(defaultValue);
                    // Missing enable again means true, so pull-to-refresh is switched on by
                    // default.
                    boolean enable = json.optBoolean("enable", true);
                    activity.swipeRefreshLayout.setEnabled(enable);
                } catch(JSONException e) {
                    Log.e("JSON", e.toString());
                }
            }
            else if(message.equals("selectFile")) {
                Intent chooseFileIntent = new Intent(Intent.ACTION_PICK);
                chooseFileIntent.setType("*/*");
                // Request code 3 identifies this generic pick when the result comes back to the
                // activity.
                activity.startActivityForResult(Intent.createChooser(chooseFileIntent, "Выбрать файл"), 3);
            }
            else if(message.equals("closeApp")) {
                activity.finish();
            }
            else if(message.equals("getPreview")) {
                try {
                    JSONObject json = new JSONObject(defaultValue);
                    String path = json.getString("file");
                    boolean chosen = false;
                    // Only paths already listed in SpacesApp.filePaths may be previewed, so the
                    // page cannot ask for arbitrary files.
                    for (String p : SpacesApp.getInstance().filePaths) {
                        if (p.equals(path)) {
                            chosen = true;
                            break;
                        }
                    }
                    if (chosen) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // First pass reads only the image size without allocating pixels.
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, bounds);

                        float width_tmp = bounds.outWidth, height_tmp = bounds.outHeight;
                        float targetSize = 80;
                        // The ratio uses the smaller side so the thumbnail covers about 80 px on
                        // its short edge. Example: 800x600 gives min(10, 7.5) = 7.5, scale doubles
                        // 1, 2, 4, 8 and stops at 8, decoding about 100x75. If the size could not
                        // be read the ratio is not positive and scale stays 1.
                        float original_size = Math.min(width_tmp / targetSize, height_tmp / targetSize);
                        // smallest power of two not below the downscale ratio
                        int scale = 1;
                        while (scale < original_size) {
                            scale *= 2;
                        }
                        bounds.inSampleSize = scale;
                        bounds.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, bounds);
                        // A file that cannot be decoded answers the prompt with an empty string
                        // and returns at once.
                        if (bitmap == null) {
                            result.confirm("");
                            return true;
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        // Flag 0 is the default Base64 mode, which wraps lines; the whitespace is
                        // stripped so the text fits inside the single-quoted JS string below.
                        String base64 = Base64.encodeToString(baos.toByteArray(), 0);
                        base64 = base64.replaceAll("\\s+", "");
                        // The preview is only pushed back to the page on exactly KitKat, via
                        // evaluateJavascript with the path JSON-quoted.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                            activity.webview.evaluateJavascript("SpacesApp.onPreview(" + JSONObject.quote(path) + ", '" + base64 + "');void(0);", null);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("JSON", e.toString());
                }
            }
            else if(message.equals("cancelUpload")) {
                // Cancels every request tagged "UPLOAD", the tag the upload branch sets on its
                // request handle.
                ApiQuery.cancelRequestsByTAG("UPLOAD", true);
            }
            else if(message.equals("playVideo")) {
                try {
                    JSONObject json = new JSONObject(defaultValue);
                    String src = json.getString("src");
                    // The source is handed to any installed player as mp4 video.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(src), "video/mp4");
                    // The page is told playback starts before the player is launched:
                    // evaluateJavascript from KitKat, a javascript: URL before it. If no player
                    // exists the exception is only logged, and the page has already been notified.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        activity.webview.evaluateJavascript("SpacesApp.onVideoPlay();void(0);", null);
                    }
                    else {
                        activity.webview.loadUrl("javascript:SpacesApp.onVideoPlay();void(0);");
                    }
                    // Request code 2 marks the return from the external player.
                    activity.startActivityForResult(intent, 2);
                } catch (ActivityNotFoundException e) {
                    Log.e("ERRORA", e.toString());
                } catch (JSONException e) {
                    Log.e("JSON", e.toString());
                }
            }
            else if(message.equals("upload")) {
                // Native uploads are only done on exactly KitKat; on other versions the message is
                // answered with "" and nothing is sent.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    try {
                        JSONObject json = new JSONObject(defaultValue);
                        boolean allow = false;
                        RequestParams params = new RequestParams();
                        String fieldName = json.getString("name");
                        String path = json.getString("file");
                        // The file is attached only if its path is in filePaths and it is an
                        // existing regular file. The path is removed from the list once checked,
                        // so each chosen path can be uploaded once; a failed attach leaves allow
                        // false.
                        if (!SpacesApp.getInstance().filePaths.isEmpty()) {
                            for (String p : SpacesApp.getInstance().filePaths) {
                                if (p.equals(path)) {
                                    File file = new File(path);
                                    if (file.exists() && !file.isDirectory()) {
                                        try {
                                            params.put(fieldName, file);
                                            allow = true;
                                        } catch (FileNotFoundException e) {
                                            // ошибка
                                        }
                                    }
                                }
                            }
                            SpacesApp.getInstance().filePaths.remove(path);
                        }
                        if (allow) {
                            // Every key of the page's params object is copied into the form
                            // request next to the file field.
                            JSONObject uploadParams = json.getJSONObject("params");
                            Iterator<?> keys = uploadParams.keys();
                            while( keys.hasNext() ) {
                                String key = (String)keys.next();
                                params.put(key, uploadParams.get(key));
                            }

                            // The page supplies the target action URL; success passes the response
                            // JSON to the page, failure passes the HTTP status, and progress
                            // passes bytes written and total.
                            ApiQuery uploadQuery = ApiQuery.post(json.getString("action"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                                @TargetApi(Build.VERSION_CODES.KITKAT)
                                @Override
                                public void handle(int httpStatus, JSONObject response) {
                                    activity.webview.evaluateJavascript("SpacesApp.onUploadSuccess(" + response + ");void(0);", null);
                                }
                            }).onFailure(new ApiQuery.ApiResponseHandler() {
                                @TargetApi(Build.VERSION_CODES.KITKAT)
                                @Override
                                public void handle(int httpStatus, JSONObject response) {
                                    activity.webview.evaluateJavascript("SpacesApp.onUploadError(" + httpStatus + ");void(0);", null);
                                }
                            }).onProgress(new ApiQuery.ApiProgressHandler() {
                                @TargetApi(Build.VERSION_CODES.KITKAT)
                                @Override
                                public void handle(long bytesWritten, long totalBytes) {
                                    activity.webview.evaluateJavascript("SpacesApp.onUploadProgress(" + bytesWritten + ", " + totalBytes + ");void(0);", null);
                                }
                            });
                            uploadQuery.execute();
                            // The handle is tagged so cancelUpload can find it; when no handle is
                            // returned the request is not tagged and cannot be cancelled that way.
                            RequestHandle handle = uploadQuery.getHandle();
                            if (handle != null) {
                                handle.setTag("UPLOAD");
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("JSON", e.toString());
                    }
                }
            }
        }
        // Every prompt ends here with an empty answer and true, including prompts from other hosts
        // or with unknown messages, so WebView shows no prompt dialog of its own.
        result.confirm("");
        return true;
    }

    /**
     * Resolves a mail contact from ids[0] (contact id) and ids[1] (list) off the UI thread, then
     * opens the matching screen.
     */
    class GetContactTask extends AsyncTask<Integer, Void, ContactModel> {
        @Override
        protected ContactModel doInBackground(Integer... ids) {
            // The local contact table is tried first; the API is only queried when no row has that
            // _id.
            ContactModel contact = (ContactModel) new SqlCreator.Select().from("contact").where("_id=?", ids[0]).executeSingle(ContactModel.sqlExecutor);
            if(contact == null) {
                RequestParams params = new RequestParams();
                params.put("method", "getContactsByIds");
                params.put("List", ids[1]);
                params.put("CoNtacts", ids[0]);

                ContactResponseHandler task = new ContactResponseHandler(ids[0]);
                // forceSync makes the request finish on this background thread, so the handler has
                // filled its contact before getContact is read; a missing contact gives null.
                ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params).forceSync().onSuccess(task).execute();
                return task.getContact();
            }
            else {
                return contact;
            }
        }

        @Override
        protected void onPostExecute(ContactModel contact) {
            // Runs on the UI thread: a found contact opens the mail dialog with its list and data,
            // otherwise the contacts screen opens; either way this activity is finished.
            super.onPostExecute(contact);
            Intent intent = null;
            if(contact != null) {
                intent = new Intent(SpacesApp.getInstance(), MailDialogActivity.class);
                intent.putExtra("list", contact.getList());
                intent.putExtra("data", contact);
            }
            else {
                intent = new Intent(SpacesApp.getInstance(), ContactsActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SpacesApp.getInstance().startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Collects one contact from a contacts response, keyed by the id as a string; contact stays
     * null if the key is absent or the JSON is malformed.
     */
    class ContactResponseHandler implements ApiQuery.ApiResponseHandler {
        int id;
        ContactModel contact;

        ContactResponseHandler(int id) {
            this.id = id;
        }

        @Override
        public void handle(int httpStatus, JSONObject json) {
            try {
                JSONObject contactJson = json.getJSONObject("contacts");
                if(contactJson.has(Integer.toString(id))) {
                    // The id is looked up as text, e.g. id 42 is read from contacts["42"].
                    contact = new ContactModel(contactJson.getJSONObject(Integer.toString(id)));
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Contact response: " + e.toString());
            }
        }

        public ContactModel getContact() {
            return contact;
        }
    }
}
