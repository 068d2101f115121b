/*
 * Collects request parameters as an ordered list of key/value pairs, expanding collections into
 * repeated keys and keeping File values apart from text values. Callers chain put calls; the list
 * is then read within the package through getList and hasFile, and toString gives a printable form
 * that hides file contents.
 */
package com.mt.app.spaces.classes.api;

import java.io.File;
import java.util.ArrayList;

public class ApiParams {

    private ArrayList<Param> params = new ArrayList<Param>();
    /**
     * Set once any put receives a File directly as its value, and never cleared.
     */
    private boolean mHasFile = false;

    public ApiParams put(String key, Object value) {

        if (value instanceof File) {
            mHasFile = true;
        }

        // An Iterable is spread into one Param per element under the same key, in iteration order:
        // put("id", List.of(3, 7)) adds id=3 then id=7, and an empty Iterable adds nothing. A
        // String is not Iterable, so it stays one value.
        if (value instanceof Iterable) {
            for(Object v : (Iterable) value) {
                params.add(new Param(key, v));
            }
        } else {
            params.add(new Param(key, value));
        }

        return this;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up in this
     * object.
     */
    ArrayList<Param> getList() {
        return params;
    }

    public boolean hasFile() {
        return mHasFile;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        // After put("a", 1) then put("f", someFile), this builds a=1;f=[FILE]; with the file's
        // path left out.
        for (Param param : params) {
            if (param.isFile()) {
                builder.append(param.getKey());
                builder.append("=[FILE];");
            } else {
                builder.append(param.getKey());
                builder.append("=");
                builder.append(param.getValue());
                builder.append(";");
            }
        }

        return builder.toString();
    }

    class Param {
        private String key;
        private String value = null;
        private File file = null;

        Param(String key, Object value) {
            this.key = key;

            if (value instanceof File) {
                this.file = (File) value;
            } else {
                // Any non-File value is stored as its toString result, so a null value, or a null
                // element of an Iterable, throws NullPointerException here.
                this.value = value.toString();
            }
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public boolean isFile() {
            return file != null;
        }

        public File getFile() {
            return file;
        }
    }
}
