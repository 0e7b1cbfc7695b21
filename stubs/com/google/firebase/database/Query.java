/*
 * Part of the Firebase Realtime Database stand-in: a location with an order, a filter and limits,
 * and the listeners on it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private String orderByChild;
    private boolean filtered;
    private Object equalTo;
    private int limitToFirst;
    private int limitToLast;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderByChild = orderByChild;
        q.filtered = filtered;
        q.equalTo = equalTo;
        q.limitToFirst = limitToFirst;
        q.limitToLast = limitToLast;
        return q;
    }

    public Query orderByChild(String child) {
        Query q = copy();
        q.orderByChild = child;
        return q;
    }

    public Query equalTo(String value) {
        return equalToValue(value);
    }

    public Query equalTo(boolean value) {
        return equalToValue(value);
    }

    public Query equalTo(double value) {
        return equalToValue(value);
    }

    private Query equalToValue(Object value) {
        Query q = copy();
        q.filtered = true;
        q.equalTo = Mapper.toTree(value);
        return q;
    }

    /**
     * A limit of zero or less is kept and means no limit here, and limitToFirst and limitToLast
     * can both be set, with selectedKeys cutting to the first then to the last; Firebase instead
     * throws IllegalArgumentException for a limit that is not positive or for a second limit on
     * one query.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limitToFirst = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitToLast = limit;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /**
     * Does nothing in this stub, whereas Firebase keeps this location's data synced in its local
     * cache even while no listener is attached.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(new Registration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.register(new Registration(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(new Registration(this, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(listener);
    }

    private boolean isQuery() {
        return orderByChild != null || filtered || limitToFirst > 0 || limitToLast > 0;
    }

    private Object orderValue(Object child) {
        return orderByChild == null ? null : Mapper.child(child, orderByChild);
    }

    /** The keys of the children that the query selects, in its order. */
    List<String> selectedKeys(Object value) {
        Map<String, Object> children = Mapper.asChildren(value);
        List<String> keys = new ArrayList<>();
        for (String key : Mapper.orderedKeys(value)) {
            if (!filtered || Objects.equals(Mapper.toTree(orderValue(children.get(key))), equalTo)) {
                keys.add(key);
            }
        }
        if (orderByChild != null) {
            keys.sort((a, b) -> {
                int c = Mapper.compareValues(orderValue(children.get(a)), orderValue(children.get(b)));
                return c != 0 ? c : Mapper.compareKeys(a, b);
            });
        }
        if (limitToFirst > 0 && keys.size() > limitToFirst) {
            keys = new ArrayList<>(keys.subList(0, limitToFirst));
        }
        if (limitToLast > 0 && keys.size() > limitToLast) {
            keys = new ArrayList<>(keys.subList(keys.size() - limitToLast, keys.size()));
        }
        return keys;
    }

    DataSnapshot snapshot() {
        Object value = db.read(path);
        if (!isQuery()) {
            return new DataSnapshot(getRef(), value, Mapper.orderedKeys(value));
        }
        List<String> keys = selectedKeys(value);
        Map<String, Object> children = Mapper.asChildren(value);
        Map<String, Object> selected = new HashMap<>();
        for (String key : keys) {
            selected.put(key, children.get(key));
        }
        return new DataSnapshot(getRef(), selected.isEmpty() ? null : selected, keys);
    }

    static class Registration {
        final Query query;
        final Object listener;
        private final boolean single;
        private boolean started;
        private Object lastValue;
        private Map<String, Object> lastChildren = new LinkedHashMap<>();

        Registration(Query query, Object listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }

        /** Runs on the main looper: tells the listener what changed since it last looked. */
        void update() {
            if (single && started) {
                return;
            }
            DataSnapshot snapshot = query.snapshot();
            if (listener instanceof ValueEventListener) {
                if (!started || !Objects.equals(lastValue, snapshot.value)) {
                    started = true;
                    lastValue = snapshot.value;
                    if (single) {
                        query.db.unregister(listener);
                    }
                    ((ValueEventListener) listener).onDataChange(snapshot);
                }
                return;
            }
            started = true;
            ChildEventListener childListener = (ChildEventListener) listener;
            Map<String, Object> children = new LinkedHashMap<>();
            for (DataSnapshot child : snapshot.getChildren()) {
                children.put(child.getKey(), child.value);
            }
            Map<String, Object> previous = lastChildren;
            lastChildren = children;
            for (Map.Entry<String, Object> old : previous.entrySet()) {
                if (!children.containsKey(old.getKey())) {
                    childListener.onChildRemoved(snapshot(old.getKey(), old.getValue()));
                }
            }
            String previousKey = null;
            // A child whose place in the order changes is not told as a move here, whereas
            // Firebase calls onChildMoved for it; this loop only reports children added or
            // changed.
            for (Map.Entry<String, Object> child : children.entrySet()) {
                if (!previous.containsKey(child.getKey())) {
                    childListener.onChildAdded(snapshot(child.getKey(), child.getValue()), previousKey);
                } else if (!Objects.equals(previous.get(child.getKey()), child.getValue())) {
                    childListener.onChildChanged(snapshot(child.getKey(), child.getValue()), previousKey);
                }
                previousKey = child.getKey();
            }
        }

        private DataSnapshot snapshot(String key, Object value) {
            return new DataSnapshot(query.getRef().child(key), value, Mapper.orderedKeys(value));
        }
    }
}
