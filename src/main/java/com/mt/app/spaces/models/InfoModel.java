/*
 * Holds the common link settings (API, neoapi, ajax and xhr suffixes, long poll host, icon
 * address) in one lazily created instance. The first getInstance call seeds the fields from the
 * JSON cached under "info_model" in the app preferences, then calls load. load asks
 * "neoapi/common" with method getCommonLinksInfo and, on success, refills the fields and
 * overwrites the cache. Both paths go through fillLinks, the only place that sets the static
 * loaded flag.
 */
package com.mt.app.spaces.models;

import android.util.Log;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.consts.Const;
import com.mt.app.spaces.models.base.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoModel extends BaseModel {

    private static InfoModel INSTANCE;
    /**
     * Static, so once any fillLinks call reads all six keys it stays true for the process; nothing
     * shown resets it.
     */
    private static boolean loaded;

    private String apiSuffix = "";
    private String neoapiSuffix = "";
    private String ajaxSuffix = "";
    private String xhrSuffix = "";
    private String lp = ""; // long poll domain
    private String iconUrl = "";

    public static InfoModel getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new InfoModel();

            if (!isLoaded()) {
                String res = SpacesApp.getInstance().getSharedPreferences().getString("info_model", "");

                if (!"".equals(res)) {
                    try {
                        INSTANCE.fillLinks(new JSONObject(res));
                    } catch (JSONException ignored) {

                    }
                }

                // If the cached JSON held all six keys, fillLinks has already set loaded, so load
                // returns at once, no request is sent and the cached values are used as they are.
                INSTANCE.load();
            }
        }
        return INSTANCE;
    }


    private InfoModel() {
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public void load() {
        if (isLoaded())
            return;

        ApiParams params = new ApiParams();
        params.put("method", "getCommonLinksInfo");

        ApiQuery.ApiResponseHandler onSuccess = new ApiQuery.ApiResponseHandler() {

            @Override
            public void handle(int code, final JSONObject result) {

                fillLinks(result);

                SpacesApp.getInstance()
                        .getSharedPreferences()
                        .edit()
                        .putString(
                                "info_model",
                                result.toString()
                        )
                        .apply();

            }
        };

        ApiQuery.post(ApiQuery.getAction("neoapi/common"), params)
                .onSuccess(onSuccess)
                .execute();
    }

    /**
     * Keys are read in order and the first missing one throws. Fields before it keep the new
     * values, later ones keep the old ones, and loaded is not set.
     */
    private void fillLinks(JSONObject result) {
        try {
            apiSuffix = result.getString("apiSuffix");
            neoapiSuffix = result.getString("neoapiSuffix");
            ajaxSuffix = result.getString("ajaxSuffix");
            xhrSuffix = result.getString("xhrSuffix");
            lp = result.getString("lp");
            iconUrl = result.getString("iconUrl");

            loaded = true;

        } catch (JSONException e) {
            Log.e("ERROR", "get common links error " + e.toString());
        }
    }


    public String getApiSuffix() {
        return apiSuffix;
    }

    public String getNeoapiSuffix() {
        return neoapiSuffix;
    }

    public String getAjaxSuffix() {
        return ajaxSuffix;
    }

    public String getXhrSuffix() {
        return xhrSuffix;
    }

    public String getLpDomain() {
        return Const.getProtocol() + "://" + lp;
    }

    public String getIconUrl() {
        return iconUrl.startsWith("http") ? iconUrl : (Const.getProtocol() + ":" + iconUrl);
    }
}
