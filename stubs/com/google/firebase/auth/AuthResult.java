// Stands in for AuthResult of the Firebase Auth client (com.google.firebase:firebase-auth).
// The app reads nothing from it; the signed-in account is FirebaseAuth.getCurrentUser().
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
