/*
 * Passes every touch on the preview to the current focus controller without consuming it; the
 * controller itself acts only on touch-down.
 */
package com.lorletia.shotnote;

import android.view.MotionEvent;
import android.view.View;

class OnTouchPreview implements View.OnTouchListener {
    // フィールド
    final SNCameraViewActivity activity;
    
    // コンストラクタ
    OnTouchPreview(SNCameraViewActivity activity) { this.activity = activity; }

    public boolean onTouch(View v, MotionEvent event) {
        Log.v(SNCameraViewActivity.TAG, "onTouchPreview camera state is " + activity.getStateString(SNCameraViewActivity.mCameraState));
        activity.mFocusController.onTapPreview(event);
        return false;
    }
    
    
}
