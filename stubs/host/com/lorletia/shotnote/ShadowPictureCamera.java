// Host part, under Robolectric: the camera's sensor. takePicture hands the JPEG callback the
// picture that the device side (a test or the start class) put in nextPicture, where the plain
// ShadowCamera hands it an empty array.
package com.lorletia.shotnote;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    public static byte[] nextPicture;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(nextPicture, camera);
        }
    }
}
