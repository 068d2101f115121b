/*
 * Keeps the top panel counters (journal, lenta, mail), the panel colors and, through the user
 * model, the avatar, and pushes them into an ActionBarFragment. For a signed-in account, update
 * fetches "getTopCounts" from "neoapi/common", stores counts and colors, saves the colors to the
 * "_" preferences and, when an action bar is passed, redraws it. updateWithCheck first calls the
 * session check and runs update only when its code is 0. Colors start from the saved preferences
 * and fall back to the blue_bg resource colors.
 */
package com.mt.app.spaces.models;

import android.content.Context;
import android.util.Log;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.AppAccountManager;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.fragments.ActionBarFragment;
import com.mt.app.spaces.models.base.BaseModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TopPanelCountersModel extends BaseModel {

    /**
     * Four slots indexed by the TYPE values 1 to 3; the shown code never uses slot 0.
     */
    private ArrayList<Integer> mTopCounts = new ArrayList<>(Arrays.asList(0, 0, 0, 0));

    /**
     * Static fields are set when the class loads, before any instance initializer runs, so the
     * fallback colors are already available here.
     */
    private String mColor = getMemColor();
    private String mFocusColor = getMemFocusColor();

    private static String COLOR_SP = "color";
    private static String FOCUS_COLOR_SP = "focus_color";
    private static String STANDARD_COLOR =
            Toolkit.colorIntToString(SpacesApp.getInstance().getResources().getColor(R.color.blue_bg));
    private static String STANDARD_FOCUS_COLOR =
            Toolkit.colorIntToString(SpacesApp.getInstance().getResources().getColor(R.color.blue_bg_focused));

    public static String getMemColor() {
        return SpacesApp.getInstance()
                .getSharedPreferences("_", Context.MODE_PRIVATE)
                .getString(COLOR_SP, STANDARD_COLOR);
    }

    public static String getMemFocusColor() {
        return SpacesApp.getInstance()
                .getSharedPreferences("_", Context.MODE_PRIVATE)
                .getString(FOCUS_COLOR_SP, STANDARD_FOCUS_COLOR);
    }

    public static class TYPE {
        public static final int JOURNAL = 1;
        public static final int LENTA = 2;
        public static final int MAIL = 3;
    }

    /**
     * type is used directly as a list index, so values outside 0 to 3 throw
     * IndexOutOfBoundsException.
     */
    public void setCount(int type, int count) {
        mTopCounts.set(type, count);
    }

    public Integer getCount(int type) {
        return mTopCounts.get(type);
    }

    public void updateWithCheck() {
        ApiParams params = new ApiParams();
        params.put("method", "check");

        ApiQuery.post(ApiQuery.getAction("neoapi/session"), params)
                .onSuccess(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(
                                int code, JSONObject param) {

                            try {
                                if (param.getInt("code") == 0) {
                                    TopPanelCountersModel.this.update();
                                }
                            } catch (JSONException e) {
                            }
                        }
                }).execute();
    }

    public void updateWithCheck(ActionBarFragment actionBar) {
        // fillActionBar runs right away with the current values. The update triggered by the check
        // is called without an action bar, so fresh counts are not pushed to this bar when they
        // arrive.
        updateWithCheck();
        fillActionBar(actionBar);
    }

    public String getColor() {
        return mColor;
    }

    public String getFocusColor() {
        return mFocusColor;
    }

    public void update() {
        update(null);
    }

    public void update(final ActionBarFragment actionBar) {
        // When no account is signed in, no request is sent and the stored counts and colors stay
        // as they are.
        if (!AppAccountManager.getInstance().isAuth())
            return;

        ApiParams params = new ApiParams();
        params.put("method", "getTopCounts");

        ApiQuery.post(ApiQuery.getAction("neoapi/common"), params)
            .onSuccess(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(
                        int code, JSONObject param
                ) {
                    try {
                        // Counts arrive under the string keys "1", "2" and "3". A missing key
                        // throws and skips the rest, so counts set before it stay changed while
                        // colors, avatar and bar are left alone.
                        setCount(TYPE.JOURNAL, param.getInt(Integer.toString(TYPE.JOURNAL)));
                        setCount(TYPE.LENTA, param.getInt(Integer.toString(TYPE.LENTA)));
                        setCount(TYPE.MAIL, param.getInt(Integer.toString(TYPE.MAIL)));

                        mColor = param.getString("color");
                        mFocusColor =  param.getString("focus_color");

                        SpacesApp.getInstance()
                                .getSharedPreferences("_", Context.MODE_PRIVATE)
                                .edit()
                                .putString(COLOR_SP, mColor)
                                .putString(FOCUS_COLOR_SP, mFocusColor)
                                .apply();

                        // The colors are already saved at this point, so a missing avatarUrl stops
                        // only the avatar and action bar steps.
                        String avatarUrl = param.getString("avatarUrl");

                        // The avatar and the bar's avatar change only when the URL differs from
                        // the one the user model holds.
                        if (!avatarUrl.equals(SpacesApp.getInstance().getUserModel().getAvatar())) {
                            SpacesApp.getInstance().getUserModel().setAvatar(avatarUrl);

                            if (actionBar != null) {
                                actionBar.changeAvatar(avatarUrl);
                            }
                        }

                        if (actionBar != null)
                            fillActionBar(actionBar);
                    } catch (JSONException e) {
                        Log.e("ERROR", "get top counters error " + e.toString());
                    }
                }
            })
            .execute();
    }

    public void reset() {
        setCount(TYPE.JOURNAL, 0);
        setCount(TYPE.LENTA, 0);
        setCount(TYPE.MAIL, 0);

        // Only the fields are reset; the saved preference colors stay, so getMemColor and any new
        // instance still read them.
        mColor = STANDARD_COLOR;
        mFocusColor = STANDARD_FOCUS_COLOR;
    }

    public void reset(ActionBarFragment actionBar) {
        reset();
        fillActionBar(actionBar);
    }

    public void fillActionBar(ActionBarFragment actionBar) {
        actionBar.setCount(TYPE.JOURNAL, getCount(TYPE.JOURNAL));
        actionBar.setCount(TYPE.MAIL, getCount(TYPE.MAIL));
        actionBar.setCount(TYPE.LENTA, getCount(TYPE.LENTA));

        actionBar.setColor(mColor, mFocusColor);
    }
}
