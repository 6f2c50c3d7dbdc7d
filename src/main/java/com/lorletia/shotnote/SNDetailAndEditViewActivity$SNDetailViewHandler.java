package com.lorletia.shotnote;

import android.os.Handler;
import android.os.Message;

/**
 * このアクティビティクラスのハンドラです。<br>
 *<br>
 * メッセージ1               &nbsp&nbsp<画像を更新します><br>
 * メッセージ2               &nbsp&nbsp<ヘッダーとフッターを隠します><br>
 * メッセージ3               &nbsp&nbsp<オプションメニューを閉じます><br>
 */
class SNDetailAndEditViewActivity$SNDetailViewHandler extends Handler {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$SNDetailViewHandler(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

    public void handleMessage(Message msg) {
        // Messages arriving after finish() are dropped, since timers may still fire while the
        // activity closes.
        if (!this.activity.isFinishing()) {
            switch (msg.what) {
                case 1:
                    this.activity.updateImage();
                    return;
                case 2:
                    this.activity.hideHeaderAndFooter(true);
                    return;
                case 3:
                    // The menu closes only while mMenuTimer is set, so message 3 after the timer
                    // was cleared does nothing.
                    if (this.activity.mMenuTimer != null) {
                        this.activity.closeOptionsMenu();
                        this.activity.mMenuTimer = null;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
