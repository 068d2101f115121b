/*
 * Holds one sticker category: its id, whether it was bought, and its list of stickers. The JSON
 * constructor hands the object to BaseModel, and each @ModelField names the Contract key for its
 * field. The setters return this so calls can be chained.
 */
package com.mt.app.spaces.Text;

import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;

import java.util.List;

import org.json.JSONObject;

public class StickerCategoryModel extends BaseModel {

    public StickerCategoryModel() {super();}

    public StickerCategoryModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @ModelField(json = Contract.ID)
    private int mId;
    @ModelField(json = Contract.BOUGHT)
    private boolean mBought;
    @ModelField(json = Contract.STICKERS)
    private List<StickerModel> mStickers;

    /**
     * The outer-id accessors read and write the category's 'id' field, so the two views of it stay
     * in step.
     */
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

    /**
     * Key names that tie the annotated fields to the JSON; renaming one changes which key fills
     * that field.
     */
    public static class Contract {

        public static final String ID = "id";
        public static final String BOUGHT = "bought";
        public static final String STICKERS = "stickers";

    }
}
