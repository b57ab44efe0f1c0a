/*
 * Stand-in for the Firebase Realtime Database client's DataSnapshot: a copy of the data at a
 * location, mapped onto objects as Firebase maps them.
 */
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.find(value, FirebaseDatabase.join("", path)));
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.MAPPER.convertValue(value, valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        ParameterizedType type = (ParameterizedType) typeIndicator.getClass().getGenericSuperclass();
        return FirebaseDatabase.MAPPER.convertValue(value,
                FirebaseDatabase.MAPPER.getTypeFactory().constructType(type.getActualTypeArguments()[0]));
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
