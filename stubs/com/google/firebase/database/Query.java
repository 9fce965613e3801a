/* Stand-in for Firebase Realtime Database's Query: see FirebaseDatabase. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.limitToLast = limitToLast;
    }

    /** Children ordered by the value of their child: none, false, true, numbers, strings, then maps. */
    public Query orderByChild(String child) {
        // The child path is not checked here, whereas Firebase throws for a null or invalid one.
        return new Query(database, path, child, limitToLast);
    }

    /** Only the last children in the query's order. */
    public Query limitToLast(int limit) {
        // A limit of zero or less turns the limit off here, whereas Firebase throws
        // IllegalArgumentException for it.
        return new Query(database, path, orderByChild, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object value = database.read(path);
        if (!(value instanceof Map) || (orderByChild == null && limitToLast <= 0)) {
            return new DataSnapshot(key, value);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(Values.<Map<String, Object>>cast(value).entrySet());
        if (orderByChild != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return Values.compare(childOf(a.getValue()), childOf(b.getValue()));
                }
            });
        }
        if (limitToLast > 0 && children.size() > limitToLast) {
            children = children.subList(children.size() - limitToLast, children.size());
        }
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            ordered.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(key, ordered.isEmpty() ? null : ordered);
    }

    private Object childOf(Object node) {
        return node instanceof Map ? ((Map<?, ?>) node).get(orderByChild) : null;
    }
}
