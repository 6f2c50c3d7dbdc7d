/*
 * Toggles the light when its button is clicked; mIsLightOn flips only when the activity reports
 * that the new flash mode was applied.
 */
package com.lorletia.shotnote;

import android.view.View;

class OnClickLight implements View.OnClickListener {
    // フィールド
    final SNCameraViewActivity activity;
    
    // コンストラクタ
    OnClickLight(SNCameraViewActivity activity) { this.activity = activity; }

    // onClick()
    public void onClick(View v) {
        if (activity.setFlashMode(!activity.mIsLightOn)) {
            activity.mIsLightOn = !activity.mIsLightOn;
        }
    }
    
    
}
