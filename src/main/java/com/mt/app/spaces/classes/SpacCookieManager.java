package com.mt.app.spaces.classes;

import android.os.Build;
import android.webkit.CookieManager;

import com.loopj.android.http.PersistentCookieStore;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.SpacesApp;

import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

/**
 * Менеджер куков
 */

public class SpacCookieManager
{
    public static final String COOKIE_SID = "sid";
    public static final String COOKIE_USER_ID = "user_id";

    private static SpacCookieManager INSTANCE;
    private PersistentCookieStore cookieStore;

    public static SpacCookieManager getInstance()
    {
        if (INSTANCE == null) {
            INSTANCE = new SpacCookieManager();
        }

        return INSTANCE;
    }

    public PersistentCookieStore getCookies()
    {
        if (this.cookieStore == null) {
            generateCookies();
        }

        return this.cookieStore;
    }

    private void generateCookies()
    {
        if (this.cookieStore == null) {
            this.cookieStore = new PersistentCookieStore(SpacesApp.getInstance().context);
        }

        // With no domain the store is still created but gets no "json" cookie.
        if (Const.getDomain() == null) {
            return;
        }

        addCookie("json", "1", Const.getHost());
    }

    public void OnAppRestart()
    {
        getCookies();

        // Every "sandbox" cookie is dropped on restart.
        for  (Cookie c : getInstance().getCookies().getCookies()) {
            if (c.getName().equals("sandbox")) {
                getInstance().getCookies().deleteCookie(c);
            }
        }
    }

    /**
     * Пересоздает куки и проставляет их в WebView клиент
     */
    public void regenerateCookies()
    {
        // Both stores are emptied before regeneration, so afterwards only the "json" cookie
        // remains.
        getCookies().clear();
        CookieManager.getInstance().removeAllCookie();
        generateCookies();
        syncDefaultCookieManager();
    }

    public void syncDefaultCookieManager()
    {
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }

        CookieManager webViewCookie = CookieManager.getInstance();
        // WebView cookies are cleared first so the WebView ends up holding only the store's
        // cookies, copied as bare name=value pairs. Under the lock ApiQuery reads them with, so a
        // worker's query never sees the cleared store.
        synchronized (SpacCookieManager.class) {
            webViewCookie.removeAllCookie();

            for (Cookie c : getCookies().getCookies()) {
                webViewCookie.setCookie(c.getDomain(), c.getName() + "=" + c.getValue());
            }
        }
    }

    public void addCookie(String name, String value, String domain)
    {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        // The leading dot widens the domain, so host "example.com" is stored as ".example.com"
        // with path "/".
        cookie.setDomain("." + domain);
        cookie.setPath("/");
        getCookies().addCookie(cookie);
    }

    /**
     * Получить значение кука по имени из кэша WebView
     */
    public String getWebViewCookie(String cookie_name)
    {
        String sid = null;

        CookieManager webViewCookie = CookieManager.getInstance();

        String cookieHeader = webViewCookie.getCookie(Const.getDomain());
        if (cookieHeader == null) {
            return null;
        }

        String[] cookies = cookieHeader.split(";");
        for  (String line : cookies) {
            if (line.trim().startsWith(cookie_name + "=")) {
                // The first entry with exactly this name wins, and the text after its first "=" is
                // returned, so " sid=abc" yields "abc".
                sid = line.split("=", 2)[1];
                break;
            }
        }

        return sid;
    }
}
