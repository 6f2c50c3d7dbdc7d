package com.lorletia.shotnote;

import java.util.Timer;

/**
 * オプションメニューを開き、メニュータイマーを作り直します。
 */
class SNDetailAndEditViewActivity$36 implements Runnable {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$36(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

    public void run() {
        this.activity.openOptionsMenu();
        // Any pending close timer is cancelled before a new non-daemon Timer replaces it.
        this.activity.cancelCloseMenuTimer();
        // A non-null mMenuTimer lets handler message 3 close this menu later.
        this.activity.mMenuTimer = new Timer(false);
    }
}
