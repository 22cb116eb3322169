// Stands in for GetTokenResult of the Firebase Auth client (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
