/*
 * Routes WebView navigation for MainActivity and adjusts the app's chrome per page. handleUri
 * keeps own, OAuth and WebView-bound external links inside the WebView. It reloads on a changed
 * host, downloads pictures, and turns logout links into a native logout. It hands other links to
 * other apps, or, on a first load of a numeric host, switches the app to a fixed fallback domain.
 * Error callbacks toast only while the app is in the foreground and only for own-host page loads.
 * The page callbacks reset activity fields and track, across pages, whether the toolbar was hidden
 * and whether zoom was enabled.
 */
package com.mt.app.spaces.activities.main;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.classes.AppAccountManager;
import com.mt.app.spaces.classes.SpacCookieManager;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.consts.Const;
import com.mt.app.spaces.models.InfoModel;
import com.mt.app.spaces.services.SpacFCMService;

import java.lang.ref.WeakReference;

class MainWebViewClient extends WebViewClient {
    /**
     * Held weakly so this client does not keep the activity alive; each callback reaches it
     * through get().
     */
    private WeakReference<MainActivity> activity;
    /**
     * True while the last finished page was shown without the toolbar. It makes the toolbar and
     * sidebar be restored once on the first normal page after it, and it is passed negated to
     * fullscreenEnableReset.
     */
    private boolean isPrevLinkWithoutActionBar = false;
    /**
     * Set while the last finished page had zoom enabled, so zoom is turned off once when leaving
     * it.
     */
    private boolean isPrevLinkZoomed = false;

    public MainWebViewClient(MainActivity a){
       activity = new WeakReference<>(a);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, String url) {
        return handleUri(v, Uri.parse(url));
    }

    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
        // The API 24+ overload feeds the request URL into the same handleUri as the legacy
        // overload.
        return handleUri(v, request.getUrl());
    }

    /**
     * Returns true when the WebView must not load the URL: a pending host rewrite, a picture
     * download, a domain fallback, a handoff to another app, or a logout. It returns false for
     * own, OAuth or WebView-bound external links.
     */
    private boolean handleUri(WebView v, Uri uri){
        if (SpacesApp.getInstance().oldHost != null) {
            // One-shot rewrite: every occurrence of the old host text becomes the current host,
            // and oldHost is cleared so later links pass through.
            v.loadUrl(uri.toString().replace(SpacesApp.getInstance().oldHost, Const.getHost()));
            SpacesApp.getInstance().oldHost = null;
            return true;
        }

        String link = uri.toString();
        // A URL ending in any listed picture extension is downloaded instead of shown.
        for (String item: Const.EXT.PICTURE) {
            if (link.endsWith(item)) {
                activity.get().downloadFile(uri);
                return true;
            }
        }

        String host = uri.getHost();
        // The www-stripped domain is only used for the null test below.
        String domain = host != null &&
            host.startsWith("www.", 0) ? host.substring(4) : host;


        // A URL with no host, or one that is neither own, OAuth nor an external link meant for the
        // WebView, leaves in-app browsing.
        if (domain == null || (! Toolkit.isOurLink(uri)
            && ! isOAuthLink(uri)
            && ! Toolkit.isExternalLinkForWebview(uri))) {

            // Only on the WebView's first load (no original URL yet) and with a host made of
            // digits and dots: the fixed fallback host is set, saved under "Domain", and its
            // domain root loaded instead of the link.
            if (v.getOriginalUrl() == null && host != null && host.matches("([\\d|\\.])+")) {
                if (! Const.getHost().equals("spcs.me")) {

                        Const.setHost("spcs.me");

                        SharedPreferences.Editor editor = SpacesApp.getInstance().getSharedPreferences().edit();
                        editor.putString("Domain", "spcs.me");
                        // commit writes synchronously, so the stored domain is in place before the
                        // reload below.
                        editor.commit();

                    // Cookies are rebuilt and synced after the host change so they belong to the
                    // new domain before the reload.
                    SpacCookieManager.getInstance().regenerateCookies();
                    SpacCookieManager.getInstance().syncDefaultCookieManager();
                    v.loadUrl(Const.getDomain());

                    return true;
                }
            }

            // If the host is already the fallback, or the link is not numeric, the link goes to
            // another app; true is returned even when none can open it.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.get().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app can open this link; the navigation is dropped.
            }
            return true;
        }

        // A logout link that carries CK but no rid is not loaded. The app logs out itself, passing
        // a push token only when Play Services is available and null otherwise.
        if (uri.getQueryParameter("logout") != null
            && uri.getQueryParameter("rid") == null
            && uri.getQueryParameter("CK") != null) {
            String token = null;

            if(Toolkit.isGooglePlayServicesAvailable(SpacesApp.getInstance().context)) {
                token = SpacFCMService.getToken_2(SpacesApp.getInstance().context);
            }

            AppAccountManager.getInstance().logout(token);
            return true;
        }

        return false;
    }
    private boolean isOAuthLink(Uri u){
        String link = u.toString();
        String host = u.getHost();
        // Any URL containing "oauth" in any letter case, or a host containing "login.vk", counts
        // as a login flow kept in the WebView.
        return link.toLowerCase().contains("oauth") || host.contains("login.vk");
    }

    @Override
    public void onReceivedError(WebView v, int errorCode,
                                String description, String url) {

        // Neither overload stops loading; they only toast while the app is in the foreground and
        // the URL qualifies in needInterceptError.
        if (SpacesApp.getInstance().isForeground() && needInterceptError(Uri.parse(url))) {
            description = getErrorDescription(errorCode, description, url);
            SpacesApp.getInstance().showToast(description, Toast.LENGTH_SHORT);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {

        if (SpacesApp.getInstance().isForeground() && needInterceptError(request.getUrl())) {
            String description = getErrorDescription(error.getErrorCode(), error.getDescription(), request.getUrl().toString());
            SpacesApp.getInstance().showToast(description, Toast.LENGTH_SHORT);
        }
    }

    private boolean needInterceptError(Uri uri){
        String link = uri.toString();
        InfoModel infoModel = InfoModel.getInstance();
        // A URL qualifies only on the own host or its suffix, and not when it contains the API,
        // neoapi or ajax suffix or its host contains the getLpDomain() value, all read from
        // InfoModel.
        return uri.getHost() != null &&
            uri.getHost().endsWith(Const.getHost()) &&
            ! link.contains(infoModel.getApiSuffix()) &&
            ! link.contains(infoModel.getNeoapiSuffix()) &&
            ! link.contains(infoModel.getAjaxSuffix()) &&
            ! uri.getHost().contains(infoModel.getLpDomain());
    }

    private String getErrorDescription(int errorCode, CharSequence description, String url) {
        // Connection and host-lookup failures map to the not-available text; other codes build a
        // message that includes the description and URL, returned through toString because the
        // parameter is reused as a CharSequence.
        switch (errorCode) {
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_HOST_LOOKUP:
                description = Const.ERROR_DESCR.NOT_AVAIL;
                break;
            default:
                description = "Произошла ошибка.\n Описание: " + description + "\n Ссылка: " + url;
                break;
        }

        return description.toString();
    }

    @Override
    public void onLoadResource (WebView v, String u){
        super.onLoadResource(v, u);
    }
    @Override
    public void onPageStarted(WebView v, String u, Bitmap favicon){

        // When offline, only the toast is shown and the resets below are skipped for this page.
        if (! SpacesApp.getInstance().isOnline()) {
            SpacesApp.getInstance().showToast(Const.ERROR_DESCR.NOT_AVAIL, Toast.LENGTH_SHORT);
            return;
        }

        // Before Lollipop, super is skipped during a back navigation or when the last finished URL
        // starts again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            if(! activity.get().backLoad){
                if(activity.get().prevUrl == null || ! activity.get().prevUrl.equals(u)){
                    super.onPageStarted(v, u, favicon);
                }
            }
        } else{
            super.onPageStarted(v, u, favicon);
        }
        // Pull-to-refresh is turned back on if something disabled it.
        if (activity.get().swipeRefreshLayout != null && ! activity.get().swipeRefreshLayout.isEnabled()){
            activity.get().swipeRefreshLayout.setEnabled(true);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Когда идёт загрузка новой страницы, все тулбары вылезают, если
            // ранее страница была полноэкранной
            final View decorView = activity.get().getWindow().getDecorView();
            // Visibility is restored only when the flags equal exactly SYSTEM_UI_FLAG_FULLSCREEN;
            // FLAG_TRANSLUCENT_STATUS is cleared only from KitKat on, the level where it was
            // added.
            if (decorView.getWindowSystemUiVisibility() == View.SYSTEM_UI_FLAG_FULLSCREEN) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    activity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
        }

        // Sidebar and fullscreen state reset on each page start; fullscreen receives false while
        // the previous page was shown without the toolbar.
        activity.get().sidebarEnableReset();
        activity.get().fullscreenEnableReset(! isPrevLinkWithoutActionBar);
    }

    @Override
    public void onPageFinished(WebView v, String urlFromVar){
        super.onPageFinished(v, urlFromVar);
        // After an error-triggered refresh, the flipper goes back to its first child and the flag
        // is cleared so a later error is seen anew.
        if (activity.get().errorRefresh == true){
            activity.get().flipper.setDisplayedChild(0);
            activity.get().errorRefresh = false;
        }
        if (activity.get().backLoad == true){
            activity.get().backLoad = false;
        }
        if (activity.get().swipeRefreshLayout.isRefreshing()){
            activity.get().swipeRefreshLayout.setRefreshing(false);
        }

        // The toolbar and sidebar changes go to the app's current activity, and only when it is an
        // AppActivity.
        AppCompatActivity a = SpacesApp.getInstance().getCurrentActivity();

        // Игры и внешние ссылки показываются без тулбара
        if (a instanceof AppActivity) {
            Uri u = Uri.parse(urlFromVar);
            // Game links and WebView-bound external links hide the toolbar and lock the sidebar;
            // the flag lets the next normal page undo this exactly once.
            if (Toolkit.isGameLink(u) || Toolkit.isExternalLinkForWebview(u)) {
                isPrevLinkWithoutActionBar = true;
                ((AppActivity) a).hideActionBar();
                ((AppActivity) a).lockSidebar(true);
            } else if (isPrevLinkWithoutActionBar){
                ((AppActivity) a).revealActionBar();
                ((AppActivity) a).lockSidebar(false);
                isPrevLinkWithoutActionBar = false;
            }

            ((AppActivity) a).updateActionBar();
        }

        // Разрешаем зум для медиа-ссылок
        if (Toolkit.isOurMediaLink(Uri.parse(urlFromVar).getHost())) {
            // Zoom is enabled for media-host pages and turned off only on the first non-media page
            // after one.
            v.getSettings().setSupportZoom(true);
            isPrevLinkZoomed = true;
        } else if (isPrevLinkZoomed) {
            v.getSettings().setSupportZoom(false);
            isPrevLinkZoomed = false;
        }

        // prevUrl stores the last finished URL for the pre-Lollipop repeat check in onPageStarted.
        activity.get().prevUrl = urlFromVar;
    }

}
