/*
 * Holds paging data read from a JSON object: the url, the name of the page parameter, the current
 * page and the last page, with a flag that records a complete read.
 */
package com.mt.app.spaces.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Paginator {
    private String mUrl;
    private String mPageParam;
    private int mCurrentPage;
    private int mLastPage;
    private boolean mSet = false;

    public Paginator() { }
    public Paginator(JSONObject paginator) {
        setAttributes(paginator);
    }

    /**
     * All four keys are required. If one is missing, fields read before it keep their new values,
     * mSet stays false, and the error is only printed. Returns this so calls can be chained.
     */
    public Paginator setAttributes(JSONObject paginator) {
        try {
            this.mUrl = paginator.getString("url");
            this.mPageParam = paginator.getString("page_param");
            this.mCurrentPage = paginator.getInt("current_page");
            this.mLastPage = paginator.getInt("last_page");
            mSet = true;
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getPageParam() {
        return mPageParam;
    }

    public void setPageParam(String mPageParam) {
        this.mPageParam = mPageParam;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int mCurrentPage) {
        this.mCurrentPage = mCurrentPage;
    }

    public int getLastPage() {
        return mLastPage;
    }

    public void setLastPage(int mLastPage) {
        this.mLastPage = mLastPage;
    }

    public boolean isLastPage() {
        // Example: current 3 of last 3 gives true. A default instance, with 0 of 0, also reports
        // the last page.
        return mCurrentPage >= mLastPage;
    }

    @Override
    public String toString() {
        return mCurrentPage + " of " + mLastPage;
    }

    public boolean isSet() {
        return mSet;
    }
}
