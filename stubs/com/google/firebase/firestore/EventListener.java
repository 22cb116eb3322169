// Stands in for EventListener of the Cloud Firestore client (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
