// Stands in for FirebaseFirestoreException of the Cloud Firestore client (com.google.firebase:firebase-firestore).
// The in-memory store never fails, so listeners always get null here.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
