package com.lorletia.shotnote;

import android.view.View;

/**
 * 
 *        削除ダイヤログを表示します。
 */
class SNDetailAndEditViewActivity$7 extends SNClickListener {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$7(SNDetailAndEditViewActivity activity) {
        this.activity = activity;
    }
    public void onClick_(View v) {
        this.activity.showDeleteDialog();
        // The hide timer stops so header and footer stay while the dialog shows.
        this.activity.cancelHideTimer();
        this.activity.disableClickableCtrlView(500);
    }
}
