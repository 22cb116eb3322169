// Stands in for QuerySnapshot of the Cloud Firestore client (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore;

import java.util.Map;

public class QuerySnapshot {

    /** Matching documents by id. */
    private final Map<String, Map<String, Object>> documents;

    QuerySnapshot(Map<String, Map<String, Object>> documents) {
        this.documents = documents;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }
}
