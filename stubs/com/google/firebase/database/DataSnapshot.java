/* Stand-in for Firebase Realtime Database's DataSnapshot: see FirebaseDatabase. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A String, Boolean, Long, Double or Map of these, or null where there is no data. */
    public Object getValue() {
        // Maps with integer keys stay maps in this stub, whereas Firebase gives a List when the
        // keys look like array indices.
        return value;
    }

    /**
     * The data as the given type; a map fills an object through its no-argument constructor and
     * the public setters named after its keys.
     */
    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : Values.convert(value, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> child : Values.<Map<String, Object>>cast(value).entrySet()) {
                children.add(new DataSnapshot(child.getKey(), child.getValue()));
            }
        }
        return children;
    }
}
