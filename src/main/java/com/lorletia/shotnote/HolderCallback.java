/*
 * Follows the preview surface's lifecycle and advances the camera state machine from it.
 * surfaceCreated attaches the surface when the camera is OPEND, moving to HOLDER_SET.
 * surfaceChanged then records size and format, applies camera parameters and starts the preview.
 * surfaceDestroyed releases the camera. mIsSurfaceValid tells onResume whether it must run the
 * attach-and-start steps itself.
 */
package com.lorletia.shotnote;

import android.view.SurfaceHolder;

class HolderCallback implements SurfaceHolder.Callback
{
    final SNCameraViewActivity activity;

    HolderCallback(SNCameraViewActivity activity) { this.activity = activity; }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(SNCameraViewActivity.TAG, "surfaceCreated camera state is " + activity.getStateString(SNCameraViewActivity.mCameraState));
        activity.mIsSurfaceValid = true;
        // If the camera is not open yet, onResume later sees mIsSurfaceValid set and runs
        // previewRestart instead.
        if (SNCameraViewActivity.STATE_OPEND != SNCameraViewActivity.mCameraState) {
            return;
        }
        activity.setPreviewDisplay(holder);
        activity.onSurfaceCreated(SNCameraViewActivity.mCamera);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(SNCameraViewActivity.TAG, "surfaceChanged() width=" + width + " height=" + height + " aSpect=" + (float)width/(float)height + " camera state is " + activity.getStateString(SNCameraViewActivity.mCameraState));
        if (SNCameraViewActivity.STATE_HOLDER_SET != SNCameraViewActivity.mCameraState) {
            return;
        }
        activity.mWidth = width;
        activity.mHeight = height;
        activity.mFormat = format;
        // setCameraParameters must come first, because it assigns mFocusController, which is
        // called on the next line.
        activity.setCameraParameters();
        activity.mFocusController.onPreviewStart();
        Log.v(SNCameraViewActivity.TAG, "surfaceChanged() end");

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(SNCameraViewActivity.TAG, "surfaceDestroyed() camera state is " + activity.getStateString(SNCameraViewActivity.mCameraState));
        // INVALID means the camera is already released. In TAKING the capture is still running,
        // and JpegCallback requests the release later through MSG_RELEASE_CAMERA.
        switch (SNCameraViewActivity.mCameraState) {
        case SNCameraViewActivity.STATE_INVALID:
        case SNCameraViewActivity.STATE_TAKING:
            break;
        default:
            activity.releaseCamera();
        }
        activity.mIsSurfaceValid = false;
    }
}
