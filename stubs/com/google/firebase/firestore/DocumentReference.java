// Stands in for DocumentReference of the Cloud Firestore client (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String collection;
    final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    /** Replaces the whole document. */
    public Task<Void> set(Object data) {
        return Tasks.call(FirebaseFirestore.BACKGROUND, () -> {
            // Completes once written in memory; the real client completes only after the backend
            // acknowledges the write.
            db.write(collection, id, data);
            return null;
        });
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(() -> db.read(collection, id), data -> listener.onEvent(new DocumentSnapshot(data), null));
    }
}
