/*
 * Runs on the Timer's background thread and only posts MSG_REFRESH_PREVIEW, so the focus refresh
 * itself runs on the activity's handler thread.
 */
package com.lorletia.shotnote;

import java.util.TimerTask;

class PreviewRefreshTimer extends TimerTask {
    // フィールド
    final SNCameraViewActivity activity;
    
    PreviewRefreshTimer(SNCameraViewActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.mHandler.sendEmptyMessage(SNCameraViewActivity.MSG_REFRESH_PREVIEW);
    }
}
