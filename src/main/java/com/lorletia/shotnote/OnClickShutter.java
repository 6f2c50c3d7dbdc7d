/*
 * Handles shutter clicks by logging the camera state and delegating to the activity's current
 * focus controller, which decides whether a capture starts.
 */
package com.lorletia.shotnote;

import android.view.View;

class OnClickShutter implements View.OnClickListener {
    // フィールド
    final SNCameraViewActivity activity;
    
    // コンストラクタ
    OnClickShutter(SNCameraViewActivity activity) { this.activity = activity; }

    public void onClick(View v) {
        Log.v(SNCameraViewActivity.TAG, "onClickShutter camera state is " + activity.getStateString(SNCameraViewActivity.mCameraState));
        activity.mFocusController.onClickShutter();
    }
}
