// Stand-in, under Robolectric, for the renderer's native libraries (libsnjnicommon,
// libsnes2renderer): the loaded image becomes the texture, and draw hands it out unchanged.
// Rotation and cropping are done by SNES2Renderer.render itself; the other native calls do nothing.
package com.lorletia.shotnote;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SNES2Renderer.class)
public class ShadowSNES2Renderer {

    private Bitmap mPending;
    private Bitmap mTexture;

    @Implementation
    protected int prepareChangeTexture(SNBitmap bitmap) {
        mPending = bitmap.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        return 1;
    }

    @Implementation
    protected void finishChangeTexture() {
        mTexture = mPending;
    }

    @Implementation
    protected void draw(float hue, float saturation, float contrast, float brightness, float rCurve, float gCurve, float bCurve, SNBitmap bitmap) {
        if (mTexture != null) {
            bitmap.mBitmap = mTexture.copy(Bitmap.Config.ARGB_8888, true);
        }
    }
}
