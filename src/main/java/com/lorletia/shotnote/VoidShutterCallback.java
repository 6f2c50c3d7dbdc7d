/*
 * No-op shutter callback passed to takePicture by both focus controllers.
 */
package com.lorletia.shotnote;

import android.hardware.Camera;

class VoidShutterCallback implements Camera.ShutterCallback
{
    final SNCameraViewActivity activity;

    VoidShutterCallback(SNCameraViewActivity activity) { this.activity = activity; }

    public void onShutter() {
    }
}
