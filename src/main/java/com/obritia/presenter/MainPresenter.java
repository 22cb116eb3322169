/*
 * Drives the main screen: it fetches a Firebase ID token, watches a Firestore query for the user
 * and reports whether it is non-empty, authenticates against the API, and loads recent
 * transactions and e-terminal data. Token results flow to view.getToken, and the caller then
 * passes that token into the API methods. Besides the view, the only state kept across calls is
 * the listener registration.
 */
package com.obritia.presenter;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.obritia.data.remote.ApiHelper;
import com.obritia.data.remote.FirebaseHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class MainPresenter {

    private View view;
    /**
     * Holds the live snapshot listener so that a later checkUserIsSupUser call can remove it
     * before registering another.
     */
    private ListenerRegistration supUserListener;
    public MainPresenter(View view){this.view = view;}

    /**
     * A failed token fetch reaches the view as an ANError with code 0, as a connection failure.
     */
    public void getToken(FirebaseUser user,Boolean forceRefresh){
        FirebaseHelper.getToken(user,forceRefresh,new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    view.getToken(task.getResult().getToken());
                } else {
                    view.hideProgress();
                    view.showError(new ANError());
                }
            }
        });
    }

    public void checkUserIsSupUser(String uid, FirebaseFirestore db){
        // Removing the previous registration first keeps at most one listener attached, so
        // repeated calls do not multiply the view callbacks.
        if (supUserListener != null) supUserListener.remove();
        supUserListener = FirebaseHelper.checkUserIsSupUser(uid,db,new EventListener<QuerySnapshot>(){
            @Override
            public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {

                // On a listener error the snapshot is skipped and the view gets no call.
                if (e != null) {

                    return;
                }

                // One or more matching documents give true and zero give false; Firestore fires
                // this again on every snapshot change.
                view.checkUserIsSupUser(!querySnapshot.isEmpty());

            }
        });
    }


    /**
     * Login and password go into the JSON body, while the ID token is passed separately to the
     * helper.
     */
    public void Authenticate(String IdToken,String login,String password){

        JSONObject formBody = new JSONObject();
        try {
            formBody.put("login", login);
            formBody.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiHelper.authenticate(IdToken,formBody, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                view.Authenticate(resp);
            }

            @Override
            public void onError(ANError anError) {
                // Hides progress and restores the authenticate menu before the error is reported.
                view.hideProgress();
                view.showAuthenticateMenu();
                view.showError(anError);
            }
        });

    }

    public void getLastTransaction(String IdToken,String pageSize) {
        JSONObject json = new JSONObject();
        try {
            json.put("pageSize",pageSize);
        }catch (Exception e){e.printStackTrace();}
        ApiHelper.getTransactionList(IdToken, json, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                    view.getLastTransaction(resp);
            }

            @Override
            public void onError(ANError anError) {

            }
        });
    }

    /**
     * Sends only the token, with no request body.
     */
    public void getEterminal(String IdToken){
        ApiHelper.getEterminal(IdToken, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                view.getEterminal(resp);
            }

            @Override
            public void onError(ANError anError) {
                view.showError(anError);
            }
        });
    }

    public interface View{
        void showProgress();
        void hideProgress();
        void getToken(String token);
        void showAuthenticateMenu();
        void getLastTransaction(JSONObject resp);
        void Authenticate(JSONObject resp);
        void getEterminal(JSONObject resp);
        void checkUserIsSupUser(boolean isSupUser);
        void showError(ANError error);
    }

}
