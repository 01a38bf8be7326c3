/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase). Listeners get the
 * children of this place in query order, posted to the main looper; a removed one gets nothing more.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Query {

    private static final Set<Object> listeners = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final String key;
    final Object value;
    private final String orderBy;

    Query(String key, Object value, String orderBy) {
        this.key = key;
        this.value = value;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String path) {
        return new Query(key, value, path);
    }

    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        listeners.add(listener);
        // Children come once, from the loaded file, in one posted pass, and no later change is
        // ever reported, unlike Firebase, which keeps the listener informed until it is removed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String previousChildName = null;
                for (DataSnapshot child : children()) {
                    if (!listeners.contains(listener)) {
                        return;
                    }
                    listener.onChildAdded(child, previousChildName);
                    previousChildName = child.getKey();
                }
            }
        });
        return listener;
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onDataChange(new DataSnapshot(key, value));
                }
            }
        });
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        listeners.remove(listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }

    static Object childValue(Object node, String key) {
        return node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
    }

    /** Children ordered by the orderBy child's number (others last), ties by key. */
    private List<DataSnapshot> children() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String childKey = keys.next();
                children.add(new DataSnapshot(childKey, childValue(value, childKey)));
            }
        }
        Collections.sort(children, new Comparator<DataSnapshot>() {
            @Override
            public int compare(DataSnapshot a, DataSnapshot b) {
                int order = Double.compare(sortValue(a), sortValue(b));
                return order != 0 ? order : a.getKey().compareTo(b.getKey());
            }
        });
        return children;
    }

    private double sortValue(DataSnapshot snapshot) {
        // Only numbers order here. Nulls, booleans, strings and slash paths all become NaN and
        // sort last, unlike Firebase, which puts nulls first and follows paths.
        Object sortValue = orderBy == null ? null : childValue(snapshot.value, orderBy);
        return sortValue instanceof Number ? ((Number) sortValue).doubleValue() : Double.NaN;
    }
}
