package com.obritia.customs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obritia.R;

/**
 * Yes/no confirmation. The confirm button runs the caller's listener, which closes the dialog with
 * hideDialog; the cancel button only closes it.
 */
public class DialogConfirm {

    private Activity activity;
    private Dialog dialog;

    public DialogConfirm(Activity activity) {
        this.activity = activity;
    }

    /**
     * An empty message keeps the layout's default question.
     */
    public void showDialog(String message, boolean cancelable, View.OnClickListener onConfirm) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setCancelable(cancelable);

        if (!message.equals("")) {
            TextView tvMessage = dialog.findViewById(R.id.confirm_message);
            tvMessage.setText(message);
        }

        Button btnConfirm = dialog.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(onConfirm);

        Button btnCancel = dialog.findViewById(R.id.btn_confirm_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
            }
        });

        dialog.show();
    }

    public void hideDialog() {
        dialog.dismiss();
    }
}
