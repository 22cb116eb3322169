/*
 * Fetches an ID token, loads the most recent transaction, and submits an edited receipt through
 * the API helper, reporting each result to a view. The token reaches the view through getToken and
 * is then passed into the other two calls. Every failure hides progress before calling showError.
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

import org.json.JSONObject;

public class SendReceiptPresenter {
    private View view;
    public SendReceiptPresenter(View view){this.view = view;}

    public void getToken(FirebaseUser user,Boolean forceRefresh){
        FirebaseHelper.getToken(user,forceRefresh,new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    view.getToken(task.getResult().getToken());
                }else {
                    // The code is set to 0 explicitly, so showError sees code 0 for a token
                    // failure.
                    ANError anError = new ANError();
                    anError.setErrorCode(0);
                    view.hideProgress();
                    view.showError(anError);
                }
            }
        });
    }

    /**
     * Requests a page of size "1"; putting a constant string cannot throw here, so the empty catch
     * never runs.
     */
    public void getLastTransaction(String IdToken){
        JSONObject json = new JSONObject();
        try {
            json.put("pageSize","1");
        }catch (Exception e){}
        ApiHelper.getTransactionList(IdToken, json, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                view.getLastTransaction(resp);
            }

            @Override
            public void onError(ANError anError) {
                view.hideProgress();
                view.showError(anError);
            }
        });
    }

    /**
     * The caller builds the whole request body, and it is sent unmodified.
     */
    public void Edit_Receipt(String IdToken,JSONObject json){
        ApiHelper.Edit_Receipt(IdToken, json, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                view.Edit_Receipt(resp);
            }

            @Override
            public void onError(ANError anError) {
                view.hideProgress();
                view.showError(anError);
            }
        });
    }

    public interface View{
        void showProgress();
        void hideProgress();
        void getToken(String token);
        void getLastTransaction(JSONObject json);
        void Edit_Receipt(JSONObject json);
        void showError(ANError error);
    }


}
