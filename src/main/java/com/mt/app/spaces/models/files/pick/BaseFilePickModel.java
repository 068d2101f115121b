/*
 * Shared base for file-picker entries. It holds the numeric kind code read from the "type" key.
 * The file and folder subclasses compare that code with the TYPE_ constants to decide how to treat
 * an entry.
 */
package com.mt.app.spaces.models.files.pick;

import android.os.Parcel;

import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;

import org.json.JSONObject;

abstract public class BaseFilePickModel extends BaseModel {
	public static final int TYPE_FILE_DIR = 1;
	public static final int TYPE_MUSIC_DIR = 2;
	public static final int TYPE_PICTURE = 3;
	public static final int TYPE_FILE = 5;
	public static final int TYPE_MUSIC = 6;
	public static final int TYPE_PICTURE_DIR = 7;
	public static final int TYPE_VIDEO = 25;
	public static final int TYPE_VIDEO_DIR = 24;
	@ModelField(json = Contract.TYPE)
	private int mType;

	public BaseFilePickModel() {}
	public BaseFilePickModel(JSONObject json) { super(json); }
	public BaseFilePickModel(Parcel parcel) { super(parcel); }

	@Override
	public void init() {
		super.init();
		// Reset to 0, which matches none of the TYPE_ constants, so an entry with no type falls
		// through a type switch to its default branch.
		mType = 0;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public static class Contract extends BaseModel.Contract {
		public static final String TYPE = "type";
	}
}
