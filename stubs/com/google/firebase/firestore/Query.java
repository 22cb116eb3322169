// Stands in for Query of the Cloud Firestore client (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class Query {

    final FirebaseFirestore db;
    final String collection;
    /** {dotted field path, value} pairs, all of which must match. */
    private final List<Object[]> filters;

    Query(FirebaseFirestore db, String collection, List<Object[]> filters) {
        this.db = db;
        this.collection = collection;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        // A null value also matches documents lacking the field; Firestore excludes documents
        // where the field is absent.
        more.add(new Object[]{field, FirebaseFirestore.plain(value)});
        return new Query(db, collection, more);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.call(FirebaseFirestore.BACKGROUND, () -> new QuerySnapshot(db.query(collection, filters)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(() -> db.query(collection, filters), documents -> listener.onEvent(new QuerySnapshot(documents), null));
    }
}
