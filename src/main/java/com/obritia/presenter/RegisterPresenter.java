/*
 * Creates a Firebase account from the email and password, then on success writes the profile
 * fields to Firestore and notifies the view. The helper receives two callbacks, a completion
 * listener and a failure listener.
 */
package com.obritia.presenter;

import com.obritia.data.remote.FirebaseHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

public class RegisterPresenter {
    public interface View{

        void showProgress();
        void hideProgress();

        void onCompleteRegister();
        void showError(Task<AuthResult> task,Exception e);
    }

    private View view;
    public RegisterPresenter(View view){this.view = view;}

    public void Register(FirebaseFirestore db,FirebaseAuth mAuth,String email,String password,String first_name,String last_name,String phonenumber, String bank) {

            FirebaseHelper.register(mAuth,email,password,new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {

                    // On success the uid comes from the user signed in by account creation, and
                    // onCompleteRegister follows the writeNewUser call directly without checking
                    // its outcome. showError takes a Task or an Exception with the other null:
                    // this branch passes the failed task, and the failure listener passes the
                    // exception.
                    if (task.isSuccessful()) {
                        String uid = mAuth.getCurrentUser().getUid();
                        FirebaseHelper.writeNewUser(db,uid,first_name,last_name,email,phonenumber,bank);
                        view.onCompleteRegister();
                    }else
                        view.showError(task,null);
                }
            }, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    view.showError(null,e);
                }
                });
    }

}
