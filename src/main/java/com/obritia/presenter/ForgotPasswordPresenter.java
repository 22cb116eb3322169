/*
 * Asks Firebase, through the helper, to send a password-reset email for the given address and
 * reports the outcome to the view supplied at construction.
 */
package com.obritia.presenter;

import com.obritia.data.remote.FirebaseHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ForgotPasswordPresenter {

    private View view;
    public ForgotPasswordPresenter(View view){this.view = view;}

    public void reset_password(FirebaseAuth mAuth,String email){
        FirebaseHelper.reset_password(mAuth,email,new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Progress is hidden before the branch, so both a sent email and a failure clear
                // it.
                view.hideProgress();
                if (task.isSuccessful()) {
                    view.onEmailSend();

                }else
                    view.showError(task);
            }
        });
    }
    public interface View{
        void showProgress();
        void hideProgress();
        void onEmailSend();
        void showError(Task<Void> task);
    }
}
