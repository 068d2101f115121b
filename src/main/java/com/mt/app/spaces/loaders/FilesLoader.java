/*
 * Loads one page of a file-picker listing in the background by posting to an API action and
 * turning the response's directories and files into models. A subclass supplies the request
 * parameters through getDefaultParams, and the current page is added as "P". Each built model
 * passes through the subclass hook onAfterCreate before it is listed. The last delivered result is
 * kept so flush can hand it out again until the loader is reset. Request errors are carried inside
 * the returned result rather than thrown.
 */
package com.mt.app.spaces.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Files.BaseFilePickModel;
import com.mt.app.spaces.Files.FileDirPickModel;
import com.mt.app.spaces.Files.FilePickModel;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.classes.AsyncResult;
import com.mt.app.spaces.exceptions.LoadException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FilesLoader extends AsyncTaskLoader<AsyncResult<ArrayList<? extends BaseModel>>> {

    /**
     * Page number sent as "P"; it starts at 0 and changes only through setPage.
     */
    private int mPage = 0;
    private String url;

    /**
     * Last result passed to deliverResult; flush replays it and onReset drops it.
     */
    private AsyncResult<ArrayList<? extends BaseModel>> dataToFlush;
    private String searchText;

    public FilesLoader(Context context, String url) {
        super(context);
        this.url = url;
    }

    @SuppressWarnings("deprecation")
    @Override
    public AsyncResult<ArrayList<? extends BaseModel>> loadInBackground() {
        Log.v("LOADER", "start");
        // The success and failure handlers write into this same result and list, and this object
        // is what the method returns.
        final AsyncResult<ArrayList<? extends BaseModel>> data = new AsyncResult<>();
        final ArrayList<BaseModel> tlist = new ArrayList<>();
        data.setData(tlist);

        try {
            RequestParams params = manageRequestParams();

            ApiQuery api = ApiQuery.post(ApiQuery.getAction(url), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(int code, JSONObject response) {
                    try {
                        // Directories are read before files, so every directory comes before any
                        // file in the list. A missing path throws JSONException, and then neither
                        // the files nor the count are read.
                        JSONArray dirs = response.getJSONObject("select_widget").getJSONObject("listingW").getJSONArray("dirs");
                        for (int i = 0; i < dirs.length(); i++) {
                            try {
                                JSONObject item = dirs.getJSONObject(i);
                                FileDirPickModel m = new FileDirPickModel().setAttributes(item);
                                onAfterCreate(m);
                                tlist.add(m);
                            } catch (Throwable e) {
                                Log.e("ERROR", "File Loader dir item " + i + ": " + e.toString());
                            }
                        }
                        JSONArray files = response.getJSONObject("select_widget").getJSONObject("listingW").getJSONArray("files");
                        for (int i = 0; i < files.length(); i++) {
                            try {
                                JSONObject item = files.getJSONObject(i);

                                // Attributes are applied from the item's preview object first and
                                // then from the item itself. An item without a preview throws here
                                // and is skipped.
                                BaseFilePickModel m = (BaseFilePickModel) new FilePickModel().resize(false).setAttributes(item.getJSONObject("preview")).setAttributes(item);
                                onAfterCreate(m);
                                tlist.add(m);
                            } catch (Throwable e) {
                                Log.e("ERROR", "File Loader file item " + i + ": " + e.toString());
                            }
                        }
                        // The total file count goes in the result's object slot. It is set only
                        // when both arrays were read and filesCnt is present.
                        data.setObject(response.getInt("filesCnt"));
                    } catch (JSONException e) {
                        Log.e("ERROR", "File Loader response: " + e.toString());
                    }
                }
            }).onFailure(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(int code, JSONObject response) {
                    // A failed request becomes a LoadException that carries the code string from
                    // the response.
                    data.setException(new LoadException(ApiQuery.getCodeString(response)));
                }
            });
            api.execute();
        } catch (Exception e){
            // Any exception while building parameters or running the query is wrapped the same
            // way.
            data.setException(new LoadException(e));
        }
        return data;
    }

    protected abstract void onAfterCreate(BaseModel m);

    /**
     * Subclasses can override this to change parameters; the page is put after the defaults.
     */
    protected RequestParams manageRequestParams() {
        RequestParams params = getDefaultParams();
        params.put("P", getPage());
        return params;
    }

    protected abstract RequestParams getDefaultParams();

    @Override
    public void onCanceled(AsyncResult<ArrayList<? extends BaseModel>> arrayListAsyncResult) {
        super.onCanceled(arrayListAsyncResult);
        Log.v("LOADER", "cancel");
    }

    @Override
    protected boolean onCancelLoad() {
        Log.v("LOADER", "cancel2");
        // Returns false without calling super, so this loader cancels no running load here.
        return false;
    }

    @Override
    public void deliverResult(AsyncResult<ArrayList<? extends BaseModel>> result) {
        Log.v("LOADER", "deliverResult");
        dataToFlush = result;
        super.deliverResult(result);
    }

    @Override
    protected void onStartLoading() {
        Log.v("LOADER", "onStartLoading");
        super.onStartLoading();
    }

    @Override
    protected void onStopLoading() {
        Log.v("LOADER", "onStopLoading");
        super.onStopLoading();
    }

    @Override
    protected void onReset() {
        Log.v("LOADER", "onReset");
        dataToFlush = null;
        super.onReset();
    }


    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void flush() {
        // Does nothing before the first delivery or after a reset.
        if (dataToFlush != null)
            deliverResult(dataToFlush);
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int mPage) {
        this.mPage = mPage;
    }

}
