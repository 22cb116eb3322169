// Stands in for ListenerRegistration of the Cloud Firestore client (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore;

public interface ListenerRegistration {

    /** Stops the listener; it gets no further snapshots. */
    void remove();
}
