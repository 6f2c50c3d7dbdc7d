package com.lorletia.shotnote;

import java.util.TimerTask;

/**
 * ハンドラに画像更新メッセージ(1)を送るタイマータスクです。
 */
class SNDetailAndEditViewActivity$BrightnessTimer extends TimerTask {
    final SNDetailAndEditViewActivity activity;
    SNDetailAndEditViewActivity$BrightnessTimer(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

    /**
     * Runs on the Timer thread, so it posts message 1 for the handler's thread to update the
     * image.
     */
    public void run() {
        this.activity.mHandler.sendEmptyMessage(1);
    }
}
