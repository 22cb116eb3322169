// Stands in for FirebaseUser of the Firebase Auth client (com.google.firebase:firebase-auth): the signed-in account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final FirebaseAuth.Account account;
    /** Issued at sign-in; replaced only when a refresh is forced. */
    private String idToken;

    FirebaseUser(FirebaseAuth auth, FirebaseAuth.Account account, String idToken) {
        this.auth = auth;
        this.account = account;
        this.idToken = idToken;
    }

    public String getUid() {
        return account.uid;
    }

    public String getEmail() {
        return account.email;
    }

    /** forceRefresh issues a new token carrying the account's claims as they are now. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.call(FirebaseAuth.BACKGROUND, () -> {
            if (forceRefresh) {
                idToken = auth.issueToken(account);
            }
            return new GetTokenResult(idToken);
        });
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return Tasks.call(FirebaseAuth.BACKGROUND, () -> {
            auth.check(credential.email, credential.password);
            return null;
        });
    }

    public Task<Void> updatePassword(String password) {
        return Tasks.call(FirebaseAuth.BACKGROUND, () -> {
            FirebaseAuth.checkStrength(password);
            auth.setPassword(account, password);
            return null;
        });
    }
}
