/*
 * Dialog button handler that finishes the activity; the cannot-connect-to-camera alert uses it for
 * OK.
 */
package com.lorletia.shotnote;

import android.content.DialogInterface;

class OnClickOk implements DialogInterface.OnClickListener {
    // フィールド
    final SNCameraViewActivity activity;
    
    // コンストラクタ
    OnClickOk(SNCameraViewActivity activity) { this.activity = activity; }

    // onClick()
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
    
    
}
