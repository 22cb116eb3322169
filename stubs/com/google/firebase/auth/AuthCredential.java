// Stands in for AuthCredential of the Firebase Auth client (com.google.firebase:firebase-auth): an e-mail and password.
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
