/*
 * Models a sticker category with a bought flag, an id and its sticker list, and keeps a
 * process-wide copy of the raw category array. getCategories prefers the copy saved in
 * SharedPreferences and falls back to the getStickers API call. That call's success handler fills
 * both the static field and the saved copy.
 */
package com.mt.app.spaces.models.text;

import android.content.Context;
import android.text.TextUtils;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerCategoryModel extends BaseModel {
	public static final String STICKERS_CACHE = "stickers_cache";
	/**
	 * Shared by all callers of getCategories and overwritten each time a valid cached string is
	 * parsed.
	 */
	private static JSONArray categories;
	@ModelField(json = Contract.BOUGHT)
	private boolean mBought;
	@ModelField(json = Contract.ID)
	private int mId;
	@ModelField(json = Contract.STICKERS)
	private List<StickerModel> mStickers;

	public StickerCategoryModel() {}
	public StickerCategoryModel(JSONObject json) {
		super(json);
	}

	@Override
	public int getOuterId() {
		return mId;
	}

	@Override
	public StickerCategoryModel setOuterId(int id) {
		mId = id;
		return this;
	}

	public boolean isBought() {
		return mBought;
	}

	public StickerCategoryModel setBought(boolean bought) {
		mBought = bought;
		return this;
	}

	public List<StickerModel> getStickers() {
		return mStickers;
	}

	public StickerCategoryModel setStickers(List<StickerModel> stickers) {
		mStickers = stickers;
		return this;
	}

	public static JSONArray getCategories() {
		String cache = SpacesApp.getInstance().getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE).getString(STICKERS_CACHE, null);
		if (!TextUtils.isEmpty(cache)) {
			try {
				// A malformed cached string is ignored, leaving any array loaded earlier in place.
				categories = new JSONArray(cache);
			} catch (JSONException e) {}
		}
		if (categories == null) {
			ApiParams params = new ApiParams();
			params.put("method", "getStickers");
			// When nothing was cached, this call may return null, because categories is set only
			// when the success handler runs; a later call then finds the saved copy.
			ApiQuery.post(ApiQuery.getAction("neoapi/common"), params)
				.onSuccess(new ApiQuery.ApiResponseHandler() {
					@Override
					public void handle(int statusCode, JSONObject json) {
						try {
							categories = json.getJSONArray("categories");
							SpacesApp.getInstance().getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE)
									.edit().putString(STICKERS_CACHE, categories.toString()).commit();
						} catch (JSONException e) {}
					}
				})
				.execute();
		}
		return categories;
	}

	public static class Contract {
		public static final String BOUGHT = "bought";
		public static final String ID = "id";
		public static final String STICKERS = "stickers";
	}
}
