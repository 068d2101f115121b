/*
 * Feeds the side menu, first from the "sidebar" preference cache and then from a fresh
 * "neoapi/sidebar/" request. fill shows the cached JSON at once, clears the static loaded flag and
 * sends the request. On a response whose code is 0, it stores the response as the new cache, sets
 * loaded and fills the menu again; other codes leave the cache and flag untouched. needLoad lets
 * callers clear the flag.
 */
package com.mt.app.spaces.models;

import android.util.Log;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.fragments.MenuFragment;
import com.mt.app.spaces.models.base.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SideBarModel extends BaseModel {

    private static boolean loaded;

    private static SideBarModel INSTANCE;

    private SideBarModel() {
    }

    public static SideBarModel getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SideBarModel();
        }
        return INSTANCE;
    }

    public void fill(final MenuFragment menu) {
        String res = SpacesApp.getInstance().getSharedPreferences().getString("sidebar", "");

        if (!"".equals(res)) {
            try {
                menu.fill(new JSONObject(res));
            } catch (JSONException ignored) {

            }
        }

        // Cleared before the request, so isLoaded stays false if the request fails or returns a
        // code other than 0.
        loaded = false;

        ApiParams params = new ApiParams();
        params.put("method", "get");

        ApiQuery.post(
                ApiQuery.getAction("neoapi/sidebar/"),
                params
        ).onSuccess(new ApiQuery.ApiResponseHandler() {
            @Override
            public void handle(
                    int code, JSONObject param
            ) {

                try {
                    if (param.getInt("code") == 0) {
                        SpacesApp.getInstance()
                                .getSharedPreferences()
                                .edit()
                                .putString("sidebar", param.toString())
                                .apply();

                        loaded = true;
                        menu.fill(param);
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "bad side bar info " + e.toString());
                }
            }
        }).execute();
    }


    public static boolean isLoaded() {
        return loaded;
    }

    public static void needLoad() {
        loaded = false;
    }
}
