/*
 * Describes one action that can be taken on an item: an id, a display name and an icon, request
 * data as a GET string or POST parameters, and flags for removal and resending. Setters return
 * this, so an action can be built in one chained expression. When the action succeeds, onSuccess
 * shows the optional message as a toast and then defers to the OnSuccess callback. Two actions are
 * equal when their act ids match, and unique relies on this to intersect two lists.
 */
package com.mt.app.spaces.classes;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.SpacesApp;

import java.util.ArrayList;
import java.util.List;

public class ItemAction {
    /**
     * Action id, the only field used by equals and hashCode.
     */
    private int iAct;
    private String sName;
    private String sGet;
    private RequestParams sPost;
    private boolean remove = false;
    private String message;
    private Runnable run;
    private boolean resend = false;
    private int icon;

    public int getAct() {
        return iAct;
    }

    public String getName() {
        return sName;
    }

    public String getGet() {
        return sGet;
    }

    public RequestParams getPost() {
        // Created on first use, so callers always get a non-null params object they can add to.
        if (sPost == null) sPost = new RequestParams();
        return sPost;
    }

    public boolean onSuccess() {
        // The toast is posted to the app handler and runs on that handler's thread whichever
        // thread calls onSuccess; no toast is posted when there is no current activity.
        if (getMessage() != null && SpacesApp.getInstance().getCurrentActivity() != null)
            SpacesApp.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    SpacesApp.getInstance().showToast(getMessage(), 0);
                }
            });

        // Returns false when no callback is set, even if a message was shown.
        return getOnSuccess() != null && getOnSuccess().onSuccess();
    }

    private OnSuccess onSuccess;

    public interface OnSuccess {
        /**
         * @return returns true if action was successfully
         */
        boolean onSuccess();
    }

    public OnSuccess getOnSuccess() {
        return onSuccess;
    }

    public ItemAction setOnSuccess(OnSuccess onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public ItemAction setAct(int iAct) {
        this.iAct = iAct;
        return this;
    }

    public ItemAction setName(String sName) {
        this.sName = sName;
        return this;
    }

    public ItemAction setGet(String sGet) {
        this.sGet = sGet;
        return this;
    }

    public ItemAction setPost(String sPost) {
        // The string is converted by Toolkit.paramsFromString, and getPost later returns that
        // result.
        this.sPost = Toolkit.paramsFromString(sPost);
        return this;
    }

    public ItemAction setPost(RequestParams sPost) {
        this.sPost = sPost;
        return this;
    }

    public boolean isRemove() {
        return remove;
    }

    public ItemAction setRemove(boolean remove) {
        this.remove = remove;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ItemAction setMessage(String message) {
        this.message = message;
        return this;
    }

    public Runnable getRun() {
        return run;
    }

    public ItemAction setRun(Runnable run) {
        this.run = run;
        return this;
    }

    public boolean isResend() {
        return resend;
    }

    public ItemAction setResend(boolean resend) {
        this.resend = resend;
        return this;
    }

    /**
     * Equality ignores name, request data and flags, so two actions with the same act id count as
     * the same in lists and sets.
     */
    public boolean equals(Object object) {
        return object instanceof ItemAction && getAct() == ((ItemAction) object).getAct();
    }

    public int hashCode() {
        return getAct();
    }

    /**
     * Keeps each action of list1 that has a matching act id in list2, in list1's order, adding it
     * once per match; e.g. acts [1,2,3] and [3,1] give [1,3].
     */
    public static List<ItemAction> unique(List<ItemAction> list1, List<ItemAction> list2) {
        List<ItemAction> result = new ArrayList<ItemAction>();
        for (ItemAction a : list1) {
            for (ItemAction b : list2) {
                if (a.equals(b)) result.add(a);
            }
        }
        return result;
    }

    public int getIcon() {
        return icon;
    }

    public ItemAction setIcon(int icon) {
        this.icon = icon;
        return this;
    }
}
