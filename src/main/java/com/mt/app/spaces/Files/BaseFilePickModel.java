/*
 * Base for the file and folder pick models: it holds the numeric item type read from the "type"
 * key and the type codes that FilePickModel switches on.
 */
package com.mt.app.spaces.Files;

import android.os.Parcel;

import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;

import org.json.JSONObject;

public abstract class BaseFilePickModel extends BaseModel {
    public static final int TYPE_FILE_DIR = 1, TYPE_MUSIC_DIR = 2;
    public static final int TYPE_PICTURE = 3;
    public static final int TYPE_FILE = 5, TYPE_MUSIC = 6;
    public static final int TYPE_PICTURE_DIR = 7;
    public static final int TYPE_VIDEO = 25, TYPE_VIDEO_DIR = 24;
    @ModelField(json = Contract.TYPE)
    private int mType;

    public BaseFilePickModel() {
        super();
    }

    public BaseFilePickModel(Parcel parcel) {
        super(parcel);
    }

    public BaseFilePickModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Resets the type to 0, which matches none of the TYPE_ codes, until JSON or setType supplies
     * one.
     */
    @Override
    public void init() {
        super.init();

        mType = 0;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public static class Contract extends BaseModel.Contract {
        public static final String TYPE = "type";
    }
}
