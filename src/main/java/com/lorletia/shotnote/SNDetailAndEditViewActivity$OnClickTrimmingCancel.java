package com.lorletia.shotnote;

import android.view.View;

/**
 * トリミングダイアログを閉じるクリックリスナーです。
 */
class SNDetailAndEditViewActivity$OnClickTrimmingCancel implements View.OnClickListener {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$OnClickTrimmingCancel(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

    /**
     * Dismisses the crop dialog only; this listener leaves trimming values and image unchanged.
     */
    public void onClick(View v) {
        this.activity.mCropDialog.dismiss();
    }
}
