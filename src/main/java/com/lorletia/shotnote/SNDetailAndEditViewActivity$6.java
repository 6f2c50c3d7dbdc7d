package com.lorletia.shotnote;

import android.view.View;

/**
 * 状態を2に切り替えます。
 */
class SNDetailAndEditViewActivity$6 extends SNClickListener {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$6(SNDetailAndEditViewActivity activity) {
        this.activity = activity;
    }
    /**
     * Extends SNClickListener, so the click arrives through onClick_ rather than onClick.
     */
    public void onClick_(View v) {
        this.activity.stateChange(2);
    }
}
