/*
 * Tests the GL renderer on a 40 by 30 JPEG. The first test turns the image 90 degrees, crops it
 * and awaits the asynchronous callback through a latch. The second test queues a synchronous
 * render while an earlier render's callback is still blocking. It checks that the synchronous call
 * returns its own full-size image rather than the earlier one.
 */
package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(GLTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SNES2RendererTest {

    @Test
    public void rendersNoteImageTurnedAndCropped() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        String dir = context.getFilesDir().getPath();
        SNBitmap.createVoid(40, 30).writeJPEG(dir + "/1.jpg", 85);

        SNES2Renderer renderer = new SNES2Renderer(context, dir, "1.jpg");
        renderer.setRotation(90);
        // 36 rows fit only in the turned image, which is 30 x 40.
        renderer.setTrimmingXOffset(2);
        renderer.setTrimmingYOffset(3);
        renderer.setTrimmingWidth(25);
        // In the turned image, offset 3 plus 36 rows reaches row 39 of 40, and offset 2 plus 25
        // columns reaches column 27 of 30.
        renderer.setTrimmingHeight(36);
        // The one-element array lets the callback hand its bitmap back. The latch's countDown
        // happens before await returns, so this thread sees that write.
        final SNBitmap[] rendered = new SNBitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        renderer.requestRender(new SNES2Renderer.Callback() {
            @Override
            public void onReadRenderingImage(SNBitmap bitmap) {
                rendered[0] = bitmap;
                done.countDown();
            }
        });
        // await gives false after ten seconds without a callback, so the test fails rather than
        // hangs.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        renderer.destroy();

        assertEquals(25, rendered[0].getWidth());
        assertEquals(36, rendered[0].getHeight());
    }

    // the detail screen's synchronous render, queued while an earlier render is still running
    @Test
    public void syncRenderReturnsItsOwnImageBehindAnEarlierRender() {
        Context context = RuntimeEnvironment.getApplication();
        String dir = context.getFilesDir().getPath();
        SNBitmap.createVoid(40, 30).writeJPEG(dir + "/1.jpg", 85);

        final SNES2Renderer renderer = new SNES2Renderer(context, dir, "1.jpg");
        renderer.requestRender(new SNES2Renderer.Callback() {
            @Override
            public void onReadRenderingImage(SNBitmap bitmap) {
                // ends once the synchronous render is queued behind this one
                while (true) {
                    // The callback spins and takes the queue's lock only for each check. That
                    // keeps the earlier render busy until requestRenderSync has queued its request
                    // behind it.
                    synchronized (renderer.mRequestQueue) {
                        if (!renderer.mRequestQueue.isEmpty()) return;
                    }
                }
            }
        });
        SNBitmap rendered = renderer.requestRenderSync();
        renderer.destroy();

        assertNotNull(rendered);
        // 40 is the unturned width, since this render sets no rotation or crop.
        assertEquals(40, rendered.getWidth());
    }
}
