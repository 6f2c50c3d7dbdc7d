/*
 * Forwards the camera's autofocus-completion callback to the activity. It logs the current camera
 * state and hands the success flag to whichever focus controller the activity holds at that
 * moment.
 */
package com.lorletia.shotnote;

import android.hardware.Camera;

class AutoFocusCallbackImpl implements Camera.AutoFocusCallback
{
    final SNCameraViewActivity activity;

    AutoFocusCallbackImpl(SNCameraViewActivity activity) { this.activity = activity; }

    public void onAutoFocus(boolean success, Camera camera) {
        Log.v(SNCameraViewActivity.TAG, "OnAutofocus() camera state is " + activity.getStateString(SNCameraViewActivity.mCameraState));
        activity.mFocusController.onAutoFocus(success);
    }
}
