package com.mt.app.spaces.base.Model;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every model. The fields marked with {@link ModelField} (on the class and its
 * superclasses, superclass first, in declaration order) are read from and written to JSON under
 * their json() key, copied by mergeAttributesFrom and written to and read from a Parcel. A field
 * with an empty json() takes no part in JSON.
 * <p>
 * One CREATOR serves every subclass: writeToParcel starts with the class name, and
 * createFromParcel builds that class through its (Parcel) constructor, or its no-argument one
 * and readFromParcel. A model or list met again within one parcel (a back-reference such as a
 * message's contact whose last message is that message) is written as a reference to the first
 * copy, so cycles come back as cycles.
 */
public abstract class PJModel implements Parcelable {

    private static final int TAG_NULL = 0;
    private static final int TAG_REF = 1;
    private static final int TAG_MODEL = 2;
    private static final int TAG_LIST = 3;
    private static final int TAG_VALUE = 4;

    private static final ConcurrentHashMap<Class<?>, Field[]> sFields = new ConcurrentHashMap<>();

    private static final ThreadLocal<ParcelContext> sWriting = new ThreadLocal<>();
    private static final ThreadLocal<ParcelContext> sReading = new ThreadLocal<>();
    /**
     * Models whose getAttributes is running on this thread; a nested one of them is left out.
     */
    private static final ThreadLocal<IdentityHashMap<PJModel, Boolean>> sInAttributes = new ThreadLocal<>();

    public static final Parcelable.Creator<PJModel> CREATOR = new Parcelable.Creator<PJModel>() {
        @Override
        public PJModel createFromParcel(Parcel source) {
            return createModel(source);
        }

        @Override
        public PJModel[] newArray(int size) {
            return new PJModel[size];
        }
    };

    public PJModel() {
    }

    /**
     * Sets every field whose json() key is present and not null. A value that does not convert
     * leaves its field as it was and the others are still read.
     */
    public PJModel setAttributes(JSONObject json) {
        if (json == null) {
            return this;
        }
        for (Field field : getModelFields(getClass())) {
            String key = field.getAnnotation(ModelField.class).json();
            if (key.isEmpty() || !json.has(key) || json.isNull(key)) {
                continue;
            }
            try {
                field.set(this, fromJson(json.get(key), field.getType(), field.getGenericType(), field.get(this)));
            } catch (Exception e) {
                // a bad value skips this field only
            }
        }
        return this;
    }

    /**
     * The fields with a json() key as a new object, so that a sibling model can be built from it.
     * Null values are left out.
     */
    public JSONObject getAttributes() {
        JSONObject json = new JSONObject();
        IdentityHashMap<PJModel, Boolean> running = sInAttributes.get();
        boolean root = running == null;
        if (root) {
            running = new IdentityHashMap<>();
            sInAttributes.set(running);
        }
        running.put(this, Boolean.TRUE);
        try {
            for (Field field : getModelFields(getClass())) {
                String key = field.getAnnotation(ModelField.class).json();
                if (key.isEmpty()) {
                    continue;
                }
                try {
                    Object value = toJson(field.get(this), running);
                    if (value != null) {
                        json.put(key, value);
                    }
                } catch (Exception e) {
                    // a value JSON cannot hold skips this field only
                }
            }
        } finally {
            running.remove(this);
            if (root) {
                sInAttributes.remove();
            }
        }
        return json;
    }

    /**
     * Copies the model fields of another (of this class or a subclass; of a superclass, only the
     * fields it has) into this one.
     */
    public PJModel mergeAttributesFrom(PJModel other) {
        if (other == null) {
            return this;
        }
        for (Field field : getModelFields(getClass())) {
            if (!field.getDeclaringClass().isInstance(other)) {
                continue;
            }
            try {
                field.set(this, field.get(other));
            } catch (Exception e) {
                // an unreadable field skips this field only
            }
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelContext context = ParcelContext.begin(sWriting, dest);
        try {
            context.written.put(this, context.next++);
            dest.writeString(getClass().getName());
            for (Field field : getModelFields(getClass())) {
                writeField(dest, flags, field, field.get(this), context);
            }
        } catch (IllegalAccessException e) {
            throw new BadParcelableException(e);
        } finally {
            ParcelContext.end(sWriting, context);
        }
    }

    /**
     * Reads what writeToParcel wrote, class name included, into this model.
     */
    public void readFromParcel(Parcel source) {
        ParcelContext context = ParcelContext.begin(sReading, source);
        try {
            context.read.add(this);
            source.readString();
            for (Field field : getModelFields(getClass())) {
                field.set(this, readField(source, field, field.get(this), context));
            }
        } catch (IllegalAccessException e) {
            throw new BadParcelableException(e);
        } finally {
            ParcelContext.end(sReading, context);
        }
    }

    /**
     * Peeks the class name that writeToParcel put first and builds that class, which then reads
     * itself from the same position.
     */
    private static PJModel createModel(Parcel source) {
        int position = source.dataPosition();
        String name = source.readString();
        source.setDataPosition(position);
        if (name == null) {
            throw new BadParcelableException("no model class name at " + position);
        }
        try {
            Class<?> type = Class.forName(name, false, PJModel.class.getClassLoader()).asSubclass(PJModel.class);
            try {
                Constructor<?> constructor = type.getDeclaredConstructor(Parcel.class);
                constructor.setAccessible(true);
                return (PJModel) constructor.newInstance(source);
            } catch (NoSuchMethodException e) {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                PJModel model = (PJModel) constructor.newInstance();
                model.readFromParcel(source);
                return model;
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new BadParcelableException(new Exception(e.getCause()));
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new BadParcelableException("cannot create model " + name + ": " + e);
        }
    }

    private static void writeField(Parcel dest, int flags, Field field, Object value, ParcelContext context) {
        Class<?> type = field.getType();
        if (type == int.class || type == short.class || type == char.class) {
            dest.writeInt(type == char.class ? (Character) value : ((Number) value).intValue());
        } else if (type == long.class) {
            dest.writeLong((Long) value);
        } else if (type == byte.class) {
            dest.writeByte((Byte) value);
        } else if (type == boolean.class) {
            dest.writeInt((Boolean) value ? 1 : 0);
        } else if (type == double.class) {
            dest.writeDouble((Double) value);
        } else if (type == float.class) {
            dest.writeFloat((Float) value);
        } else if (type == String.class) {
            dest.writeString((String) value);
        } else if (type == CharSequence.class) {
            TextUtils.writeToParcel((CharSequence) value, dest, flags);
        } else {
            writeObject(dest, flags, value, context);
        }
    }

    private static Object readField(Parcel source, Field field, Object current, ParcelContext context) {
        Class<?> type = field.getType();
        if (type == int.class) {
            return source.readInt();
        } else if (type == short.class) {
            return (short) source.readInt();
        } else if (type == char.class) {
            return (char) source.readInt();
        } else if (type == long.class) {
            return source.readLong();
        } else if (type == byte.class) {
            return source.readByte();
        } else if (type == boolean.class) {
            return source.readInt() != 0;
        } else if (type == double.class) {
            return source.readDouble();
        } else if (type == float.class) {
            return source.readFloat();
        } else if (type == String.class) {
            return source.readString();
        } else if (type == CharSequence.class) {
            return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        }
        return readObject(source, type, current, context);
    }

    private static void writeObject(Parcel dest, int flags, Object value, ParcelContext context) {
        if (value == null) {
            dest.writeInt(TAG_NULL);
        } else if (context.written.containsKey(value)) {
            dest.writeInt(TAG_REF);
            dest.writeInt(context.written.get(value));
        } else if (value instanceof PJModel) {
            dest.writeInt(TAG_MODEL);
            ((PJModel) value).writeToParcel(dest, flags);
        } else if (value instanceof List) {
            dest.writeInt(TAG_LIST);
            context.written.put(value, context.next++);
            List<?> list = (List<?>) value;
            dest.writeInt(list.size());
            for (Object item : list) {
                writeObject(dest, flags, item, context);
            }
        } else {
            dest.writeInt(TAG_VALUE);
            dest.writeValue(value);
        }
    }

    private static Object readObject(Parcel source, Class<?> type, Object current, ParcelContext context) {
        int tag = source.readInt();
        switch (tag) {
            case TAG_NULL:
                return null;
            case TAG_REF:
                return context.read.get(source.readInt());
            case TAG_MODEL:
                return createModel(source);
            case TAG_LIST:
                Collection<Object> list = newCollection(type, current);
                context.read.add(list);
                int size = source.readInt();
                for (int i = 0; i < size; i++) {
                    list.add(readObject(source, Object.class, null, context));
                }
                return list;
            case TAG_VALUE:
                return source.readValue(PJModel.class.getClassLoader());
            default:
                throw new BadParcelableException("bad model field tag " + tag);
        }
    }

    /**
     * A new, empty list for a field: of the class of its current value (set by init()) or else of
     * the declared class when either can be made, else an ArrayList, or a LinkedHashSet where a
     * list does not fit.
     */
    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(Class<?> type, Object current) {
        Class<?>[] candidates = {current != null ? current.getClass() : null, type};
        for (Class<?> candidate : candidates) {
            if (candidate == null || !type.isAssignableFrom(candidate) || !Collection.class.isAssignableFrom(candidate)
                    || candidate.isInterface() || Modifier.isAbstract(candidate.getModifiers())) {
                continue;
            }
            try {
                Constructor<?> constructor = candidate.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (Collection<Object>) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                // tries the next one
            }
        }
        return type.isAssignableFrom(ArrayList.class) ? new ArrayList<Object>() : new LinkedHashSet<Object>();
    }

    /**
     * Converts a JSON value to the field type: numbers (also from numeric strings), booleans
     * (also from 0/1 and "true"/"false"), text, a nested model through its (JSONObject)
     * constructor, a list from an array with the element type taken from the generic signature.
     * For a list, the current value's class is kept when it can be made anew.
     */
    private static Object fromJson(Object value, Class<?> type, Type genericType, Object current) throws Exception {
        if (type == int.class || type == Integer.class) {
            return toNumber(value).intValue();
        } else if (type == long.class || type == Long.class) {
            return toNumber(value).longValue();
        } else if (type == byte.class || type == Byte.class) {
            return (byte) toNumber(value).intValue();
        } else if (type == short.class || type == Short.class) {
            return (short) toNumber(value).intValue();
        } else if (type == double.class || type == Double.class) {
            return toNumber(value).doubleValue();
        } else if (type == float.class || type == Float.class) {
            return toNumber(value).floatValue();
        } else if (type == boolean.class || type == Boolean.class) {
            return toBoolean(value);
        } else if (type == String.class || type == CharSequence.class) {
            return value.toString();
        } else if (PJModel.class.isAssignableFrom(type)) {
            return newModel(type, (JSONObject) value);
        } else if (Collection.class.isAssignableFrom(type)) {
            JSONArray array = (JSONArray) value;
            Type itemType = Object.class;
            if (genericType instanceof ParameterizedType) {
                itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                if (itemType instanceof WildcardType) {
                    itemType = ((WildcardType) itemType).getUpperBounds()[0];
                }
                if (itemType instanceof ParameterizedType) {
                    itemType = ((ParameterizedType) itemType).getRawType();
                }
            }
            Class<?> itemClass = itemType instanceof Class ? (Class<?>) itemType : Object.class;
            Collection<Object> list = newCollection(type, current);
            for (int i = 0; i < array.length(); i++) {
                if (array.isNull(i)) {
                    continue;
                }
                try {
                    list.add(fromJson(array.get(i), itemClass, itemClass, null));
                } catch (Exception e) {
                    // a bad item is left out
                }
            }
            return list;
        } else if (type.isInstance(value)) {
            return value;
        }
        throw new IllegalArgumentException("cannot convert " + value + " to " + type.getName());
    }

    private static PJModel newModel(Class<?> type, JSONObject json) throws Exception {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor(JSONObject.class);
            constructor.setAccessible(true);
            return (PJModel) constructor.newInstance(json);
        } catch (NoSuchMethodException e) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return ((PJModel) constructor.newInstance()).setAttributes(json);
        }
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                return Double.parseDouble(text);
            }
        }
        throw new IllegalArgumentException("not a number: " + value);
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text)) {
                return false;
            }
        }
        return toNumber(value).doubleValue() != 0;
    }

    private static Object toJson(Object value, IdentityHashMap<PJModel, Boolean> running) {
        if (value instanceof PJModel) {
            return running.containsKey(value) ? null : ((PJModel) value).getAttributes();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                Object converted = toJson(item, running);
                if (converted != null) {
                    array.put(converted);
                }
            }
            return array;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        return value;
    }

    /**
     * The non-static ModelField fields of the class and its superclasses, superclass first, in
     * declaration order, made accessible.
     */
    private static Field[] getModelFields(Class<?> type) {
        Field[] fields = sFields.get(type);
        if (fields != null) {
            return fields;
        }
        ArrayList<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != PJModel.class && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        ArrayList<Field> list = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(ModelField.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    list.add(field);
                }
            }
        }
        fields = list.toArray(new Field[0]);
        sFields.put(type, fields);
        return fields;
    }

    /**
     * Objects met so far in one parcel, by number, on one thread. Nested writes and reads on the
     * same parcel share it; the outermost one ends it.
     */
    private static final class ParcelContext {
        final Parcel parcel;
        final ParcelContext previous;
        final IdentityHashMap<Object, Integer> written = new IdentityHashMap<>();
        final ArrayList<Object> read = new ArrayList<>();
        int next;
        int depth;

        private ParcelContext(Parcel parcel, ParcelContext previous) {
            this.parcel = parcel;
            this.previous = previous;
        }

        static ParcelContext begin(ThreadLocal<ParcelContext> holder, Parcel parcel) {
            ParcelContext current = holder.get();
            if (current != null && current.parcel == parcel) {
                current.depth++;
                return current;
            }
            current = new ParcelContext(parcel, current);
            holder.set(current);
            return current;
        }

        static void end(ThreadLocal<ParcelContext> holder, ParcelContext context) {
            if (context.depth > 0) {
                context.depth--;
            } else if (context.previous != null) {
                holder.set(context.previous);
            } else {
                holder.remove();
            }
        }
    }
}
