/*
 * Holds one sticker's description, image key, index and name, and builds the address of the
 * sticker's image from the image key.
 */
package com.mt.app.spaces.models.text;

import com.mt.app.spaces.consts.Const;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;

import org.json.JSONObject;

public class StickerModel extends BaseModel {
	@ModelField(json = Contract.DESCR)
	private String mDescription;
	@ModelField(json = Contract.IMG)
	private String mImg;
	@ModelField(json = Contract.INDEX)
	private int mIndex;
	@ModelField(json = Contract.NAME)
	private String mName;

	public StickerModel() {}
	public StickerModel(JSONObject json) {
		super(json);
	}

	public String getDescription() {
		return mDescription;
	}

	public StickerModel setDescription(String description) {
		mDescription = description;
		return this;
	}

	public String getImg() {
		return mImg;
	}

	public String getPath() {
		// Joins the app domain with a fixed path, so an mImg of "smile" gives the domain followed
		// by "/i/st/t/smile.gif". A null mImg ends up as the text "null" in the path.
		return Const.getDomain() + "/i/st/t/" + mImg + ".gif";
	}

	public StickerModel setImg(String img) {
		mImg = img;
		return this;
	}

	public int getIndex() {
		return mIndex;
	}

	public StickerModel setIndex(int index) {
		mIndex = index;
		return this;
	}

	public String getName() {
		return mName;
	}

	public StickerModel setName(String name) {
		mName = name;
		return this;
	}

	/**
	 * JSON keys from which each sticker field is read; unlike the picker models, this Contract
	 * extends no base Contract.
	 */
	public static class Contract {
		public static final String DESCR = "descr";
		public static final String IMG = "img";
		public static final String INDEX = "index";
		public static final String NAME = "name";
	}
}
