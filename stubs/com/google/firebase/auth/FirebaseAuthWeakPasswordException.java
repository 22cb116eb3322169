// Stands in for FirebaseAuthWeakPasswordException of the Firebase Auth client (com.google.firebase:firebase-auth):
// a password under 6 characters.
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends Exception {

    FirebaseAuthWeakPasswordException(String message) {
        super(message);
    }
}
