/*
 * Routes WebView navigation for MainActivity. handleUri decides whether a URL is reloaded on a
 * changed host, handed to the activity's downloadFile, loaded in the WebView, or sent to another
 * app through ACTION_VIEW. Both shouldOverrideUrlLoading overloads feed into handleUri: the string
 * one for older platforms, the request one for API 24+. Error callbacks show a toast only for page
 * loads on the app's own host. The page lifecycle callbacks read and reset fields of the activity
 * (backLoad, prevUrl, errorRefresh, swipeRefreshLayout, flipper), so the activity must set these
 * up before the WebView starts loading.
 */
package com.mt.app.spaces.activities.Main;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.SpacesApp;
import com.google.android.gcm.GCMRegistrar;

import java.net.URI;
import java.net.URISyntaxException;

/*
    this class custom webview
    override loading url and other
*/
class MainWebViewClient extends WebViewClient {

    /**
     * Activity whose download method, webview and navigation-state fields this client reads and
     * writes; it is held strongly for the client's whole lifetime.
     */
    private MainActivity activity;


    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }





    /**
     * Legacy string overload, also called directly from onPageStarted on API below 11.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Uri uri = Uri.parse(url);
        return handleUri(view, uri);
    }
    /**
     * The API 24+ overload takes the URL from the request so both entry points share handleUri.
     */
    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
        Uri uri = request.getUrl();

        return handleUri(view, uri);
    }

    /**
     * Returns true when the WebView must not load the URL itself and false to let it load. The
     * checks run in this order: a pending host change, a picture extension, an own or OAuth link,
     * and otherwise handoff to another app.
     */
    private boolean handleUri(WebView view, Uri uri){


        // if Spaces changed url load new url in webview
        if(SpacesApp.getInstance().oldHost !=null){
            String uriVal = uri.toString();


            view.loadUrl(uriVal.replace(SpacesApp.getInstance().oldHost,com.mt.app.spaces.Const.getHost()));


            SpacesApp.getInstance().oldHost = null;

            return true;
        }

        // check picture pageing
        String uri_s = uri.toString();
        // The match is a case-sensitive suffix test on the whole URL string, so a query or
        // fragment after the extension makes the link load normally instead of being downloaded.
        for(String ext:Const.EXT.PICTURE){
            if(uri_s.endsWith(ext)){

                activity.downloadFile(uri);
                return true;
            }
        }

        // get host for check
        String potentialLocalhost = uri.getHost();
        // The stripped host is only tested for null below; isOurLink and isOAuthLink read the host
        // from the uri itself.
        if (potentialLocalhost != null && potentialLocalhost.startsWith("www.")) {
            potentialLocalhost = potentialLocalhost.substring(4);
        }


        // check
        if ( uri != null
                && potentialLocalhost != null
                && (this.isOurLink(uri) || this.isOAuthLink(uri))){


            // A logout link without rid is reloaded once with rid appended. The rewritten URL then
            // carries rid, so on its second pass it skips this branch and loads through return
            // false.
            if(uri.getQueryParameter("logout")!=null  && uri.getQueryParameter("rid") ==null){
                String CK = uri.getQueryParameter("CK");
                if(CK!=null){


                    try {

                        // If any of these calls throws a RuntimeException, it is caught below and
                        // the original logout link loads unchanged through return false.
                        GCMRegistrar.checkDevice(SpacesApp.getInstance().context);
                        GCMRegistrar.checkManifest(SpacesApp.getInstance().context);
                        String regId = GCMRegistrar.getRegistrationId(SpacesApp.getInstance().context);



                        // The query becomes the original query plus "&rid=" and the current
                        // registration id, with scheme, authority, path and fragment kept.
                        URI preUri = new URI(
                                uri.getScheme(),
                                uri.getAuthority(),
                                uri.getPath(),
                                uri.getQuery() + "&rid=" + regId,
                                uri.getFragment());
                        activity.webview.loadUrl(preUri.toString());

                        return true;

                    } catch (URISyntaxException e) {

                        Log.e("ERRORA", e.toString());
                    } catch (RuntimeException e) {

                        Log.e("ERRORA", e.toString());
                    }
                }
            }

            // Own or OAuth links that need no rid rewrite load normally in the WebView.
            return false;
        }

        // Every other link is offered to other apps. True is returned even when no app can open
        // it, so the WebView never shows such a link.
        Intent intent = new Intent( Intent.ACTION_VIEW, uri );
        try {
            activity.startActivity( intent );
        } catch (ActivityNotFoundException e) {
            Log.e("ERRORA", e.toString());
        }
        return true;
    }



    /**
     * A host matches when it equals the configured host, is a subdomain of it, or belongs to one
     * of the fixed extra domains; the last three are matched by substring, the others by suffix.
     */
    private boolean isOurLink(Uri uri){
        String host = uri.getHost();
        return host.equals(Const.getHost()) || host.endsWith("."+Const.getHost()) || host.endsWith(".arcade-portal.example") || host.endsWith(".short-link.example") || host.contains(".pictures-cdn.example") || host.contains(".member-cdn.example") || host.contains(".bulk-cdn.example");
    }

    /**
     * A URL containing "oauth" in any letter case, or a host containing "login.vk", stays inside
     * the WebView.
     */
    private boolean isOAuthLink(Uri uri){
        String url = uri.toString();
        String host = uri.getHost();
        return url.toLowerCase().contains("oauth") || host.contains("login.vk");
    }


    /*
        for < api 23
    */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String error;
        if(needInterceptError(Uri.parse(failingUrl))){
            error = getErrorDescription(errorCode, description, failingUrl);
            SpacesApp.getInstance().showToast(error, Toast.LENGTH_SHORT);
        }
        // Loading is stopped for every error here, whether or not a toast was shown.
        view.stopLoading();

    }

    /*
        for api >= 23
    */
    @TargetApi(23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        String error;
        if(needInterceptError(req.getUrl())){
            error = getErrorDescription(rerr.getErrorCode(), rerr.getDescription(), req.getUrl().toString());
            SpacesApp.getInstance().showToast(error, Toast.LENGTH_SHORT);
        }

        // This callback also reports subresource failures, so loading is stopped only when the
        // main page itself failed and a failed image or script leaves the page running.
        if(req.isForMainFrame()){
            view.stopLoading();
        }

    }

    /*
        check paths of own host
     */
    private boolean needInterceptError(Uri uri){
        String uri_s = uri.toString();
        // Only own-host URLs qualify, and any URL containing "/api/", "/neoapi/" or "/ajax" is
        // excluded so those requests fail without a toast.
        return (uri.getHost()!=null && uri.getHost().endsWith(com.mt.app.spaces.Const.getHost()) && !uri_s.contains("/api/") && !uri_s.contains("/neoapi/") && !uri_s.contains("/ajax"));
    }

    private String getErrorDescription(int errCode, CharSequence err, String url){
        String error = "";
        // Connection and host-lookup failures map to the shared not-available text; any other code
        // builds a message that includes the description and the failing URL.
        switch(errCode){
            case ERROR_CONNECT:
            case ERROR_HOST_LOOKUP:
                error = com.mt.app.spaces.Const.ERROR_DESCR.NOT_AVAIL;
                break;
            default:
                error = "Произошла ошибка.\n Описание: "+err+"\n Ссылка: "+url;
        }
        return error;
    }



    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {


        // When offline, the load is stopped at once and none of the UI resets below run.
        if(!SpacesApp.getInstance().isOnline()) {

            view.stopLoading();
            SpacesApp.getInstance().showToast(Const.ERROR_DESCR.NOT_AVAIL, Toast.LENGTH_SHORT);
        }else{

            if(Build.VERSION.SDK_INT < 21){
                // Before API 21, super is skipped while a back navigation is in progress or when
                // the same URL as the last finished page starts again.
                if(!activity.backLoad && (activity.prevUrl==null || ! activity.prevUrl.equals(url))){

                    super.onPageStarted(view, url, favicon);
                }

            }else{
                super.onPageStarted(view, url, favicon);
            }

            // Pull-to-refresh is turned back on if something disabled it.
            if(activity.swipeRefreshLayout!=null && !activity.swipeRefreshLayout.isEnabled()){
                activity.swipeRefreshLayout.setEnabled(true);
            }

            if(Build.VERSION.SDK_INT < 16){
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else{
                View _decorView = activity.getWindow().getDecorView();
                // Visibility is restored only when the flags equal exactly
                // SYSTEM_UI_FLAG_FULLSCREEN; any other combination of flags is left as it is.
                if(_decorView.getWindowSystemUiVisibility() == View.SYSTEM_UI_FLAG_FULLSCREEN){
                    _decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }


            // On API below 11 the override is re-run here, and a load that handleUri took over is
            // stopped.
            if(Build.VERSION.SDK_INT < 11 && shouldOverrideUrlLoading(view,url)){
                view.stopLoading();
            }
        }

    }




    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);

        // After an error-triggered refresh, a finished load switches the flipper back to its first
        // child.
        if(activity.errorRefresh) {

                activity.flipper.setDisplayedChild(0);
                // set false to check if second time error
                activity.errorRefresh = false;

        }

        if(activity.backLoad){
            activity.backLoad = false;
        }

        // Ends the pull-to-refresh spinner once the page has finished.
        if(Build.VERSION.SDK_INT >= 9){
            if(activity.swipeRefreshLayout.isRefreshing()){
                activity.swipeRefreshLayout.setRefreshing(false);
            }
        }


        // prevUrl keeps the last finished URL for the repeat check in onPageStarted.
        activity.prevUrl = url;
    }
}
