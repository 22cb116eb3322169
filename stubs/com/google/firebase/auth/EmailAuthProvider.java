// Stands in for EmailAuthProvider of the Firebase Auth client (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
