package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.view.View;

/**
 * ダイアログを閉じるクリックリスナーです。
 */
class SNDetailAndEditViewActivity$5 implements View.OnClickListener {
    final SNDetailAndEditViewActivity activity;
    final AlertDialog alertDialog;

    SNDetailAndEditViewActivity$5(SNDetailAndEditViewActivity activity, AlertDialog alertDialog) {
        this.activity = activity;
        this.alertDialog = alertDialog;
    }

    /**
     * Dismisses the dialog without deleting the note or leaving this screen.
     */
    public void onClick(View v) {
        this.alertDialog.dismiss();
    }
}
