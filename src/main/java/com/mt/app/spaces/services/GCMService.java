/*
 * Keeps the app's real-time event stream. A lazily built LongPolling client delivers JSON events
 * to a static dispatcher, and start intents forwarded from GCMIntentService are handed to
 * Commands. An intent with ACTION_START only builds the client; any other intent is read as a push
 * whose "text" extra is JSON. Long-poll events are deduplicated by their "_e_tag" value and routed
 * by their "act" code to handlers that update messages, contacts, counters, cached stickers or the
 * session. Bound callers reach the instance through GCMServiceBinder and drive the connection with
 * connect, disconnect, reconnect and isListening.
 */
package com.mt.app.spaces.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.classes.Observation;
import com.mt.app.spaces.controllers.ContactsController;
import com.mt.app.spaces.controllers.MessagesController;
import com.mt.app.spaces.network.LongPolling;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Service, которая слушает GCM сервис
 *
 */
public class GCMService extends Service {
    /**
     * Intent action that only builds the long-polling client through init.
     */
    public static final String ACTION_START  = "com.mt.spaces.ACTION_START";
    public static final String ACTION_ON_GCM = "com.mt.spaces.ACTION_ON_GCM";

    /**
     * Endpoint handed to LongPolling together with the user's channel id.
     */
    private static final String LP_URL = "https://lp03.messenger.example/lp/";

    private final IBinder binder = new GCMServiceBinder();
    private LongPolling mLp;
    /**
     * The "_e_tag" values of long-poll events already handled. The list is static, shared by every
     * instance and guarded by synchronizing on itself.
     */
    private static final ArrayList<Long> mHashList = new ArrayList<Long>();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (intent.getAction() != null && intent.getAction().equals(ACTION_START)) {
                init();
            } else {
                try {
                    // When no host is set yet, it is restored from the saved "Domain" setting and
                    // cookies are enabled before any command runs. Without a saved domain the host
                    // stays unset.
                    if (Const.getHost() == null) {
                        SharedPreferences prefs = getSharedPreferences("com.mt.app.spaces.SpacesSettings", MODE_PRIVATE);
                        String domain = prefs.getString("Domain", null);
                        if (domain != null) {
                            Const.setHost(domain);
                            CookieManager cm = CookieManager.getInstance();
                            cm.setAcceptCookie(true);
                        }
                    }

                    // A missing or malformed "text" extra throws here and ends in the log call
                    // below.
                    final JSONObject gcmText = new JSONObject(intent.getStringExtra("text"));
                    // optInt gives 0 when the key is absent or not a number, so such pushes take
                    // the "act" branch. getInt there throws if "act" is missing.
                    final Integer notificationType = gcmText.optInt("notification_type", 0);
                    if (notificationType > 0) {
                        Commands.INSTANCE.processNotify(notificationType).execute();
                    } else {
                        final Integer gcmAction = gcmText.getInt("act");
                        // An act code with no command returns null and is skipped.
                        if (Commands.INSTANCE.processGCM(gcmAction) != null) {
                            Commands.INSTANCE.processGCM(gcmAction).execute(gcmText);
                        }
                    }
                } catch (final Exception e) {
                    Log.e("ERROR", "GCM SERVICE: " + e.toString());
                }
            }
        }
        // The base Service result is START_STICKY for current targets. After a kill the system may
        // therefore restart the service with a null intent, which the check at the top ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getLp() != null) {
            getLp().disconnect();
        }
    }

    private void init() {
        getLp();
    }

    /**
     * Builds the client once, then returns the cached one until disconnect clears it. Returns null
     * when the user has no channel id, so every caller null-checks the result.
     */
    public LongPolling getLp() {
        if (mLp == null) {
            final String channelId = SpacesApp.getInstance().getUserModel().getChannelId();
            if (TextUtils.isEmpty(channelId))
                return null;
            mLp = new LongPolling(SpacesApp.getInstance(), LP_URL, channelId, new LongPolling.OnMessageListener() {
                @Override
                public void onMessage(final JSONObject response) {
                    try {
                        // Long-poll events carry the payload under "text", whose "act" picks the
                        // handler. A JSON error here is only printed.
                        GCMService.onMessage(GCMService.this, response.getJSONObject("text").getInt("act"), response.getJSONObject("text"), false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return mLp;
    }

    @Override
    public IBinder onBind(final Intent intent) {

        return this.binder;
    }

    /**
     * Dispatches one event by its act code, and unknown codes are ignored. The tag is read first,
     * so an event without "_e_tag" throws JSONException back to the caller.
     */
    private static void onMessage(final Context context, final int action, final JSONObject gcmText, final boolean loried) throws JSONException {
        // The check and the add happen under one lock, so an event delivered twice runs its
        // handler once, even from two threads. For example, a second event with tag 42 returns
        // here.
        synchronized (mHashList) {
            long tag = gcmText.getLong("_e_tag");

            if (mHashList.contains(tag))
                return;
            else mHashList.add(tag);
        }
        switch (action) {
            case ApiConst.API_ACT.MAIL_MESSAGE_RECEIVE:
                processNewMessage(context, gcmText);
                break;
            case ApiConst.API_ACT.MAIL_CONTACT_READ:
                processReadContact(context, gcmText);
                break;
            case ApiConst.API_ACT.LOGOUT:
                processLogout(context, gcmText);
                break;
            case ApiConst.API_ACT.MAIL_CONTACT_SWAP:
                processMailContactSwap(context, gcmText);
                break;
            case ApiConst.API_ACT.MAIL_CONTACT_ERASE:
                processMailContactErase(context, gcmText);
                break;
            case ApiConst.API_ACT.MAIL_CONTACT_ARCHIVE:
                processMailContactArchive(context, gcmText);
                break;
            case ApiConst.API_ACT.MAIL_CONTACT_SPAM:
                processMailContactSpam(context, gcmText);
                break;
            case ApiConst.API_ACT.MAIL_CLEAR_GARBAGE:
                processMailClearGarbage(context, gcmText);
                break;
            case ApiConst.API_ACT.MAIL_MESSAGE_FAV:
                processMailMessageFav(context, gcmText);
                break;
            case ApiConst.API_ACT.MAIL_MESSAGE_SWAP:
                processMailMessageSwap(context, gcmText);
                break;
            case ApiConst.API_ACT.TOP_COUNTER_UPDATE:
                processCounterUpdate(context, gcmText);
                break;
            case ApiConst.API_ACT.MAIL_TYPING:
                processMailTyping(context, gcmText);
                break;
            case ApiConst.API_ACT.MAIL_MESSAGE_SEND:
                processNewSelfMessage(context, gcmText);
                break;
            case ApiConst.API_ACT.FLUSH_STICKERS_CACHE:
                processFlushStickersCache(context, gcmText);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the counter of the given "type" to "cnt". A missing key is logged and nothing changes.
     */
    private static void processCounterUpdate(Context context, JSONObject json) {
        try {
            SpacesApp.getInstance().setTopCount(
                    json.getInt("type"),
                    json.getInt("cnt")
            );
        }
        catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
    }

    /**
     * The event carries the new message. The full message is fetched again by its id, and the
     * result goes to MessagesController as an incoming message.
     */
    private static void processNewMessage(Context context, JSONObject json) {
        try {
            JSONObject messageJson = json.getJSONObject("data");
            final MessageModel message = new MessageModel(messageJson);
            final int id = message.getOuterId();
            // The hashCode of the event's model and its spam flag are captured now, before the
            // request, and applied to the fetched model in the callback.
            final int hash = message.hashCode();
            final int spam = messageJson.getJSONObject("contact").optInt("spam", 0);

            RequestParams params = new RequestParams();
            params.put("method", "getMessagesByIds");
            params.put("Read", 0);
            params.put("Con", 1);
            params.put("MeSsages", id);
            params.put("Contact", message.getContact().getOuterId());

            // Fromapp is sent only while ContactsActivity is the current activity.
            if (SpacesApp.getInstance().getCurrentActivity() instanceof ContactsActivity)
                params.put("Fromapp", 1);

            ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params)
                    .onSuccess(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int statusCode, JSONObject response) {
                            try {
                                // The fetched message is under "messages", or else
                                // "messages_preview", keyed by the id as text; for example, id
                                // 1234 is read from key "1234".
                                MessageModel message = new MessageModel(
                                        response
                                                .getJSONObject(response.has("messages") ? "messages" : "messages_preview")
                                                .getJSONObject(Integer.toString(id))
                                );
                                message.getContact().setAttributes(response.getJSONObject("contact"));
                                // Set after setAttributes, so the spam flag from the event
                                // overrides the list that the fetched contact attributes set.
                                if (spam > 0) {
                                    message.getContact().setList((byte) 2);
                                }
                                message.setUserHash(hash);
                                MessagesController.prepareNewMessageFromLp(message, false);
                            } catch (JSONException e) {
                                Log.e("ERROR", e.toString());
                            }
                        }
                    })
                    .onFailure(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int statusCode, JSONObject response) {

                        }
                    })
                    .execute();
        }
        catch (Exception e) {
            Log.e("ERROR", "Contact message error " + e.toString());
        }
    }

    /**
     * Same fetch as processNewMessage for a message the user sent. It differs only in skipping the
     * spam step and passing true to prepareNewMessageFromLp.
     */
    private static void processNewSelfMessage(Context context, JSONObject json) {
        try {
            final MessageModel message = new MessageModel(json.getJSONObject("data"));
            final int id = message.getOuterId();
            final int hash = message.hashCode();

            RequestParams params = new RequestParams();
            params.put("method", "getMessagesByIds");
            params.put("Read", 0);
            params.put("Con", 1);
            params.put("MeSsages", id);
            params.put("Contact", message.getContact().getOuterId());

            if (SpacesApp.getInstance().getCurrentActivity() instanceof ContactsActivity)
                params.put("Fromapp", 1);

            ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params)
                    .onSuccess(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int statusCode, JSONObject response) {
                            try {
                                MessageModel message = new MessageModel(
                                        response
                                                .getJSONObject(response.has("messages") ? "messages" : "messages_preview")
                                                .getJSONObject(Integer.toString(id))
                                );
                                message.getContact().setAttributes(response.getJSONObject("contact"));
                                message.setUserHash(hash);
                                MessagesController.prepareNewMessageFromLp(message, true);
                            } catch (JSONException e) {
                                Log.e("ERROR", e.toString());
                            }
                        }
                    })
                    .onFailure(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int statusCode, JSONObject response) {

                        }
                    })
                    .execute();
        }
        catch (Exception e) {
            Log.e("ERROR", "My message error " + e.toString());
        }
    }

    /**
     * Reads the contact id from data.nid. A missing field makes this handler do nothing.
     */
    private static void processReadContact(Context context, JSONObject json) {
        try {
            int uid = json.getJSONObject("data").getInt("nid");
            MessagesController.onReadContact((byte) 2, uid);
        }
        catch (JSONException re) {

        }
    }

    private static void processMailContactSwap(Context context, JSONObject json) {
        try {
            // A garbage value of 1 passes true, and any other value passes false.
            ContactsController.onContactSwap(
                    new ContactModel(json.getJSONObject("data")),
                    (json.getJSONObject("data").getInt("garbage") == 1),
                    false
            );
        }
        catch (JSONException re) {

        }
    }

    private static void processMailClearGarbage(Context context, JSONObject json) {
        MessagesController.onCleanGarbage(false);
    }

    /**
     * Sent as a broadcast with the contact id under "in". Only receivers holding the ACCESS_DATA
     * permission get it.
     */
    private static void processMailContactErase(Context context, JSONObject json) {
        try {
            final Intent i = new Intent();
            i.putExtra("in", json.getJSONObject("data").getInt("nid"));
            i.setAction("com.mt.spaces.MAIL_CONTACT_ERASE");
            context.sendBroadcast(i, "com.mt.spaces.permission.ACCESS_DATA");
        }
        catch (JSONException re) {

        }
    }

    private static void processMailContactArchive(Context context, JSONObject json) {
        try {
            ContactModel contact = new ContactModel(json.getJSONObject("data"));
            boolean archive = (json.getJSONObject("data").getInt("archive") == 1);
            // An archive value of 1 passes CT_ARCHIVE then CT_NORMAL. Any other value swaps the
            // pair to CT_NORMAL then CT_ARCHIVE.
            ContactsController.onContactTypeChange(
                    contact,
                    (archive ? ContactModel.CT_ARCHIVE : ContactModel.CT_NORMAL),
                    (archive ? ContactModel.CT_NORMAL : ContactModel.CT_ARCHIVE),
                    false
            );
        }
        catch (JSONException re) {

        }
    }

    private static void processMailContactSpam(Context context, JSONObject json) {
        try {
            ContactModel contact = new ContactModel(json.getJSONObject("data"));
            boolean spam = (json.getJSONObject("data").getInt("spam") == 1);
            // A spam value of 1 passes CT_SPAM then CT_NORMAL. Any other value swaps the pair to
            // CT_NORMAL then CT_SPAM.
            ContactsController.onContactTypeChange(
                    contact,
                    (spam ? ContactModel.CT_SPAM : ContactModel.CT_NORMAL),
                    (spam ? ContactModel.CT_NORMAL : ContactModel.CT_SPAM),
                    false
            );
        }
        catch (JSONException re) {

        }
    }

    private static void processMailMessageFav(Context context, JSONObject json) {
        try {
            MessageModel message = new MessageModel(json.getJSONObject("data"));
            // A fav value of 1 gives true. The message's outer id and the model itself both go to
            // onFavorite.
            boolean fav = (json.getJSONObject("data").getInt("fav") == 1);
            MessagesController.onFavorite(message.getOuterId(), message, fav, false);
        }
        catch (JSONException re) {

        }
    }

    private static void processMailMessageSwap(Context context, JSONObject json) {
        try {
            MessageModel message = new MessageModel(json.getJSONObject("data"));
            boolean garbage = (json.getJSONObject("data").getInt("garbage") == 1);
            // A garbage value of 1 gives true. The message's outer id and the model go to onSwap.
            MessagesController.onSwap(message.getOuterId(), message, garbage, false);
        }
        catch (JSONException re) {

        }
    }

    private static void processFlushStickersCache(Context context, JSONObject json) {
        // Putting null removes the "stickers_cache" entry, and commit writes the change before
        // returning.
        SpacesApp.getInstance().getSharedPreferences().edit().putString("stickers_cache", null).commit();
    }

    private static void processMailTyping(final Context context, final JSONObject json) {
        // Unlike the other handlers, this one reads contact_id from the top level, not from
        // "data". An id of 0, or a missing id, posts nothing.
        final int uid = json.optInt("contact_id", 0);
        if (uid != 0)
            Observation.getInstance().post(Observation.ACTION_IN_TYPING, uid);
    }

    private static void processLogout(Context context, JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            // "all" logs out without further checks. "current" logs out only when its sid matches
            // this session's sid, and "all" wins when both are present.
            if (data.has("all")) {
                SpacesApp.getInstance().logout(null);
            }
            else if (data.has("current")) {
                if (data.getString("sid").equals(SpacesApp.getInstance().getSid())) {
                    SpacesApp.getInstance().logout(null);
                }
            }
        }
        catch (JSONException re) {

        }
    }

    /**
     * Returned from onBind, so a bound caller can reach this instance directly.
     */
    public class GCMServiceBinder extends Binder {
        public GCMService getService() {
            return GCMService.this;
        }
    }

    public void connect() {
        // May create the client first. With no channel id, nothing connects.
        if (getLp() != null) getLp().connect();
    }

    public void disconnect() {
        if (mLp != null) {
            mLp.disconnect();
            // Clearing the field makes the next getLp call build a new client.
            mLp = null;
        }
        // The service is stopped as well, so disconnect ends both the stream and the service.
        stopSelf();
    }

    public void reconnect() {
        // disconnect drops the old client, so connect builds a fresh one through getLp.
        disconnect();
        connect();
    }

    public boolean isListening() {
        // False when no client exists.
        return mLp != null && mLp.isListening();
    }
}
