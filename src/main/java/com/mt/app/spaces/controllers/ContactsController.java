/*
 * Shows one mail contact list in a recycler view, loading pages from the local SQLite cache and
 * from the mail API, with the list number (0 to 4) and an optional search string picking which
 * contacts appear. Instances register themselves in a static list of weak references, so static
 * event entry points can reach every live controller. Most of those entry points first do their
 * work on the shared database handler or, when asked to involve the server, on the network
 * handler, and then hand each live controller a private method that posts the adapter change to
 * its UI handler. Work thus tends to flow from the network thread to the database thread and then
 * to the main thread. Paging uses LoadParam limit and offset, and the offset is taken from the
 * adapter size unless a caller has already prepared it.
 */
package com.mt.app.spaces.controllers;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.SortedModel;
import com.mt.app.spaces.classes.Observation;
import com.mt.app.spaces.classes.OnlineStatusDetector;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.db.SqlCreator;
import com.mt.app.spaces.exceptions.LoadException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The InitParam list value picks the SQL filter, the API List parameter, the contact type given to
 * parsed models, and which static events a controller reacts to.
 */
public class ContactsController extends RecyclerController<ContactsController.InitParam, ContactsController.LoadParam> {
    public static final String TAG = "ContactsController";
    /**
     * Weak references keep this registry from holding controllers alive. Entries whose controller
     * has been collected are pruned during the walks over the list. Every access synchronizes on
     * the list itself, because it is read from the database, network and UI threads.
     */
    private static LinkedList<WeakReference<ContactsController>> sInstances = new LinkedList<>();

    /**
     * Written by the failure handler of a network load and reset at the start of each load, so an
     * earlier failure is not thrown again.
     */
    protected LoadException mNetworkException;

    /**
     * The controller registers itself before init, so it can receive static events from then on.
     */
    public ContactsController(BaseRecyclerAdapter<? extends RecyclerView.ViewHolder, ? extends BaseModel> adapter, InitParam initParam) {
        super(adapter);
        synchronized (sInstances) {
            sInstances.add(new WeakReference<>(this));
        }
        init(initParam);
    }

    @Override
    protected ArrayList<ContactModel> loadFromDB(LoadParam loadParams) {
        if (isSearching()) {
            return new ArrayList<>();
        }
        SqlCreator.From from = new SqlCreator.Select().from("contact");
        // A list value outside 0 to 4 adds no join or filter, so the query reads every contact
        // row.
        switch (getInitParam().list) {
            case 0:
                from.leftJoin("message").on("contact._id=message.contact AND contact.table_number=message.table_number");
                // The left join keeps contacts with their messages, and the where clause keeps
                // rows of the current user's mail table with contact_type 0 whose message is not
                // marked in_garbage.
                from.where("contact.table_number = ? AND contact.contact_type = ? AND message.in_garbage<>?", AppAccountManager.getInstance().getUserMailTable(), (byte) 0, 1);
                break;
            case 1:
                // For list 1 the inner join puts the whole filter in its ON clause, so only
                // contacts with at least one favourite message in the user's mail table remain.
                from.join("message").on("contact._id=message.contact AND contact.table_number=message.table_number\tAND contact.table_number = ? AND message.favourite=?", AppAccountManager.getInstance().getUserMailTable(), 1);
                break;
            case 2:
                from.leftJoin("message").on("contact._id=message.contact AND contact.table_number=message.table_number");
                from.where("contact.table_number = ? AND contact.contact_type=? AND message.in_garbage<>?", AppAccountManager.getInstance().getUserMailTable(), (byte) 2, true);
                break;
            case 3:
                from.leftJoin("message").on("contact._id=message.contact AND contact.table_number=message.table_number");
                from.where("contact.table_number = ? AND contact.contact_type=? AND message.in_garbage<>?", AppAccountManager.getInstance().getUserMailTable(), (byte) 3, 1);
                break;
            case 4:
                // For list 4 the inner join keeps only contacts that have a message with
                // in_garbage=1 in the user's mail table.
                from.join("message").on("contact._id=message.contact AND contact.table_number=message.table_number AND contact.table_number = ? AND message.in_garbage=?", AppAccountManager.getInstance().getUserMailTable(), 1);
                break;
        }
        from.groupBy("contact._id").orderBy("mtime DESC").limit(loadParams.limit).offset(loadParams.offset);
        // The cast assumes that execute returns an ArrayList.
        ArrayList<ContactModel> result = (ArrayList<ContactModel>) from.<ContactModel>execute(ContactModel.sqlExecutor);
        // Cached models get their layout built here, the same step parseJson takes for models from
        // the network.
        for (ContactModel cModel : result) {
            cModel.generateLayout();
        }
        return result;
    }

    @Override
    protected ControllerList<ContactModel> loadFromNetwork(LoadParam loadParams) throws LoadException {
        ControllerList<ContactModel> result = new ControllerList<>();

        RequestParams requestParams = new RequestParams();
        requestParams.put("method", "getContacts");
        // q is sent only when search is non-null; an empty string is still sent.
        if (getInitParam().search != null) {
            requestParams.put("q", getInitParam().search);
        }
        requestParams.put("List", getInitParam().list);
        requestParams.put("L", loadParams.limit);
        requestParams.put("O", loadParams.offset);
        mNetworkException = null;
        ApiQuery.post(ApiQuery.getAction("neoapi/mail"), requestParams)
            .onSuccess(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(int statusCode, JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        switch (code) {
                            case 0: {
                                JSONArray contacts = response.getJSONArray("contacts");
                                int len = contacts.length();
                                for (int i = 0; i < len; ++i) {
                                    try {
                                        // The try around each item means one contact that fails to
                                        // parse is skipped and the rest of the page is still kept.
                                        ContactModel model = parseJson(contacts.getJSONObject(i));
                                        // parseJson returns null when the ContactModel constructor
                                        // throws, so such entries are dropped.
                                        if (model != null) {
                                            result.add(model);
                                        }
                                    } catch (Throwable ignored) {

                                    }
                                }

                                break;
                            }
                            default: {
                                SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), 0);
                                break;
                            }
                        }
                    } catch (JSONException ex) {
                        // A malformed response is only logged, and the method goes on to return
                        // whatever was gathered before the error.
                        Log.e("ERROR", "Bad contact load from network response: " + ex.toString());
                    }
                }
            })
            .onFailure(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(int statusCode, JSONObject response) {
                    mNetworkException = new LoadException(ApiQuery.getCodeString(response));
                }
            })
            .execute();

        if (mNetworkException != null) {
            throw mNetworkException;
        }

        // A short page is marked as not full. For example, with limit 30 and 12 contacts received,
        // setFull(false) is called.
        if (result.size() < loadParams.limit) {
            result.setFull(false);
        }

        Log.d(TAG, "loadFromNetwork: " + result.size());

        return result;
    }

    /**
     * On the network handler, collects the outer ids of the loaded items and refreshes them in
     * batches of 30. Items with an id of zero or less have no server id and are skipped. With 65
     * valid items the batches hold 30, 30 and 5 ids, with offsets 0, 30 and 60.
     */
    public void refreshItems() {
        mNetworkHandler.post(new Runnable() {
            @Override
            public void run() {
                // Refresh the loaded contacts in batches of 30 ids
                Set<Integer> ids = new LinkedHashSet<>();
                // Works on an array snapshot of the adapter items, not the live collection.
                SortedModel[] array = getAdapter().getItems().toArray();
                int cnt = 0;
                int offset = 0;
                for (SortedModel sortedModel : array) {
                    if (sortedModel.getOuterId() <= 0) {
                        continue;
                    }
                    ids.add(sortedModel.getOuterId());
                    cnt++;
                    if (cnt == 30) {
                        refreshItems(new LoadParam(30, offset), ids);
                        offset += 30;
                        ids.clear();
                        cnt = 0;
                    }
                }
                // Sends the last partial batch. cnt is zero only when the number of valid items is
                // a multiple of 30.
                if (cnt != 0) {
                    refreshItems(new LoadParam(30, offset), ids);
                }
            }
        });
    }

    @Override
    protected List<ContactModel> refreshItems(LoadParam loadParams, Set<Integer> ids) {
        if (isSearching()) {
            return new ArrayList<>();
        }
        final List<ContactModel> result = new ArrayList<>();
        RequestParams params = new RequestParams();
        params.put("method", "getContactsByIds");
        params.put("List", getInitParam().list);
        // The whole id set goes out under the CoNtacts key.
        params.put("CoNtacts", ids);
        final List<Integer> remove = new LinkedList<>();

        ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
            @Override
            public void handle(int statusCode, JSONObject response) {
                try {
                    JSONObject contacts = response.getJSONObject("contacts");
                    Iterator<String> iter = contacts.keys();
                    while (iter.hasNext()) {
                        try {
                            String key = iter.next();
                            if (contacts.isNull(key)) {
                                // The key is the contact id as text; a key that is not a number
                                // throws here and is only logged.
                                remove.add(Integer.parseInt(key));
                                continue;
                            }
                            ContactModel contact = parseJson(contacts.getJSONObject(key));
                            if (contact != null) {
                                result.add(contact);
                            }
                        } catch (Throwable e) {
                            Log.e("ERROR", e.toString());
                        }
                    }
                    // Routing through addItemsToAdapter also registers the ids with
                    // OnlineStatusDetector.
                    addItemsToAdapter(result);
                } catch (JSONException ex) {
                    Log.e("ERROR", "Bad refresh items response: " + ex.toString());
                }
            }
        }).execute();
        // Deleting from the cache is moved to the database handler. It is queued only when at
        // least one id is to be removed, so removeItemsFromCache never receives an empty list.
        if (!remove.isEmpty()) {
            mDbHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeItemsFromCache(remove);
                }
            });
        }

        Log.d(TAG, "refreshItems: " + result.size() + "; remove: " + remove.size());
        return result;
    }

    /**
     * Builds one placeholder per id so the ids are bound as arguments. Three ids give "_id IN
     * (?,?,?)". After deleting the rows, it removes the matching items from the adapter on the UI
     * thread.
     */
    private void removeItemsFromCache(List<Integer> remove) {
        StringBuilder qmBuilder = new StringBuilder();
        Iterator<Integer> iterator = remove.iterator();
        while (iterator.hasNext()) {
            iterator.next();
            qmBuilder.append("?");
            if (iterator.hasNext()) {
                qmBuilder.append(",");
            }
        }
        new SqlCreator.Delete().from("contact").where("_id IN (" + qmBuilder + ")", remove.toArray()).execute();
        // The adapter is changed only on the UI thread, after the database delete has run.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<SortedModel> forRemove = new ArrayList<>();
                for (SortedModel model : getAdapter().getItems().toArray()) {
                    // The cast assumes that every adapter item is a ContactModel.
                    ContactModel cmodel = (ContactModel) model;
                    if (remove.contains(cmodel.getOuterId())) {
                        forRemove.add(model);
                    }
                }
                // Matches are gathered first and removed with a single removeAll call; nothing is
                // done when none match.
                if (!forRemove.isEmpty()) {
                    getAdapter().removeAll(forRemove);
                }
            }
        });
    }

    /**
     * Builds a model from JSON and sets fields that the loadFromDB filters rely on. List 2 becomes
     * spam, list 3 archive, and every other list normal. For list 1 the last message is marked
     * favourite, and for list 4 it is marked in_garbage, so saved copies match those queries. Any
     * Throwable is printed. The result is null if the constructor threw, or a partly set model if
     * a later step threw.
     */
    private ContactModel parseJson(JSONObject jsonObject) {
        ContactModel model = null;
        try {
            model = new ContactModel(jsonObject);
            switch (getInitParam().list) {
                case 2:
                    model.setContactType(ContactModel.CT_SPAM);
                    break;
                case 3:
                    model.setContactType(ContactModel.CT_ARCHIVE);
                    break;
                default:
                    model.setContactType(ContactModel.CT_NORMAL);
                    break;
            }
            MessageModel message = model.getLastMessage();
            if (message != null) {
                switch (getInitParam().list) {
                    case 1:
                        message.setFavorite(true);
                        break;
                    case 4:
                        message.setInGarbage(true);
                        break;
                }
            }
            model.generateLayout();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return model;
    }

    @Override
    public void loadData(LoadParam loadParams) {
        super.loadData(loadParams);
    }

    @Override
    protected void saveItemsToDB(Collection<? extends SortedModel> items) {
        if (isSearching()) {
            return;
        }
        if (getInitParam().list == 4) {
            return;
        }
        // saveMany takes an array, so the collection is copied into one sized to fit.
        ContactModel[] models = new ContactModel[items.size()];
        items.toArray(models);
        ContactModel.saveMany(models);
    }

    /**
     * A controller starts with no items; content arrives through loads.
     */
    protected ArrayList<? extends BaseModel> initItems() {
        return new ArrayList<>();
    }

    @Override
    protected void prepareParams(LoadParam loadParams) {
        if (!loadParams.prepared) {
            loadParams.offset = getAdapter().size();
        }
    }

    @Override
    public LoadParam createDefaultLoadParams() {
        return new LoadParam(30, 0);
    }

    /**
     * On the UI thread. A message without a contact is logged and dropped. If the contact is
     * already listed, it takes the new last message, the current server time as mtime, and the
     * counters from the message's contact, and is then updated in place. Otherwise that contact
     * gets the message and a layout and is added.
     */
    private void addNewMessage(final MessageModel message) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactModel peer = message.getContact();
                if (peer == null) {
                    Log.e(TAG, "addNewMessage: peer == null");
                    return;
                }
                ContactModel sameModel = (ContactModel) getAdapter().getItemById(peer.getOuterId());
                if (sameModel != null) {
                    int pos = getAdapter().indexOf(sameModel);
                    sameModel.setLastMessage(message);
                    sameModel.setMtime(Toolkit.getServerTime());
                    sameModel.setNewCnt(peer.getNewCnt());
                    sameModel.setOutCnt(peer.getOutCnt());
                    sameModel.setInCnt(peer.getInCnt());
                    getAdapter().updateItemAt(pos, sameModel);
                } else {
                    peer.setLastMessage(message);
                    peer.generateLayout();
                    addItem(peer);
                }
                Log.d(TAG, "addNewMessage: id=" + message.getOuterId() + ";");
            }
        });
    }

    /**
     * Zeroes the new-message count of the listed contact. Its last message is marked read only if
     * needRead(who) allows it. A contact that is not in the adapter is ignored.
     */
    private void readContact(final byte who, final int id) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactModel contact = (ContactModel) getAdapter().getItemById(id);
                if (contact != null) {
                    int pos = getAdapter().indexOf(contact);
                    contact.setNewCnt(0);
                    MessageModel mes = contact.getLastMessage();
                    if (mes != null) {
                        if (mes.needRead(who)) {
                            mes.setUnread(false);
                        }
                    }
                    getAdapter().updateItemAt(pos, contact);
                }
            }
        });
    }

    /**
     * Only lists 0, 2 and 3 take part; any other list returns at once. The list whose number
     * equals the target type adds the contact, and the others remove it by id. Moving a contact
     * from 0 to 2 makes list 2 add it, list 0 remove it, and list 3 try a removal that finds
     * nothing.
     */
    private void changeContactType(final int cid, final ContactModel contact, final byte to, final byte from) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                int cList;
                switch (getInitParam().list) {
                    case 0:
                        cList = 0;
                        break;
                    case 2:
                        cList = 2;
                        break;
                    case 3:
                        cList = 3;
                        break;
                    default:
                        return;
                }
                // cList is widened and compared with the byte target type.
                if (cList == to) {
                    addItem(contact);
                } else {
                    ContactModel cm = (ContactModel) getAdapter().getItemById(cid);
                    if (cm != null) {
                        getAdapter().remove(cm);
                    }
                }
            }
        });
    }

    /**
     * List 4 shows contacts that are in garbage, and all other lists show those that are not. With
     * in_garbage true, list 4 adds the contact and the others remove it; with false it is the
     * other way round.
     */
    private void swap(final ContactModel contact, final boolean in_garbage) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean add = false;
                if (getInitParam().list == 4) {
                    add = in_garbage;
                } else {
                    add = !in_garbage;
                }

                if (add) {
                    addItem(contact);
                } else {
                    ContactModel cm = (ContactModel) getAdapter().getItemById(contact.getOuterId());
                    if (cm != null) {
                        getAdapter().remove(cm);
                    }
                }
            }
        });
    }

    /**
     * Only a list 4 controller reacts; it empties its adapter on the UI thread.
     */
    private void cleanGarbage() {
        if (getInitParam().list == 4) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    getAdapter().clear();
                }
            });
        }
    }

    /**
     * Stores the CweMessage text and code on the listed contact with this id and updates its row.
     * An unknown id does nothing.
     */
    private void setCwe(final int id, final String message, final byte code) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                SortedModel m = getAdapter().getItems().getItemById(id);
                if (m != null) {
                    ContactModel contact = (ContactModel) m;
                    int pos = getAdapter().indexOf(contact);
                    contact.setCweMessage(message);
                    contact.setCweCode(code);
                    getAdapter().updateItemAt(pos, contact);
                }
            }
        });
    }

    /**
     * Matches by name instead of id and stops at the first contact whose name equals username.
     * Null adapter entries are skipped.
     */
    private void setCwe(final String username, final String message, final byte code) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SortedModel model : getAdapter().getItems().toArray()) {
                    ContactModel cmodel = (ContactModel) model;
                    if (cmodel != null && cmodel.getName().equals(username)) {
                        int pos = getAdapter().indexOf(cmodel);
                        cmodel.setCweMessage(message);
                        cmodel.setCweCode(code);
                        getAdapter().updateItemAt(pos, cmodel);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Only the adapter is cleared here; database rows are removed by the static callers.
     */
    private void clearCacheOnController() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                getAdapter().clear();
            }
        });
    }

    /**
     * Both null and an empty string mean that no search is running.
     */
    private boolean isSearching() {
        return !TextUtils.isEmpty(getInitParam().search);
    }

    @Override
    public void addItemsToAdapter(Collection<? extends SortedModel> items) {
        super.addItemsToAdapter(items);
        OnlineStatusDetector.addIds(items);
    }

    /**
     * On the database handler, hands the message to each live controller whose list equals the
     * list of the message's contact. A message without a contact is dropped.
     */
    public static void onNewMessage(final MessageModel message) {
        sDbHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactModel peer = message.getContact();
                if (peer == null) {
                    return;
                }
                synchronized (sInstances) {
                    // Dead references are removed during this walk; the same pattern is repeated
                    // in the other static handlers.
                    for (Iterator<WeakReference<ContactsController>> iterator = sInstances.iterator(); iterator.hasNext();) {
                        ContactsController controller = iterator.next().get();
                        if (controller == null) {
                            iterator.remove();
                            continue;
                        }
                        if (controller.getInitParam().list == peer.getList()) {
                            controller.addNewMessage(message);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the cached contact for the current user's mail table and refreshes its last message.
     * If that message needRead(who), the new count is zeroed and saved. When server is true,
     * markContactsAsRead is queued on the network handler after the database update. Then every
     * list 0 controller updates its row.
     */
    public static void onReadContact(final byte who, final int id, final boolean server) {
        sDbHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactModel contact = (ContactModel) new SqlCreator.Select().from("contact").where("_id=? AND table_number=?", id, AppAccountManager.getInstance().getUserMailTable()).executeSingle(ContactModel.sqlExecutor);
                if (contact != null) {
                    contact.updateLastMessage(false, false);
                    MessageModel mess = contact.getLastMessage();
                    if (mess != null) {
                        if (mess.needRead(who)) {
                            contact.setNewCnt(0);
                            contact.save();
                        }
                    }
                }
                if (server) {
                    sNetworkHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            RequestParams requestParams = new RequestParams();
                            requestParams.put("method", "markContactsAsRead");
                            requestParams.put("CK", SpacesApp.getInstance().getCk());
                            requestParams.put("contacts", id);
                            ApiQuery.post(ApiQuery.getAction("neoapi/mail"), requestParams).execute();
                        }
                    });
                }


                synchronized (sInstances) {
                    for (Iterator<WeakReference<ContactsController>> iterator = sInstances.iterator(); iterator.hasNext();) {
                        ContactsController controller = iterator.next().get();
                        if (controller == null) {
                            iterator.remove();
                            continue;
                        }
                        if (controller.getInitParam().list == 0) {
                            controller.readContact(who, id);
                        }
                    }
                }
            }
        });
    }

    /**
     * Saves the CweMessage text and code on the cached contact, if present, then updates the row
     * in every live list 0 controller.
     */
    public static void onSetCwe(final int cid, final String message, final byte code) {
        sDbHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactModel contact = (ContactModel) new SqlCreator.Select().from("contact").where("_id=? AND table_number=?", cid, AppAccountManager.getInstance().getUserMailTable()).executeSingle(ContactModel.sqlExecutor);
                if (contact != null) {
                    contact.setCweMessage(message);
                    contact.setCweCode(code);
                    contact.save();
                }

                synchronized (sInstances) {
                    for (Iterator<WeakReference<ContactsController>> iterator = sInstances.iterator(); iterator.hasNext();) {
                        ContactsController controller = iterator.next().get();
                        if (controller == null) {
                            iterator.remove();
                            continue;
                        }
                        if (controller.getInitParam().list == 0) {
                            controller.setCwe(cid, message, code);
                        }
                    }
                }
            }
        });
    }

    /**
     * A null contact is ignored. For a target of 0, 2 or 3 the contact's list is set to match; any
     * other target leaves its list as it was.
     */
    public static void onContactTypeChange(ContactModel contact, byte to, byte from, boolean server) {
        if (contact == null) {
            return;
        }
        switch (to) {
            case 0:
                contact.setList((byte) 0);
                break;
            case 2:
                contact.setList((byte) 2);
                break;
            case 3:
                contact.setList((byte) 3);
                break;
            default:
                break;
        }
        performContactTypeChange(contact.getOuterId(), contact, to, from, server);
    }

    /**
     * Only the outer id is set on the ContactModel built here, so its list keeps whatever
     * ContactModel sets by default.
     */
    public static void onContactTypeChange(int cid, byte to, byte from, boolean server) {
        performContactTypeChange(cid, (ContactModel) new ContactModel().setOuterId(cid), to, from, server);
    }

    /**
     * With server true, the request method depends on the move. From 2 to 0 sends spamContacts
     * with Spam=0, from 3 to 0 sends archiveContacts with Archive=0, to 2 sends Spam=1, and to 3
     * sends Archive=1. Any other pair sends no method. The local update runs only from the success
     * handler. With server false, it runs at once.
     */
    public static void performContactTypeChange(final int cid, final ContactModel contact, final byte to, final byte from, boolean server) {
        if (server == true) {
            sNetworkHandler.post(new Runnable() {
                @Override
                public void run() {
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("CK", SpacesApp.getInstance().getCk());
                    requestParams.put("CoNtacts", cid);
                    switch (to) {
                        case 0:
                            switch (from) {
                                case 2:
                                    requestParams.put("method", "spamContacts");
                                    requestParams.put("Spam", 0);
                                    break;
                                case 3:
                                    requestParams.put("method", "archiveContacts");
                                    requestParams.put("Archive", 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            requestParams.put("method", "spamContacts");
                            requestParams.put("Spam", 1);
                            break;
                        case 3:
                            requestParams.put("method", "archiveContacts");
                            requestParams.put("Archive", 1);
                            break;
                        default:
                            break;
                    }
                    ApiQuery.post(ApiQuery.getAction("neoapi/mail"), requestParams).onSuccess(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int statusCode, JSONObject response) {
                            onContactTypeChangeDone(cid, contact, to, from);
                        }
                    }).execute();
                }
            });
        } else {
            onContactTypeChangeDone(cid, contact, to, from);
        }
    }

    /**
     * On the database handler: writes the new contact_type, then reads the row back. The passed
     * model is used if the row is missing. Every live controller is told, and each decides whether
     * to add or remove the contact. An observation event with the id and both types is posted
     * last.
     */
    private static void onContactTypeChangeDone(final int cid, final ContactModel contact, final byte to, final byte from) {
        sDbHandler.post(new Runnable() {
            @Override
            public void run() {
                new SqlCreator.Update("contact").set("contact_type=?", to).where("_id=? AND table_number=?", cid, AppAccountManager.getInstance().getUserMailTable()).execute();
                ContactModel cm = (ContactModel) new SqlCreator.Select().from("contact").where("_id=? AND table_number=?", cid, AppAccountManager.getInstance().getUserMailTable()).executeSingle(ContactModel.sqlExecutor);
                if (cm == null) {
                    cm = contact;
                }
                synchronized (sInstances) {
                    Iterator<WeakReference<ContactsController>> controllers = sInstances.iterator();
                    while (controllers.hasNext()) {
                        ContactsController controller = controllers.next().get();
                        if (controller == null) {
                            controllers.remove();
                            continue;
                        }
                        // The list value set by the caller is copied onto the model handed to
                        // controllers, whatever the loaded row held.
                        cm.setList(contact.getList());
                        controller.changeContactType(cid, cm, to, from);
                    }
                }

                Observation.getInstance().post(Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE, cid, to, from);
            }
        });
    }

    /**
     * A null contact is ignored; otherwise the garbage flag for all of its messages is changed,
     * through the server when server is true.
     */
    public static void onContactSwap(ContactModel contact, boolean in_garbage, boolean server) {
        if (contact == null) {
            return;
        }
        performContactSwap(contact, in_garbage, server);
    }

    /**
     * With server true, swapContacts is sent with Garbage 1 or 0, and the local update runs only
     * on success. With server false, it runs at once.
     */
    private static void performContactSwap(final ContactModel contact, final boolean in_garbage, boolean server) {
        if (server == true) {
            sNetworkHandler.post(new Runnable() {
                @Override
                public void run() {
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("method", "swapContacts");
                    requestParams.put("CK", SpacesApp.getInstance().getCk());
                    requestParams.put("CoNtacts", contact.getOuterId());
                    requestParams.put("Garbage", (in_garbage) ? 1 : 0);
                    ApiQuery.post(ApiQuery.getAction("neoapi/mail"), requestParams).onSuccess(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int statusCode, JSONObject response) {
                            onContactSwapDone(contact, in_garbage);
                        }
                    }).execute();
                }
            });
        } else {
            onContactSwapDone(contact, in_garbage);
        }
    }

    /**
     * Sets in_garbage on every cached message of the contact in the user's mail table. Then every
     * live controller is told, so list 4 and the other lists move the contact between them, and a
     * swap observation event is posted.
     */
    private static void onContactSwapDone(final ContactModel contact, final boolean in_garbage) {
        sDbHandler.post(new Runnable() {
            @Override
            public void run() {
                new SqlCreator.Update("message").set("in_garbage=?", in_garbage).where("contact=? AND table_number=?", contact.getOuterId(), AppAccountManager.getInstance().getUserMailTable()).execute();
                ContactModel cm = (ContactModel) new SqlCreator.Select().from("contact").where("_id=? AND table_number=?", contact.getOuterId(), AppAccountManager.getInstance().getUserMailTable()).executeSingle(ContactModel.sqlExecutor);
                if (cm == null) {
                    cm = contact;
                }
                synchronized (sInstances) {
                    Iterator<WeakReference<ContactsController>> controllers = sInstances.iterator();
                    while (controllers.hasNext()) {
                        ContactsController controller = controllers.next().get();
                        if (controller == null) {
                            controllers.remove();
                            continue;
                        }
                        // Controllers receive the contact that was passed in, not cm.
                        controller.swap(contact, in_garbage);
                    }
                }

                Observation.getInstance().post(Observation.ACTION_MAIL_CONTACT_SWAP, contact.getOuterId(), in_garbage);
            }
        });
    }

    /**
     * A null contact is ignored; otherwise the contact is erased, through eraseContacts when
     * server is true and only locally otherwise.
     */
    public static void onContactFullDelete(ContactModel contact, boolean server) {
        if (contact == null) {
            return;
        }
        performContactFullDelete(contact, server);
    }

    private static void performContactFullDelete(final ContactModel contact, boolean server) {
        if (server == true) {
            sNetworkHandler.post(new Runnable() {
                @Override
                public void run() {
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("method", "eraseContacts");
                    requestParams.put("CK", SpacesApp.getInstance().getCk());
                    requestParams.put("CoNtacts", contact.getOuterId());
                    ApiQuery.post(ApiQuery.getAction("neoapi/mail"), requestParams).onSuccess(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int statusCode, JSONObject response) {
                            onContactFullDeleteDone(contact);
                        }
                    }).execute();
                }
            });
        } else {
            onContactFullDeleteDone(contact);
        }
    }

    /**
     * Deletes only the contact's messages flagged in_garbage=1, then removes the contact from
     * every list 4 controller on that controller's UI thread.
     */
    private static void onContactFullDeleteDone(final ContactModel contact) {
        sDbHandler.post(new Runnable() {
            @Override
            public void run() {
                new SqlCreator.Delete().from("message").where("contact=? AND table_number=? AND in_garbage=1", contact.getOuterId(), AppAccountManager.getInstance().getUserMailTable()).execute();

                synchronized (sInstances) {
                    for (Iterator<WeakReference<ContactsController>> iterator = sInstances.iterator(); iterator.hasNext();) {
                        final ContactsController controller = iterator.next().get();
                        if (controller == null) {
                            iterator.remove();
                            continue;
                        }
                        if (controller.getInitParam().list == 4) {
                            // The static UI handler is not used here; each controller's own
                            // mUiHandler applies its removal.
                            controller.mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    controller.removeItem(contact);
                                }
                            });
                        }
                    }
                }
            }
        });
        // This runnable goes to the UI handler right away, separate from the database runnable, so
        // the open MailDialogActivity may be closed with a back press before the delete has
        // finished.
        sUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SpacesApp.getInstance().getCurrentActivity() instanceof MailDialogActivity) {
                    SpacesApp.getInstance().getCurrentActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread instead of a handler; only list 4 controllers are reached.
     */
    static void onCleanGarbage() {
        synchronized (sInstances) {
            for (Iterator<WeakReference<ContactsController>> iterator = sInstances.iterator(); iterator.hasNext();) {
                ContactsController controller = iterator.next().get();
                if (controller == null) {
                    iterator.remove();
                    continue;
                }
                if (controller.getInitParam().list == 4) {
                    controller.cleanGarbage();
                }
            }
        }
    }

    /**
     * Every live controller, whatever its list, gets the localized banned text with code 1 for the
     * first contact whose name matches username.
     */
    public static void onBan(final String username) {
        sDbHandler.post(new Runnable() {
            @Override
            public void run() {
                String message = SpacesApp.getInstance().getString(R.string.this_user_was_banned);
                synchronized (sInstances) {
                    for (Iterator<WeakReference<ContactsController>> iterator = sInstances.iterator(); iterator.hasNext();) {
                        ContactsController controller = iterator.next().get();
                        if (controller == null) {
                            iterator.remove();
                            continue;
                        }
                        controller.setCwe(username, message, (byte) 1);
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        // Only passes the call on to the base class.
        super.stop();
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy");
        super.destroy();
        synchronized (sInstances) {
            for (Iterator<WeakReference<ContactsController>> iterator = sInstances.iterator(); iterator.hasNext();) {
                ContactsController controller = iterator.next().get();
                if (controller == null || controller == this) {
                    iterator.remove();
                }
            }
        }
    }

    public void changeInitParam(InitParam initParam) {
        // Clearing first keeps items of the old list or search from staying next to those loaded
        // for the new parameters.
        getAdapter().clear();
        init(initParam);
    }


    /**
     * Deletes every contact row with no table_number filter, then every live controller empties
     * its adapter.
     */
    public static void clearCache() {
        sDbHandler.post(new Runnable() {
            @Override
            public void run() {
                new SqlCreator.Delete().from("contact").execute();
                synchronized (sInstances) {
                    for (Iterator<WeakReference<ContactsController>> iterator = sInstances.iterator(); iterator.hasNext();) {
                        ContactsController controller = iterator.next().get();
                        if (controller == null) {
                            iterator.remove();
                            continue;
                        }
                        controller.clearCacheOnController();
                    }
                }
            }
        });
    }

    public static void onLogout() {
        sDbHandler.post(new Runnable() {
            @Override
            public void run() {
                // Deletes every cached contact row here, then clears and destroys each live
                // controller on the main thread, where their views are.
                new SqlCreator.Delete().from("contact").execute();
                sUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // destroy() removes its controller from sInstances, so a copy is walked.
                        ArrayList<WeakReference<ContactsController>> copy;
                        synchronized (sInstances) {
                            copy = new ArrayList<>(sInstances);
                        }
                        for (WeakReference<ContactsController> reference : copy) {
                            ContactsController controller = reference.get();
                            if (controller != null) {
                                controller.clearCacheOnController();
                                controller.destroy();
                            }
                        }
                        // destroy has already removed each live entry, so this clear drops only
                        // references whose controller was collected.
                        synchronized (sInstances) {
                            sInstances.clear();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends clearGarbage on the network handler. On success, every live controller is asked to
     * clean, and only list 4 ones clear their adapter. No database rows are deleted here.
     */
    public static void clearGarbage() {
        sNetworkHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                params.put("method", "clearGarbage");
                params.put("CK", SpacesApp.getInstance().getCk());
                ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int statusCode, JSONObject response) {
                        sDbHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (sInstances) {
                                    for (Iterator<WeakReference<ContactsController>> iterator = sInstances.iterator(); iterator.hasNext();) {
                                        ContactsController controller = iterator.next().get();
                                        if (controller == null) {
                                            iterator.remove();
                                            continue;
                                        }
                                        controller.cleanGarbage();
                                    }
                                }
                            }
                        });
                    }
                }).execute();
            }
        });
    }

    public void onRefresh() {
        // Resets the no-more-data flag to false, so a refresh does not stay blocked by an earlier
        // end of data.
        setNoMoreData(false);
    }

    /**
     * Holds the list number that selects the query and event routing, and the search text. The
     * fields are package-private and read directly by the controller.
     */
    public static class InitParam {
        byte list;
        String search;

        public InitParam(byte list, String q) {
            this.list = list;
            search = q;
        }

        @Override
        public String toString() {
            return "List=" + list + "; q=" + search;
        }
    }

    /**
     * prepared tells prepareParams to keep the given offset instead of taking the adapter size.
     * limit and offset are sent to the API and used in the SQL page.
     */
    public static class LoadParam {
        public boolean prepared = false;
        public int limit;
        public int offset;

        public LoadParam(int limit, int offset) {
            this.limit = limit;
            this.offset = offset;
        }

        /**
         * Goes back to the first page and lets prepareParams recompute the offset next time.
         */
        public void reset() {
            prepared = false;
            offset = 0;
        }

        @Override
        public String toString() {
            return "L=" + limit + "; O=" + offset + ";";
        }
    }


}
