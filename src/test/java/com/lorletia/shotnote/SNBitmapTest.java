/*
 * Writes a blank 64 by 48 image as a JPEG in the app's files directory and reads it back to check
 * that its size survives. It also checks that reading a file that was never written gives an image
 * reporting itself invalid.
 */
package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SNBitmapTest {

    @Test
    public void jpegRoundTripKeepsSize() {
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        SNBitmap.createVoid(64, 48).writeJPEG(dir + "/1.jpg", 85);

        SNBitmap read = SNBitmap.readJPEG(dir + "/1.jpg");

        assertEquals(64, read.getWidth());
        assertEquals(48, read.getHeight());
        // 2.jpg is never written here, so readJPEG gives an object rather than null, and isValid
        // is false.
        assertFalse(SNBitmap.readJPEG(dir + "/2.jpg").isValid());
    }
}
