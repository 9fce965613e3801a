/*
 * Stand-in for Firebase Realtime Database (a server, not served here): one in-memory JSON-like tree
 * per process. Values are written with DatabaseReference.setValue and read by listeners, which are
 * called on the main thread: value listeners when added and again on every change they can see,
 * single-value listeners once.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    /** Keys that read as 32-bit integers come first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** A copy of the node at the path, maps in key order, or null when there is none. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    void write(List<String> path, Object value) {
        Object normalized = Values.normalize(value);
        synchronized (this) {
            if (path.isEmpty()) {
                root.clear();
                // Setting the root to a value that is not a map leaves the tree empty here,
                // whereas Firebase keeps a single value at the root.
                if (normalized instanceof Map) root.putAll(Values.<Map<String, Object>>cast(normalized));
            } else {
                set(root, path, 0, normalized);
            }
            for (Registration registration : registrations) {
                DataSnapshot snapshot = registration.query.snapshot();
                if (!Objects.equals(snapshot.getValue(), registration.last)) {
                    registration.last = snapshot.getValue();
                    deliver(registration, snapshot);
                }
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean live) {
        Registration registration = new Registration(query, listener);
        DataSnapshot snapshot = query.snapshot();
        registration.last = snapshot.getValue();
        if (live) registrations.add(registration);
        // Listeners are never cancelled in this stub, whereas Firebase calls onCancelled when
        // security rules deny the read.
        deliver(registration, snapshot);
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.query.path.equals(query.path)) {
                registrations.remove(i);
            }
        }
    }

    private void deliver(final Registration registration, final DataSnapshot snapshot) {
        final boolean live = registrations.contains(registration);
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (live && !registrations.contains(registration)) return;
                }
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    private static void set(Map<String, Object> node, List<String> path, int index, Object value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null) node.remove(key);
            else node.put(key, value);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) return;
            child = new TreeMap<String, Object>(KEY_ORDER);
            node.put(key, child);
        }
        Map<String, Object> map = Values.cast(child);
        set(map, path, index + 1, value);
        if (map.isEmpty()) node.remove(key);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : Values.<Map<String, Object>>cast(node).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    private static Integer asInt(String key) {
        try {
            return key.matches("-?[1-9][0-9]*|0") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException tooLarge) {
            return null;
        }
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
