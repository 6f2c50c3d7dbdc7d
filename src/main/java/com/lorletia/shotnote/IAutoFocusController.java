/*
 * Focus strategy the activity calls on preview start, taps, shutter presses, autofocus results and
 * light switching; setFocusMode picks the implementation for the open camera.
 */
package com.lorletia.shotnote;

import android.view.MotionEvent;

// Activityが自律して処理すべき範囲は多いがUIコンポーネントはActivityが保持する
// Activityが保持することで様々なメソッドから利用される様にする
// UIにおけるeventリスナとして振る舞い、Cameraの適切な操作を実現する。
interface IAutoFocusController
{
    public void onPreviewStart();
    public void onTapPreview(MotionEvent event);
    public void onClickShutter();
    public void onAutoFocus(boolean success);
    public boolean onSetFlashMode(boolean isLightOn); // 成功時TRUE
}
