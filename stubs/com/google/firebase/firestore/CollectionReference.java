// Stands in for CollectionReference of the Cloud Firestore client (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.UUID;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String collection) {
        super(db, collection, new ArrayList<>());
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, collection, id);
    }

    /** Stores the object under a new generated id. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference document = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        return Tasks.call(FirebaseFirestore.BACKGROUND, () -> {
            db.write(collection, document.id, data);
            return document;
        });
    }
}
