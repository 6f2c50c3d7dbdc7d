package com.lorletia.shotnote;

import android.view.View;

/**
 * SNDataFieldのテキストを空にするクリックリスナーです。
 */
class SNDetailAndEditViewActivity$33 implements View.OnClickListener {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$33(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

    /**
     * Assumes the clicked view is an SNDataField; any other view throws ClassCastException.
     */
    public void onClick(View v) {
        ((SNDataField) v).setText("");
    }
}
