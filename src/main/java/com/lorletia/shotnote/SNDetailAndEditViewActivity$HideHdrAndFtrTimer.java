package com.lorletia.shotnote;

import java.util.TimerTask;

/**
 * ハンドラにヘッダーとフッターを隠すメッセージ(2)を送るタイマータスクです。
 */
class SNDetailAndEditViewActivity$HideHdrAndFtrTimer extends TimerTask {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$HideHdrAndFtrTimer(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

    /**
     * Runs on the Timer thread, so it posts message 2 for the handler's thread to hide the bars.
     */
    public void run() {
        this.activity.mHandler.sendEmptyMessage(2);
    }
}
