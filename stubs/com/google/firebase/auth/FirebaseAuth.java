// Stands in for the Firebase Auth client (com.google.firebase:firebase-auth), which is not served here,
// and for the admin side of the sign-in service (createAccount, setCustomUserClaims, verifyIdToken),
// which the merchant API stand-in calls. Accounts live in memory for the life of the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FirebaseAuth {

    /** Tasks complete on this thread, off the caller's frame; their listeners then run on the main thread. */
    static final Executor BACKGROUND = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "firebase-auth");
        thread.setDaemon(true);
        return thread;
    });

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Gson GSON = new Gson();

    static class Account {
        final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        final String email;
        String password;
        Map<String, Object> claims = new LinkedHashMap<>();

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byUid = new HashMap<>();
    private final byte[] signingKey = new byte[32];
    private FirebaseUser currentUser;

    private FirebaseAuth() {
        new SecureRandom().nextBytes(signingKey);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.call(BACKGROUND, () -> signIn(check(email, password)));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return Tasks.call(BACKGROUND, () -> signIn(create(email, password)));
    }

    /** The mail is not sent anywhere: it is printed on the standard output. */
    public Task<Void> sendPasswordResetEmail(String email) {
        return Tasks.call(BACKGROUND, () -> {
            System.out.println("Password reset e-mail sent to " + find(email).email);
            return null;
        });
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    // Admin side, as a sign-in server offers it.

    /** Creates an account at once and returns its uid; fails like createUserWithEmailAndPassword. */
    public String createAccount(String email, String password) {
        try {
            return create(email, password).uid;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Replaces the account's custom claims; tokens issued from now on carry them. */
    public synchronized void setCustomUserClaims(String uid, Map<String, Object> claims) {
        byUid.get(uid).claims = new LinkedHashMap<>(claims);
    }

    /** The token's payload (uid, email and custom claims), or null when this service did not issue it. */
    public Map<String, Object> verifyIdToken(String idToken) {
        int dot = idToken == null ? -1 : idToken.lastIndexOf('.');
        if (dot < 0 || !sign(idToken.substring(0, dot)).equals(idToken.substring(dot + 1))) {
            return null;
        }
        String payload = idToken.substring(idToken.indexOf('.') + 1, dot);
        return GSON.fromJson(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8), Map.class);
    }

    private synchronized AuthResult signIn(Account account) {
        currentUser = new FirebaseUser(this, account, issueToken(account));
        return new AuthResult();
    }

    private synchronized Account find(String email) throws Exception {
        Account account = byEmail.get(email);
        if (account == null) {
            throw new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        return account;
    }

    synchronized Account check(String email, String password) throws Exception {
        Account account = find(email);
        if (!account.password.equals(password)) {
            throw new Exception("The password is invalid or the user does not have a password.");
        }
        return account;
    }

    private synchronized Account create(String email, String password) throws Exception {
        if (byEmail.containsKey(email)) {
            throw new Exception("The email address is already in use by another account.");
        }
        checkStrength(password);
        Account account = new Account(email, password);
        byEmail.put(email, account);
        byUid.put(account.uid, account);
        return account;
    }

    static void checkStrength(String password) throws FirebaseAuthWeakPasswordException {
        if (password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("The given password is invalid. [ Password should be at least 6 characters ]");
        }
    }

    synchronized void setPassword(Account account, String password) {
        account.password = password;
    }

    /** A JWT (header.payload.signature, base64url without padding) signed with this process's key. */
    synchronized String issueToken(Account account) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("uid", account.uid);
        payload.put("email", account.email);
        payload.putAll(account.claims);
        String signed = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encode(GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
        return signed + "." + sign(signed);
    }

    private String sign(String signed) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return encode(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
