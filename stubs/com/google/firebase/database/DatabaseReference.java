/* Stand-in for Firebase Realtime Database's DatabaseReference: see FirebaseDatabase. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, 0);
    }

    /** The location at a '/'-separated path below this one. */
    public DatabaseReference child(String pathString) {
        // Keys are not checked here, whereas Firebase throws on paths that hold '.', '#', '$', '['
        // or ']'.
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) childPath.add(key);
        }
        return new DatabaseReference(database, childPath);
    }

    /**
     * Replaces the data here with a String, Boolean, number, Map or object with getters; null
     * removes it.
     */
    public void setValue(Object value) {
        database.write(path, value);
    }
}
