/*
 * A user record extending the contact model with a token, channel id, phone number and
 * auto-registration flag, each mapped by a ModelField annotation to a JSON key. init sets the
 * token and channel id to empty strings, and clearAttributes reuses it for resetting. The app's
 * own current user always reports as online.
 */
package com.mt.app.spaces.models.user;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.interfaces.IOnlineDetectorModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.mail.ContactModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel extends ContactModel implements IOnlineDetectorModel {

    public static class Contract extends ContactModel.Contract {
        public final static String PHONE = "phone";
        public final static String CK = "CK";
        public final static String AUTOREG = "isAutoreg";
        public final static String CHANNEL_ID = "channel_id";
    }

    public final static String GET_K_USERS = "users";

    @ModelField(json = UserModel.Contract.CK)
    private String mCk;

    @ModelField(json = Contract.CHANNEL_ID)
    private String mChannelId;

    @ModelField(json = Contract.PHONE)
    private String mPhone;

    @ModelField(json = Contract.AUTOREG)
    private boolean mAutoreg;

    public final static String URI_GET_ONLINE = "api/users/?method=isOnline";

    public UserModel() { super(); }

    @Override
    protected void init() {
        super.init();
        // Only the token and channel id get empty-string defaults here, so phone stays null and
        // the auto-registration flag false until set.
        mChannelId = "";
        mCk = "";
    }

    public UserModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    public UserModel(String jsonString) {
        super(jsonString);
    }

    public void load(JSONObject jsonObject) throws JSONException {
        // getJSONObject throws JSONException when "attributes" is absent or not an object.
        setAttributes(jsonObject.getJSONObject("attributes"));
    }

    public String getCk() {
        return mCk;
    }

    public String getToken() {
        return getCk();
    }

    public String getChannelId() {
        return mChannelId;
    }

    @Override
    public List<ItemAction> getItemActions(int position) {
        return new ArrayList<ItemAction>();
    }

    @Override
    public boolean isOnline() {
        // Identity check: only the exact instance held by the app counts, so a separately parsed
        // copy of the same user falls back to the parent's online status.
        boolean isOnline = this == SpacesApp.getInstance().getUser() || super.isOnline();
        return isOnline;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    @Override
    public int getUserId() {
        return getOuterId();
    }

    public boolean isAutoreg() {
        return mAutoreg;
    }

    public void clearAttributes() {
        // Phone and the auto-registration flag are not reset by this, since init leaves them
        // alone.
        init();
    }
}
