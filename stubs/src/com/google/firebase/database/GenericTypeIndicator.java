/*
 * Stand-in for Firebase Realtime Database's GenericTypeIndicator (not served by any registry
 * here). Own code written from the app's calls.
 */
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Subclass it with a type argument, e.g. {@code new GenericTypeIndicator<Map<String, X>>() {}},
 * to read a generic type from a DataSnapshot.
 */
public abstract class GenericTypeIndicator<T> {

    Type getType() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new DatabaseException("GenericTypeIndicator must be subclassed with a type argument");
        }
        return ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }
}
