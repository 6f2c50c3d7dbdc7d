package com.lorletia.shotnote;

import java.util.TimerTask;

/**
 * ハンドラにメニューを閉じるメッセージ(3)を送るタイマータスクです。
 */
class SNDetailAndEditViewActivity$MenuCloseTimer extends TimerTask {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$MenuCloseTimer(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

    /**
     * Posts message 3; the handler closes the menu only while mMenuTimer is non-null.
     */
    public void run() {
        this.activity.mHandler.sendEmptyMessage(3);
    }
}
