/*
 * Base for app data models that carry a server id (nid) and an optional client-set hash, which
 * together decide equality, hashing and sort order. Every constructor first runs the no-arg one,
 * which creates the HTML cache and calls init(), and only then loads JSON, a Parcel or a binary
 * stream. After a JSON or Parcel load, fields marked @HTML are rendered through
 * Toolkit.processText and cached by their text. A binary form starts with a 32-bit constructor
 * tag, and factUnpack builds subclasses from such a stream by reflection.
 */
package com.mt.app.spaces.base.Model;

import android.database.sqlite.SQLiteCursor;
import android.os.Parcel;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.BuffersStorage;
import com.mt.app.spaces.classes.ByteBufferDesc;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.classes.Toolkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel extends PJModel implements SortedModel {
    /**
     * Multiplier and offset for hashCode; id 5 gives 27 + 27 * 5 = 162.
     */
    private static final int HASH_PRIME = 27;
    public static final int C_DEFAULT = 0x00000000;
    /**
     * Id value meaning no server id is known; equals and compareTo handle it specially.
     */
    public static final int INIT_ID = -1;
    @ModelField(json = "nid")
    private int mId;
    /**
     * A non-zero value takes over from id-based hashCode and adds an equality match; 0 means
     * unset.
     */
    @ModelField(json = "hash")
    private int mUserHash;
    /**
     * Tag that unpack reads and the default pack writes.
     */
    protected int constructor = C_DEFAULT;

    protected static BuffersStorage buffersStorage = new BuffersStorage(true);

    private BaseRecyclerAdapter<?, ?> adapter;

    /**
     * Key names; ID and HASH match the json keys on mId and mUserHash.
     */
    public static class Contract {
        public static final String ID = "nid";
        public static final String OUTER_ID = "outer_id";
        public static final String HASH = "hash";
    }

    /**
     * Marks fields whose toString text setHtmls pre-renders; kept at runtime so reflection can see
     * it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface HTML {
    }

    /**
     * Cache from source text to rendered HTML; weak keys let an entry vanish once its text string
     * is no longer referenced, after which getHtml renders it again.
     */
    private WeakHashMap<String, CharSequence> mHtmls;

    public BaseModel() {
        super();
        mHtmls = new WeakHashMap<>();
        init();
    }

    public BaseModel(String json) {
        this();
        // A null or malformed string leaves the defaults from init(); parse errors are swallowed.
        if (json != null) {
            try {
                setAttributes(new JSONObject(json));
            } catch (JSONException e) {
            }
        }
    }

    public BaseModel(JSONObject json) {
        this();
        // Null becomes an empty object so setHtmls still runs.
        setAttributes(json == null ? new JSONObject() : json);
    }

    public BaseModel(Parcel source) {
        this();
        readFromParcel(source);
    }

    public BaseModel(AbstractSerializedData stream, boolean exception) {
        this();
        // The constructor tag is always expected first; factUnpack relies on this two-argument
        // signature.
        unpack(stream, true, exception);
    }

    @Override
    public BaseModel setAttributes(JSONObject json) {
        super.setAttributes(json);
        // Runs after the superclass has filled the fields, so @HTML fields are rendered from the
        // new values.
        setHtmls();

        return this;
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        setHtmls();
    }

    protected void init() {
        mId = INIT_ID;
        mUserHash = 0;
    }

    @Override
    public int getOuterId() {
        return mId;
    }

    public BaseModel setOuterId(int id) {
        mId = id;

        return this;
    }

    public String getNameForMultiCheck() {
        return new String();
    }

    public String inlineToString() {
        return getAttributes().toString();
    }

    public List<ItemAction> getItemActions(int position) {
        return new ArrayList<>();
    }

    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;

        // Two known ids settle equality outright, and the classes must match too, so models of
        // different types that both have id 5 differ.
        if (object instanceof BaseModel && getOuterId() != INIT_ID) {
            BaseModel comparator = (BaseModel) object;

            if (comparator.getOuterId() != INIT_ID) {
                return getOuterId() == comparator.getOuterId() && getClass().equals(comparator.getClass());
            }
        }

        // When either id is INIT_ID, a shared non-zero user hash still marks them equal; otherwise
        // only the same instance is equal.
        if (object instanceof BaseModel && mUserHash != 0 && ((BaseModel) object).getUserHash() == mUserHash) return true;

        return this == object;
    }

    @Override
    public boolean areContentsTheSame(Object object) {
        return equals(object);
    }

    @Override
    public int hashCode() {
        // Precedence follows equals: user hash first, then the id, then the superclass hash.
        if (mUserHash != 0)
            return mUserHash;

        return getOuterId() != INIT_ID ? HASH_PRIME + HASH_PRIME * getOuterId() : HASH_PRIME + HASH_PRIME * super.hashCode();
    }

    @Override
    public int compareTo(SortedModel another) {
        // This model is placed before a null argument.
        if (another == null)
            return -1;
        else if (getOuterId() == INIT_ID || another.getOuterId() == INIT_ID) {
            if (this.hashCode() == another.hashCode())
                return 0;
            if (getOuterId() == another.getOuterId())
                return this.hashCode() > another.hashCode() ? 1 : -1;
        }

        return getOuterId() > another.getOuterId() ? 1 : getOuterId() == another.getOuterId() ? 0 : -1;
    }

    public CharSequence getString() {
        return "";
    }

    public CharSequence getHtml(String fieldName) {
        Class<?> _class = getClass();

        // Climbs the hierarchy because getDeclaredField sees only one class; a missing field moves
        // on to the superclass, and no match anywhere yields an empty string.
        while (_class != null) {
            try {
                return getHtml(_class.getDeclaredField(fieldName));
            } catch (Exception e) {
            }

            _class = _class.getSuperclass();
        }

        return "";
    }

    public CharSequence getHtml(Field field) {
        CharSequence html;
        try {
            // Needed for private fields; a null field value throws on toString and ends in the
            // catch, giving "".
            field.setAccessible(true);
            String string = field.get(this).toString();

            if (TextUtils.isEmpty(string)) return "";

            // Keyed by the text itself, so fields holding identical text share one rendered
            // result.
            html = mHtmls.get(string);

            if (html == null) {
                html = Toolkit.processText(string);

                mHtmls.put(string, html);
            }
        } catch (Exception e) {
            html = "";

            e.printStackTrace();
        }

        return html;
    }

    public void setHtmls() {
        // Only fields declared in the runtime class are scanned, not inherited ones.
        for (Field field : getClass().getDeclaredFields()) {
            if (field.getAnnotation(HTML.class) != null) {
                getHtml(field);
            }
        }
    }

    public void registerUserHashCode() {
        // Freezes the superclass hash as this model's identity for later equals and hashCode
        // calls; if that hash is 0 it stays unset.
        mUserHash = super.hashCode();
    }

    @SuppressWarnings("deprecation")
    public ArrayAdapter<String> getMenuAdapter(List<ItemAction> actions) {
        // One row per action name, in list order, built on the application context.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(SpacesApp.getInstance(), R.layout.select_dialog_item);

        for (ItemAction action : actions) {
            adapter.add(action.getName());
        }

        return adapter;
    }

    public final BaseModel pack(AbstractSerializedData stream) {
        return pack(stream, C_DEFAULT);
    }

    public BaseModel pack(AbstractSerializedData stream, int constructor) {
        // The base form is only the tag; getObjectSize measures whatever an override writes.
        stream.writeInt32(constructor);

        return this;
    }

    public final BaseModel unpack(AbstractSerializedData stream) {
        return unpack(stream, true, true);
    }

    public BaseModel unpack(AbstractSerializedData stream, boolean constructorExists, boolean exception) {
        if (constructorExists) {
            // The exception flag goes to readInt32 unchanged; with constructorExists false the tag
            // keeps its current value.
            constructor = stream.readInt32(exception);
        }

        return this;
    }

    public static BaseModel factUnpack(AbstractSerializedData stream, Class<? extends BaseModel> model, boolean exception) {
        try {
            // Subclasses need a declared (AbstractSerializedData, boolean) constructor; if it is
            // missing or throws, the trace is printed and null returned.
            Constructor<? extends BaseModel> c = model.getDeclaredConstructor(AbstractSerializedData.class, boolean.class);

            return c.newInstance(stream, exception);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    public int getObjectSize() {
        // Packs into a throwaway buffer only to count its bytes, so each call costs a full
        // serialization.
        ByteBufferDesc stream = new ByteBufferDesc(true);
        pack(stream);

        return stream.length();
    }

    public int getUserHash() {
        return mUserHash;
    }

    public void setUserHash(int hash) {
        mUserHash = hash;
    }

    public boolean save() {
        // The base model has no storage, so saving always reports false.
        return false;
    }

    @Override
    public void attachToAdapter(BaseRecyclerAdapter<?, ?> adapter) {
        // Keeps only the latest adapter; a second call replaces the first.
        this.adapter = adapter;
    }

    public BaseRecyclerAdapter<?, ?> getAdapter() {
        return adapter;
    }

    /**
     * Callback that turns the cursor's current row into a model.
     */
    public static abstract class SqlExecutor {
        public abstract BaseModel execute(SQLiteCursor cursor);

    }
}
