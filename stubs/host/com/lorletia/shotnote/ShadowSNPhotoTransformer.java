// Stand-in, under Robolectric, for the page-rectifying native libraries (libsnjpeg, libsnbitmap,
// libsnjnicommon, libsnphototransformer): transform writes the photo, scaled to the target width,
// into the output and reports success. It finds no page and reads no date or number.
package com.lorletia.shotnote;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lorletia.shotnote.SNPhotoTransformer")
public class ShadowSNPhotoTransformer {

    @Implementation
    protected int transform(SNBitmap in, SNBitmap out, int targetSize, boolean isOCR, byte[] vsh, byte[] fsh) {
        out.mBitmap = in.createScaledBitmap(targetSize, in.getHeight() * targetSize / in.getWidth(), true).mBitmap;
        return 0;
    }
}
