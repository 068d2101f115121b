/*
 * Holds an image's id, three links, directory id and aspect ratio. It is filled from JSON through
 * the base model and serialized by pack and unpack. Every link passes through the same
 * query-stripping rule, whether it comes from JSON or from a setter. The ratio setter limits
 * values to between 0.5 and 2.
 */
package com.mt.app.spaces.models.files;

import android.text.TextUtils;

import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureModel extends BaseModel {

	@ModelField(json = "id")
	private int mId;

	@ModelField(json = "link")
	private String mLink;

	@ModelField(json = "fullLink")
	private String mFullLink;

	@ModelField(json = "thumbLink")
	private String mThumbLink;

	/**
	 * Set to -1 by init until a directory id is given.
	 */
	@ModelField(json = "dir_id")
	private int mDirId;

	/**
	 * Starts at 1. Only setRatio clamps it; JSON parsing and unpack store it as they find it.
	 */
	@ModelField(json = "ratio")
	private double mRatio;

	public PictureModel() {
		super();
	}

	public static class Contract extends BaseModel.Contract {
		public static final String ID = "id";
		public static final String LINK = "link";
		public static final String FULL_LINK = "fullLink";
		public static final String THUMB_LINK = "thumbLink";
		public static final String DIR_ID = "dir_id";
		public static final String RATIO = "ratio";
	}

	@Override
	public PictureModel pack(
			AbstractSerializedData stream, int flags) {
		// The field order here must match the order unpack reads.
		super.pack(stream, flags);
		stream.writeInt32(mId);
		stream.writeString(mLink);
		stream.writeString(mFullLink);
		stream.writeString(mThumbLink);
		stream.writeInt32(mDirId);
		stream.writeDouble(mRatio);
		return this;
	}

	@Override
	public PictureModel unpack(
			AbstractSerializedData stream, boolean superUnpack, boolean reverse) {
		super.unpack(stream, superUnpack, reverse);
		// Each read passes true, whatever reverse value the caller gave.
		mId = stream.readInt32(true);
		mLink = stream.readString(true);
		mFullLink = stream.readString(true);
		mThumbLink = stream.readString(true);
		mDirId = stream.readInt32(true);
		mRatio = stream.readDouble(true);
		return this;
	}

	@Override
	public BaseModel setAttributes(JSONObject attributes) {
		try {
			// When the nested "preview" has extType 7, its "downloadLink" is copied into the
			// caller's JSON as "fullLink", so the base parsing picks it up. If preview or its keys
			// are missing, the JSON is left as is.
			JSONObject preview = attributes.getJSONObject("preview");
			if (preview.getInt("extType") == 7)
				attributes.put("fullLink", preview.getString("downloadLink"));
		} catch (JSONException e) {
		}
		super.setAttributes(attributes);

		// Drop the query part of the links
		if (!TextUtils.isEmpty(mLink))
			mLink = mLink.replaceFirst("\\?.*", "");
		// Everything from the first "?" is removed. For example, "a.jpg?w=100" becomes "a.jpg".
		// Null or empty links are skipped.
		if (!TextUtils.isEmpty(mFullLink))
			mFullLink = mFullLink.replaceFirst("\\?.*", "");
		if (!TextUtils.isEmpty(mThumbLink))
			mThumbLink = mThumbLink.replaceFirst("\\?.*", "");

		return this;
	}

	@Override
	protected void init() {
		super.init();
		mLink = "";
		mFullLink = "";
		mThumbLink = "";
		mDirId = -1;
		mRatio = 1.;
	}

	public PictureModel(String cacheKey) {
		super(cacheKey);
	}

	public PictureModel(JSONObject model) {
		super(model);
	}

	public PictureModel setLink(String link) {
		// A null link is kept as null. Any other link loses its query part, as in setAttributes.
		mLink = link == null ? null : link.replaceFirst("\\?.*", "");
		return this;
	}

	public String getLink() {
		return mLink;
	}

	public PictureModel setFullLink(String fullLink) {
		mFullLink = fullLink == null ? null : fullLink.replaceFirst("\\?.*", "");
		return this;
	}

	public String getFullLink() {
		return mFullLink;
	}

	public PictureModel setThumbLink(String thumbLink) {
		mThumbLink = thumbLink == null ? null : thumbLink.replaceFirst("\\?.*", "");
		return this;
	}

	public String getThumbLink() {
		return mThumbLink;
	}

	public PictureModel setRatio(double ratio) {
		// The ratio is clamped to the range 0.5 to 2. For example, 3.0 is stored as 2.0 and 0.25
		// as 0.5.
		if (ratio < 0.5)
			ratio = 0.5;
		else if (ratio > 2.)
			ratio = 2.;
		mRatio = ratio;
		return this;
	}

	public double getRatio() {
		return mRatio;
	}

	public PictureModel setDirId(int dirId) {
		mDirId = dirId;
		return this;
	}

	public int getDirId() {
		return mDirId;
	}

	@Override
	public int getOuterId() {
		return mId;
	}

	@Override
	public PictureModel setOuterId(int id) {
		mId = id;
		return this;
	}}
