/*
 * Bridges the site loaded in the WebView to native features by serving file-chooser requests and
 * by answering JavaScript prompts that the page uses as a command channel. The older
 * openFileChooser forms chain down to the three-argument one, which hands the request to a new
 * UploadHandler. onShowFileChooser adapts the array callback to that single-Uri path. On API 23
 * and up, when storage or camera permission is missing, it queues an UploadCommand with the same
 * arguments and requests the permissions instead. onJsPrompt treats the prompt message as a
 * command name and the default value as JSON arguments. It acts on the activity's window, refresh
 * layout, WebView and upload client and on app-wide SpacesApp state, and reports results by
 * calling SpacesApp functions in the page's JavaScript.
 */
package com.mt.app.spaces;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Permission.Command.UploadCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainWebChromeClient extends WebChromeClient {
    /**
     * Shared owner of the chooser state: mUploadHandler and mFilePathCallback live on the
     * activity, so they outlast each call here.
     */
    MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    // file upload callback
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {

        // The one- and two-argument forms only fill defaults, an empty accept type and then
        // "filesystem" capture, before reaching the three-argument form.
        openFileChooser(uploadMsg, "");

    }

    // file upload callback
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        openFileChooser(uploadMsg, acceptType, "filesystem");
    }

    // file upload callback
    public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                String acceptType, String capture) {

        // A fresh handler per request replaces any earlier one stored on the activity.
        activity.mUploadHandler = new UploadHandler(activity);
        activity.mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);

    }


    @TargetApi(21)
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {

        // Double check that we don't have any existing callbacks
        if (activity.mFilePathCallback != null) {
            // An unanswered earlier chooser is answered with null first, so that page request is
            // not left waiting.
            activity.mFilePathCallback.onReceiveValue(null);
        }
        activity.mFilePathCallback = filePathCallback;

        String[] accept = fileChooserParams.getAcceptTypes();
        String acceptString = "";
        for(int i=0; i< accept.length; i++){

            if(accept[i] != null && accept[i].length() !=0){
                acceptString+= accept[i]+";";
            }
        }
        // No usable type, including an empty array, falls back to accepting everything.
        if(acceptString.length()==0){
            acceptString = "*/*";
        }



        // Adapts the single-Uri result of the older chooser path to the array callback: a null
        // pick becomes a null array.
        ValueCallback<Uri> oldStyleCallback = new ValueCallback<Uri>() {



            @Override
            public void onReceiveValue(Uri value) {
                Uri[] r = null;
                if(value !=null){
                    r = new Uri[]{value};
                }

                activity.mFilePathCallback.onReceiveValue(r);
                // Cleared after answering so the next onShowFileChooser does not answer it a
                // second time.
                activity.mFilePathCallback = null;
            }
        };


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions must already be granted to open the chooser at once; one missing
            // permission sends both into the request.
            if( ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    ==  PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.CAMERA)
                    ==  PackageManager.PERMISSION_GRANTED){
                openFileChooser(oldStyleCallback, acceptString, "filesystem");
            }else{
                // The command is registered under code 1, the same request code passed to
                // requestPermissions just below.
                activity.addCommandAfterGranted(1, new UploadCommand(activity,oldStyleCallback,acceptString,"filesystem"));
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
            }

        }else{
            openFileChooser(oldStyleCallback, acceptString, "filesystem");
        }


        // Returning true tells the WebView that this client will deliver the result through the
        // callback.
        return true;
    }

    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {

        Uri uri = Uri.parse(url);
        // Commands are accepted only from the configured host or one of its subdomains: with host
        // H, "m.H" passes while "xH" does not, because of the leading dot.
        if(uri!=null && uri.getHost() != null &&(uri.getHost().equals(Const.getHost()) || uri.getHost().endsWith("."+Const.getHost()))){
            if(message.equals("init")){

                try
                {
                    JSONObject JSON = new JSONObject(defaultValue);
                    // A missing "nid" reads as 0. Registration changes only when the id differs
                    // from the stored one: a non-zero id registers for push, and 0 marks the
                    // device unregistered on the server.
                    int jsonUserId =JSON.optInt("nid",0);
                    if(jsonUserId != SpacesApp.INSTANCE.userId){
                        SpacesApp.INSTANCE.userId = jsonUserId;

                        if(jsonUserId !=0){

                            SpacesApp.INSTANCE.registerGCM(activity);
                        }else{
                            GCMRegistrar.setRegisteredOnServer(activity, false);
                        }
                    }

                }
                catch(JSONException e)
                {
                    Log.e("JSON",e.toString());
                }
            }else if(message.equals("fullscreen")){

                try
                {
                    JSONObject JSON = new JSONObject(defaultValue);
                    // A missing "enable" means turn fullscreen on. API 16 and up uses system UI
                    // visibility instead of the window flag, and API 19 and up also toggles the
                    // translucent status bar.
                    boolean enable = JSON.optBoolean("enable", true);

                    if(enable){

                        if(Build.VERSION.SDK_INT <16){
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }else{
                            View _decorView = activity.getWindow().getDecorView();

                            int _systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
                            if(Build.VERSION.SDK_INT >=19){
                                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            }
                            _decorView.setSystemUiVisibility(_systemUiVisibility);
                        }
                    }else{
                        if(Build.VERSION.SDK_INT <16){
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        else{
                            View _decorView = activity.getWindow().getDecorView();

                            int _systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE;
                            if(Build.VERSION.SDK_INT>=19){
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            }
                            _decorView.setSystemUiVisibility(_systemUiVisibility);
                        }
                    }

                }
                catch(JSONException e)
                {
                    Log.e("JSON",e.toString());
                }
            }else if(message.equals("pullToRefresh")){

                try
                {
                    JSONObject JSON = new JSONObject(defaultValue);
                    // A missing "enable" turns pull-to-refresh on.
                    boolean enable = JSON.optBoolean("enable", true);


                        activity.swipeRefreshLayout.setEnabled(enable);


                }
                catch(JSONException e)
                {
                    Log.e("JSON",e.toString());
                }
            }else if (message.equals("selectFile")){

                Intent photoPicker = new Intent(Intent.ACTION_PICK);

                photoPicker.setType("*/*");

                // Request code 3 marks this pick among the activity's results.
                activity.startActivityForResult(Intent.createChooser(photoPicker, "Выбрать файл"),3);



            }
            else if (message.equals("closeApp")){
                activity.finish();
            }
            else if (message.equals("getPreview")){
                try
                {
                    JSONObject JSON = new JSONObject(defaultValue);
                     String filePath =  JSON.getString("file");
                    // Only paths already recorded in filePaths are previewed; any other path gets
                    // an empty answer.
                    if(!SpacesApp.INSTANCE.filePaths.contains(filePath)){
                        result.confirm("");
                        return true;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image size, so the sample size can be chosen
                    // before any pixels are loaded.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath,options);

                    int width = 80;
                    int height = 80;

                    float scaleX =(float) options.outWidth / width;
                    float scaleY = (float)options.outHeight / height;

                    // smallest power of two not below the scale
                    int sampleSize = 1;
                    // Worked case: a 640x480 image gives scales 8 and 6, so the smaller scale is 6
                    // and the loop goes 1, 2, 4, 8, decoding at 80x60.
                    float maxScale = Math.min (scaleX, scaleY);
                    while (sampleSize < maxScale)
                    {
                        sampleSize *= 2;
                    }

                    options.inSampleSize = sampleSize;
                    options.inJustDecodeBounds = false;
                    Bitmap preview = BitmapFactory.decodeFile(filePath, options);
                    // A file that BitmapFactory cannot decode yields null and gets an empty
                    // answer.
                    if(preview == null){
                        result.confirm("");
                        return true;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    preview.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] bitmapData = baos.toByteArray();


                    String b64  = Base64.encodeToString(bitmapData, Base64.DEFAULT);
                    // Base64.DEFAULT inserts line breaks, and they are stripped so the data fits
                    // on one line in the quoted JavaScript argument.
                    b64 = b64.replaceAll("\\s+","");
                    if(Build.VERSION.SDK_INT == 19){
                        // The path is escaped with JSONObject.quote to form a JavaScript string
                        // literal. The preview reaches the page this way only on API 19.
                        activity.webview.evaluateJavascript("SpacesApp.onPreview("+JSONObject.quote(filePath)+", '"+b64+"');void(0);", null);
                    }
                }
                    catch(JSONException e)
                 {
                        Log.e("JSON",e.toString());
                 }
            }

            //upload
            else if(message.equals("cancelUpload")){
                // Cancels the requests tagged "UPLOAD" by the upload command below, interrupting
                // any that are running.
                ApiQuery.client.cancelRequestsByTAG("UPLOAD", true);
            }
            else if(message.equals("playVideo")){
                try
                {
                    JSONObject JSON = new JSONObject(defaultValue);

                    // A missing "src" throws JSONException, which is logged, and no player starts.
                    String src = JSON.getString("src");





                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(src), "video/mp4");

                    // The page is told before the player launches. evaluateJavascript needs API
                    // 19, so older versions fall back to a javascript: URL.
                    if(Build.VERSION.SDK_INT >18){
                        activity.webview.evaluateJavascript("SpacesApp.onVideoPlay();void(0);", null);
                    }else
                    {
                        activity.webview.loadUrl("javascript:SpacesApp.onVideoPlay();void(0);");
                    }


                    // Request code 2 marks the video player's return among the activity's results.
                    activity.startActivityForResult(intent, 2);
                }
                catch(JSONException e)
                {
                    Log.e("JSON",e.toString());
                }

            }
            else if(message.equals("upload")){

                // Uploads run only on API 19; prompts on other versions fall through to the empty
                // confirm.
                if(Build.VERSION.SDK_INT ==19){
                    try {
                        JSONObject JSON = new JSONObject(defaultValue);
                        RequestParams oParameters = new RequestParams();
                        String name = JSON.getString("name");
                        String file = JSON.getString("file");
                        boolean noError = false;
                        if(!SpacesApp.INSTANCE.filePaths.isEmpty()){
                            for(String path:SpacesApp.INSTANCE.filePaths){
                                // The file is attached only when it matches a recorded path and is
                                // an existing regular file; noError records that it was attached.
                                if(path.equals(file)){
                                    File myFilesr = new File(file);

                                    if(myFilesr.exists() && !myFilesr.isDirectory()) {



                                        try{
                                            oParameters.put(name, myFilesr);
                                            noError = true;
                                        }catch(FileNotFoundException e){

                                        }
                                    }
                                }

                            }
                            // The path is dropped from filePaths once the list is non-empty,
                            // whether or not the file was attached, so it can't be uploaded twice.
                            SpacesApp.INSTANCE.filePaths.remove(file);
                        }

                        if(noError){

                            // Every entry of the "params" object is copied into the multipart
                            // request next to the file.
                            JSONObject gets = JSON.getJSONObject("params");
                            Iterator<?> keys = gets.keys();
                            while( keys.hasNext() ){
                                String key = (String)keys.next();
                                oParameters.put(key,gets.get(key));
                            }

                            String action = JSON.getString("action");



                            ApiQuery uploadQuery = ApiQuery.post(action, oParameters);

                            uploadQuery.onSuccess(new ApiQuery.ApiResponseHandler() {
                                @Override
                                @TargetApi(19)
                                public void handle(int statusCode, JSONObject result) {
                                    // A null result is passed to the page as the literal null.
                                    activity.webview.evaluateJavascript("SpacesApp.onUploadSuccess("+(result !=null? result.toString():null)+");void(0);", null);
                                }
                            }).onFailure(new ApiQuery.ApiResponseHandler() {
                                @Override
                                @TargetApi(19)
                                public void handle(int statusCode, JSONObject result) {
                                    activity.webview.evaluateJavascript("SpacesApp.onUploadError("+statusCode+");void(0);", null);
                                }
                            }).onProgress(new ApiQuery.ApiProgressHandler() {
                                @Override
                                @TargetApi(19)
                                public void handle(long current, long full) {
                                    activity.webview.evaluateJavascript("SpacesApp.onUploadProgress("+current+", "+full+");void(0);", null);
                                }
                            });

                            uploadQuery.execute();

                            RequestHandle rHandle = uploadQuery.getHandle();
                            if(rHandle!=null){
                                // Tagging after execute lets cancelUpload find the request. The
                                // handle can be null, and then the upload cannot be cancelled by
                                // tag.
                                rHandle.setTag("UPLOAD");
                            }


                        }


                    } catch (JSONException e) {
                        Log.e("JSON", e.toString());
                    }
                }

            }

        }

        // Every prompt that reaches here is answered with an empty string, and returning true
        // stops the WebView from showing its own prompt dialog.
        result.confirm("");
        return true;
    }
}
