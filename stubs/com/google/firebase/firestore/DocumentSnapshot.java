// Stands in for DocumentSnapshot of the Cloud Firestore client (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    /** null when the document does not exist. */
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : FirebaseFirestore.toObject(data, valueType);
    }
}
