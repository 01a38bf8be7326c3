/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a place in the JSON
 * tree and its value.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;

public class DataSnapshot {

    private final String key;
    final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(key, value);
    }

    /** Fills a new model, made with its no-arg constructor, from the fields of the same names. */
    public <T> T getValue(Class<T> valueType) {
        try {
            T model = valueType.getDeclaredConstructor().newInstance();
            for (Field field : valueType.getDeclaredFields()) {
                Object fieldValue = Query.childValue(value, field.getName());
                if (fieldValue == null) {
                    continue;
                }
                field.setAccessible(true);
                if (field.getType() == long.class) {
                    field.setLong(model, ((Number) fieldValue).longValue());
                } else {
                    field.set(model, fieldValue);
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't convert " + key + " to " + valueType.getName() + ": " + e);
        }
    }
}
