/*
 * Thin static wrappers over Firebase Authentication and Cloud Firestore. The auth side covers
 * email sign-in, registration, password reset and ID-token fetch; the Firestore side covers user
 * and account-holder documents. Each method starts an asynchronous task and returns at once, and
 * results reach the caller through the listener it passed, except in writeNewUser, which attaches
 * none. User documents live in the cr_users collection and are built from a subsidiary plus its
 * value looked up in Constants.subsidiaries.
 */
package com.obritia.data.remote;

import com.obritia.config.Constants;
import com.obritia.data.items.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

public class FirebaseHelper {

    /**
     * The complete listener fires on both success and failure, so it must check the task's result
     * itself.
     */
    public static void login(FirebaseAuth auth, String email, String password, OnCompleteListener<AuthResult> listener) {
        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(listener);
    }

    /**
     * On failure both listeners run, the complete listener and the failure listener, so error
     * handling placed in both would happen twice.
     */
    public static void register(FirebaseAuth auth, String email, String password,
                                OnCompleteListener<AuthResult> listener, OnFailureListener failureListener) {
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(listener)
                .addOnFailureListener(failureListener);
    }

    public static void reset_password(FirebaseAuth auth, String email, OnCompleteListener<Void> listener) {
        auth.sendPasswordResetEmail(email).addOnCompleteListener(listener);
    }

    /**
     * When forceRefresh is true, a new token is fetched instead of reusing a cached one.
     */
    public static void getToken(FirebaseUser user, Boolean forceRefresh, OnCompleteListener<GetTokenResult> listener) {
        user.getIdToken(forceRefresh).addOnCompleteListener(listener);
    }

    /**
     * Matches account holders whose tw_user_ids map holds true for this uid. The snapshot listener
     * stays attached and fires again on every change, unlike the one-shot get in getUserProfile,
     * until the returned registration is removed.
     */
    public static ListenerRegistration checkUserIsSupUser(String uid, FirebaseFirestore db, EventListener<QuerySnapshot> listener) {
        return db.collection("/cr_account_holders")
                .whereEqualTo("tw_user_ids." + uid, true)
                .addSnapshotListener(listener);
    }

    /**
     * Uses set on a document keyed by userId, so an existing document with that id is replaced. No
     * listener is attached, so the caller learns nothing of success or failure.
     */
    public static void writeNewUser(FirebaseFirestore firestore, String userId, String name, String surname, String email, String mobile, String subsidiary) {
        User user = new User(name, surname, email, mobile, subsidiary, Constants.subsidiaries.get(subsidiary));
        firestore.collection("cr_users").document(userId).set(user);
    }

    /**
     * Uses add, so Firestore generates the document id instead of taking userId as writeNewUser
     * does; the new reference reaches the listener.
     */
    public static void writeUserProfile(FirebaseFirestore firestore, String name, String surname, String email, String mobile, String subsidiary, OnCompleteListener<DocumentReference> listener) {
        User user = new User(name, surname, email, mobile, subsidiary, Constants.subsidiaries.get(subsidiary));
        firestore.collection("cr_users").add(user).addOnCompleteListener(listener);
    }

    /**
     * One-time query matching the email exactly; the snapshot may hold zero or several documents,
     * and the listener must handle each case.
     */
    public static void getUserProfile(String email, FirebaseFirestore db, OnCompleteListener<QuerySnapshot> listener) {
        db.collection("/cr_users")
                .whereEqualTo("email", email)
                .get()
                .addOnCompleteListener(listener);
    }

}
