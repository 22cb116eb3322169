/*
 * Signs a user in with email and password through the Firebase helper and reports the result to a
 * view. Progress is shown before the call and hidden in the completion callback ahead of the
 * branch, so both success and failure clear it.
 */
package com.obritia.presenter;

import com.obritia.data.remote.FirebaseHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class LoginPresenter {

    private View view;
    public LoginPresenter(View view){this.view = view;}

    /**
     * A failed Task is handed to the view whole, leaving the view to read its exception.
     */
    public void Login(FirebaseAuth mAuth,String email,String password){

        view.showProgress();

        FirebaseHelper.login(mAuth,email,password, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                view.hideProgress();
                if (task.isSuccessful()){
                    view.onCompleteLogin();
                }else{
                    view.showError(task);
                }
            }
        });
    }

    public interface View{
        void hideProgress();
        void showProgress();
        void onCompleteLogin();
        void showError(Task<AuthResult> task);
    }

}
