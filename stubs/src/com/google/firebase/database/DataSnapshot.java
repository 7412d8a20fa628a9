/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (not served by any registry here).
 * Own code written from the app's calls.
 */
package com.google.firebase.database;

import com.google.gson.JsonParseException;

/**
 * The value at a location when a listener was told. Plain values are HashMap, ArrayList, String,
 * Long, Double or Boolean, or null when nothing is there.
 */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The value as the given type: itself when it already is one, else mapped through Gson (beans
     * by field name; whole numbers as Long for Long/long). Null when nothing is there.
     *
     * @throws DatabaseException when the value does not fit the type
     */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        if (valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        try {
            return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), valueType);
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            throw new DatabaseException("Failed to convert value to " + valueType.getName(), e);
        }
    }

    /**
     * The value as the indicator's type argument, mapped through Gson.
     *
     * @throws DatabaseException when the value does not fit the type
     */
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        if (value == null) {
            return null;
        }
        try {
            return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value),
                    typeIndicator.getType());
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            throw new DatabaseException("Failed to convert value to " + typeIndicator.getType(), e);
        }
    }
}
