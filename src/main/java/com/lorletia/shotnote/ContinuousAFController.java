/*
 * Drives focusing for cameras that support continuous-picture autofocus. The camera focuses by
 * itself, and a tap on the preview runs a one-off autofocus on the tapped area before continuous
 * mode is restored. Taps, shutter presses and autofocus results all branch on the activity's
 * static camera state. A tap moves it PREVIEWING → FOCUSING → PREVIEWING; the shutter moves it to
 * TAKING, which ends in a picture.
 */
package com.lorletia.shotnote;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

class ContinuousAFController implements IAutoFocusController
{
    final SNCameraViewActivity activity;

    ContinuousAFController(SNCameraViewActivity activity) { this.activity = activity; }

    /**
     * Maps a touch point to one Camera.Area in the camera's -1000..1000 space. View X/Y are
     * normalised to 0..1, swapped, and the new Y is negated; each centre is then clamped to ±800
     * so the box, 200 each side, stays inside ±1000. Example: a tap at 25% of the width and 50% of
     * the height gives centre (0, 500) and rectangle (-200, 300, 200, 700). A tap at the bottom
     * edge (y=1.0) gives centreX 1000, clamped to 800, so left/right become 600/1000.
     */
    private List<Camera.Area> calcFocusArea(MotionEvent event) {
        float x = event.getX() / activity.mPreview.getWidth();
        float y = event.getY() / activity.mPreview.getHeight();
        // -1000..1000 の座標系に変換する
        int centerX = Math.min(800, Math.max(-800, (int)((y - 0.5f) * 2000))); // x,y reversed
        int centerY = -Math.min(800, Math.max(-800, (int)((x - 0.5f) * 2000)));
        int areaRange = 200;
        int left = centerX - areaRange;
        int right = centerX + areaRange;
        int top = centerY - areaRange;
        int bottom = centerY + areaRange;
        Log.v(SNCameraViewActivity.TAG,
                String.format("Focus Area %d %d %d %d", left, top, right, bottom));

        List<Camera.Area> focusList = new ArrayList<Camera.Area>();
        // Weight 1; the same one-element list is used as both focus area and metering area.
        focusList.add(new Camera.Area(new Rect(left, top, right, bottom), 1));
        return focusList;
    }

    /*---------------------------------------------------------------------
     * Interface
     ----------------------------------------------------------------------*/
    public void onPreviewStart() {
        // Unlike AutoFocusController, no initial autofocus and no refresh timer are started; tap
        // handling is installed and the shutter is enabled at once.
        activity.startPreview();
        activity.mPreview.setOnTouchListener(new OnTouchPreview(activity));
        activity.mShutterButton.setClickable(true);
        activity.mLightButton.setClickable(true);
    }

    public void onTapPreview(MotionEvent event) {
        // Only the initial touch-down counts, and only while PREVIEWING, so taps during a focus
        // run or a capture are dropped.
        if (MotionEvent.ACTION_DOWN != event.getAction()) return;

        if (SNCameraViewActivity.STATE_PREVIEWING != SNCameraViewActivity.mCameraState) {
            return;
        }

        List<Camera.Area> focusList = calcFocusArea(event);

        // Focus and metering areas are applied first; then the mode switches to AUTO and autofocus
        // starts. onAutoFocus later restores continuous mode.
        Camera.Parameters params = SNCameraViewActivity.mCamera.getParameters();
        params.setFocusAreas(focusList);
        params.setMeteringAreas(focusList);
        SNCameraViewActivity.mCamera.setParameters(params);
        activity.mOverlayView.startFocusAnimation(event);

        // 自動フォーカスが動作中ではない場合AFを起動する
        if (SNCameraViewActivity.STATE_PREVIEWING == SNCameraViewActivity.mCameraState) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            SNCameraViewActivity.mCamera.setParameters(params);
            SNCameraViewActivity.mCamera.autoFocus(activity.mAutoFocusCallback);
            activity.stateChange(SNCameraViewActivity.STATE_FOCUSING);
        }
    }
    
    /**
     * Same fall-through as AutoFocusController: PREVIEWING starts autofocus and FOCUSING reuses
     * the running one. Both disable input and enter TAKING, so onAutoFocus takes the picture.
     */
    public void onClickShutter() {
        switch(SNCameraViewActivity.mCameraState) {
        case SNCameraViewActivity.STATE_PREVIEWING:
            // CAFの場合AFを起動する処理を追加 
            SNCameraViewActivity.mCamera.autoFocus(activity.mAutoFocusCallback);
        case SNCameraViewActivity.STATE_FOCUSING:
            activity.mShutterButton.setClickable(false);
            activity.mPreview.setClickable(false);
            activity.mLightButton.setClickable(false);
            activity.stateChange(SNCameraViewActivity.STATE_TAKING);
            break;
        }
    }

    /**
     * FOCUSING means a tap-to-focus run finished: autofocus is cancelled and the mode set back to
     * continuous picture before returning to PREVIEWING. On Galaxy Nexus the focus areas are also
     * cleared. TAKING means the shutter's autofocus finished, and the picture is taken at once,
     * with no indicator delay. The success flag is not used.
     */
    public void onAutoFocus(boolean success) {
            Camera.Parameters param = null; // for static analyzer
            switch(SNCameraViewActivity.mCameraState) {
            case SNCameraViewActivity.STATE_FOCUSING:
                SNCameraViewActivity.mCamera.cancelAutoFocus();
                param = SNCameraViewActivity.mCamera.getParameters();
                if (Build.MODEL.equals("Galaxy Nexus")) {
                    param.setFocusAreas(null);
                }
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                SNCameraViewActivity.mCamera.setParameters(param);
                activity.stateChange(SNCameraViewActivity.STATE_PREVIEWING);
                break;
            case SNCameraViewActivity.STATE_TAKING:
                SNCameraViewActivity.mCamera.takePicture(new VoidShutterCallback(activity), null, new JpegCallback(activity));
                break;
            }
        }

    /**
     * Always uses torch mode and always reports success, so each click flips mIsLightOn.
     */
    public boolean onSetFlashMode(boolean isLightOn) {
        Camera.Parameters params;
        params =  SNCameraViewActivity.mCamera.getParameters() ;
        params.setFlashMode(isLightOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        SNCameraViewActivity.mCamera.setParameters(params);
        return true;
    }
}
