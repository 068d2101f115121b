/*
 * Extends the contact model with a site user's token (CK), channel id and phone, each tagged with
 * its JSON key from Contract. Construction and load pass JSON to the superclass's attribute
 * handling. init, and clearAttributes through it, reset the token and channel id to empty strings
 * but leave the phone unchanged. The user id comes from the contact's outer id, and the model that
 * is the app's current user always reports online.
 */
package com.mt.app.spaces.User;

import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.base.Model.ModelField;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.interfaces.IOnlineDetectorModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel extends ContactModel implements IOnlineDetectorModel {

    public static final String GET_K_USERS = "users";
    public static final String URI_GET_ONLINE = "api/users/?method=isOnline";

    @ModelField(json = Contract.CK)
    private String mCk;

    @ModelField(json = Contract.CHANNEL_ID)
    private String mChannelId;

    @ModelField(json = Contract.PHONE)
    private String mPhone;

    public UserModel(){}

    @Override
    protected void init(){
        super.init();
        mChannelId = "";
        mCk= "";
    }

    public UserModel(JSONObject jsonObject){
        super(jsonObject);
    }

    public UserModel(String answer){
        super(answer);
    }

    /**
     * Expects the attributes nested under "attributes"; getJSONObject throws JSONException when
     * that key is missing or is not an object.
     */
    public void load(JSONObject jsonObject) throws JSONException {
        jsonObject = jsonObject.getJSONObject("attributes");
        setAttributes(jsonObject);
    }

    public static class Contract extends ContactModel.Contract{
        public static final String CK = "CK";
        public static final String CHANNEL_ID = "channel_id";
        public static final String PHONE = "phone";
    }

    public String getCk(){
        return mCk;
    }

    /**
     * Gives the same value as getCk.
     */
    public String getToken(){
        return getCk();
    }

    public String getChannelId(){
        return mChannelId;
    }

    @Override
    public List<ItemAction> getItemActions(int position) {
        List<ItemAction> actions = new ArrayList<>();
        return actions;
    }

    @Override
    public boolean isOnline() {
        // Compares by identity: only the exact object SpacesApp holds as the current user is
        // forced online, and any other instance, even one with equal data, uses the superclass
        // check.
        return (this == SpacesApp.getInstance().getUserModel())?true : super.isOnline();
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    @Override
    public int getUserId() {
        return getOuterId();
    }

    public void clearAttributes() {
        init();
    }
}
