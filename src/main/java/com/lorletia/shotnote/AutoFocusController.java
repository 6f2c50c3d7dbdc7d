/*
 * Runs focusing for cameras without continuous autofocus. Autofocus starts with the preview, is
 * re-run by the activity's refresh timer, and runs once more when the shutter is pressed. Each
 * step branches on the activity's static camera state. A shutter press in PREVIEWING or FOCUSING
 * moves to TAKING. The autofocus callback then either returns FOCUSING to PREVIEWING or, in
 * TAKING, shows the result and takes the picture. Light changes also restart the focus cycle.
 */
package com.lorletia.shotnote;

import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

// AFすることで被写界深度を調整して被写体にピントを合わせる
class AutoFocusController implements IAutoFocusController {
    final SNCameraViewActivity activity;

    AutoFocusController(SNCameraViewActivity activity) { this.activity = activity; }

    /**
     * Order matters: firstAutoFocus acts only once startPreview has moved the state to PREVIEWING,
     * and the shutter button is made clickable inside firstAutoFocus.
     */
    public void onPreviewStart() {
        activity.startPreview();
        activity.firstAutoFocus();
        activity.startRefreshTimer();
        activity.mLightButton.setClickable(true);
    }

    /**
     * This controller does not attach the preview touch listener in onPreviewStart, so taps are
     * not expected here; it only logs.
     */
    public void onTapPreview(MotionEvent event) {
        Log.e(SNCameraViewActivity.TAG, "######## Never reach here.");
    }

    public void onClickShutter() {
        // Nexus Sでライト点灯中はフラッシュをONにして撮影する
        if (Build.MODEL.equals("Nexus S") && activity.mIsLightOn) {
            // Cancelling autofocus and forcing PREVIEWING sends the switch below down the
            // PREVIEWING path, so a fresh autofocus runs with flash mode ON.
            SNCameraViewActivity.mCamera.cancelAutoFocus();
            activity.stateChange(SNCameraViewActivity.STATE_PREVIEWING);
            Camera.Parameters cameraparameter =  SNCameraViewActivity.mCamera.getParameters() ;
            cameraparameter.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            SNCameraViewActivity.mCamera.setParameters(cameraparameter);
        }

        // There is no break after PREVIEWING: it starts autofocus and falls into the FOCUSING
        // steps, while FOCUSING reuses the autofocus already running. Both end in TAKING, so the
        // pending onAutoFocus takes the picture; a press in any other state is ignored.
        switch(SNCameraViewActivity.mCameraState) {
        case SNCameraViewActivity.STATE_PREVIEWING:
            SNCameraViewActivity.mCamera.autoFocus(activity.mAutoFocusCallback);
        case SNCameraViewActivity.STATE_FOCUSING:
            activity.mFocusIndicator.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.focus_indicator_clear_white));
            // ズームアニメーション
            Animation scaleAnimation = AnimationUtils.loadAnimation(activity, R.anim.zoomin);
            activity.mFocusIndicator.startAnimation(scaleAnimation);
            // Shutter and light stay disabled for the rest of the capture, so a second press
            // cannot start another one.
            activity.mShutterButton.setClickable(false);
            activity.mLightButton.setClickable(false);
            activity.stateChange(SNCameraViewActivity.STATE_TAKING);
            break;
        }
    }

    public void onAutoFocus(boolean success) {
        // Callbacks arriving in any state other than FOCUSING or TAKING change nothing.
        switch (SNCameraViewActivity.mCameraState) {
        case SNCameraViewActivity.STATE_FOCUSING:
            activity.stateChange(SNCameraViewActivity.STATE_PREVIEWING);
            break;
        case SNCameraViewActivity.STATE_TAKING:
            // Indicatorを表示してから撮影する
            activity.mFocusIndicator.setBackgroundDrawable(activity.getResources().getDrawable(success? R.drawable.focus_indicator_rect_green: R.drawable.focus_indicator_rect_red));
            // takePicture runs 200 ms later through the activity's handler, so the indicator
            // (rect_green on success, rect_red on failure) is drawn first. The picture is taken
            // whatever the focus result.
            activity.mHandler.postDelayed(new Runnable() {
                public void run() {
                    Log.v(SNCameraViewActivity.TAG, "call takePicture()");
                    SNCameraViewActivity.mCamera.takePicture(new VoidShutterCallback(activity), null, new JpegCallback(activity));
                }   
            }, 200);
            break;

        }
    }

    /**
     * Returns false only on SC-01C while a focus refresh is pending, so OnClickLight leaves
     * mIsLightOn unchanged. Otherwise it forces a refresh (state back to PREVIEWING, autofocus
     * re-run after a delay) and restarts the 5-second refresh timer before applying the mode.
     */
    public boolean onSetFlashMode(boolean isLightOn) {
        if (Build.MODEL.equals("SC-01C") && activity.mIsRefreshing) { // SC-01Cではリフレッシュ中は切り替えない
            return false;
        }
        
        activity.refreshFocus(true);
        activity.cancelRefreshTimer();
        activity.startRefreshTimer();

        // Models listed by isToachModeUnsupportedDevice get FLASH_MODE_ON for the light; all other
        // models get FLASH_MODE_TORCH.
        String targetMode = activity.isToachModeUnsupportedDevice() ? Camera.Parameters.FLASH_MODE_ON: Camera.Parameters.FLASH_MODE_TORCH;
        Camera.Parameters params =  SNCameraViewActivity.mCamera.getParameters() ;
        params.setFlashMode(isLightOn ? targetMode : Camera.Parameters.FLASH_MODE_OFF);
        SNCameraViewActivity.mCamera.setParameters(params);
        return true;
    }
}
