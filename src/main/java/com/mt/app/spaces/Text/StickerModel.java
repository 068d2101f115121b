/*
 * Holds one sticker's description, image name, index and display name, with each field tied to a
 * JSON key through @ModelField and Contract. The setters return this so calls can be chained, and
 * getPath turns the image name into a GIF address.
 */
package com.mt.app.spaces.Text;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;

import org.json.JSONObject;

public class StickerModel extends BaseModel {

    public StickerModel() {
        super();
    }

    public StickerModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @ModelField(json = Contract.DESCR)
    private String mDescription;
    @ModelField(json = Contract.IMG)
    private String mImg;
    @ModelField(json = Contract.INDEX)
    private int mIndex;
    @ModelField(json = Contract.NAME)
    private String mName;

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

    /**
     * Builds the address from the domain and image name; for image 'abc' it gives the domain
     * followed by '/i/st/t/abc.gif', and a null image gives 'null.gif'.
     */
    public String getPath() {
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
     * JSON key names for the annotated fields; changing one changes which key fills that field.
     */
    public static class Contract {
        public static final String DESCR = "descr";
        public static final String IMG = "img";
        public static final String INDEX = "index";
        public static final String NAME = "name";
    }
}
