// Stands in for FirebaseFirestoreSettings of the Cloud Firestore client (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    private FirebaseFirestoreSettings() {
    }

    public static class Builder {

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
