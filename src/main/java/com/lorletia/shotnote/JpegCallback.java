/*
 * Receives the captured JPEG and marks the camera TAKED. It builds a half-resolution preview
 * bitmap rotated by 90 degrees and hands it, with the raw bytes, to the activity. The activity's
 * return value picks the next step: release the camera, or keep it and turn the light off. Both
 * steps run later through the activity's handler.
 */
package com.lorletia.shotnote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

class JpegCallback implements Camera.PictureCallback
{
    final SNCameraViewActivity activity;

    JpegCallback(SNCameraViewActivity activity) { this.activity = activity; }

    public void onPictureTaken(byte[] data, Camera camera) {
        Log.v(SNCameraViewActivity.TAG, "--------------------------- OnPictureTaken() camera state is " + activity.getStateString(SNCameraViewActivity.mCameraState) + " ---------------------------");
        // TAKED is set first so the release message below is not skipped by the handler's
        // INVALID/TAKING guard.
        activity.stateChange(SNCameraViewActivity.STATE_TAKED);
        // for when fast usually starting activity(ex NewIntent) 
        if (activity.isFinishing()) {
            // When the activity is already finishing, no bitmap is built; only the camera release
            // is requested.
            Log.v(SNCameraViewActivity.TAG, "isFinishing() = true");
            activity.mHandler.sendEmptyMessage(SNCameraViewActivity.MSG_RELEASE_CAMERA);
            return;
        }

        boolean isContinue;
        if (data != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // inSampleSize 2 halves each side: a 2048x1536 JPEG decodes to 1024x768, and the
            // 90-degree rotation then makes it 768x1024.
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            Bitmap previewBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            // The unrotated decode is freed at once; only previewBitmap is passed on.
            bitmap.recycle();
    
            Log.v(SNCameraViewActivity.TAG, "JPEG decoded for preview w=" + previewBitmap.getWidth() + " h=" + previewBitmap.getHeight());
            isContinue = activity.onPictureBitmapCreated(previewBitmap, data);
        } else {
            // With null data, a black bitmap of the preview's size is passed instead, together
            // with the null array.
            Log.v(SNCameraViewActivity.TAG, "JpegCallback returned null.");
            // 画像が取れなかった場合は黒画像で代用する
            isContinue = activity.onPictureBitmapCreated(activity.createVoidBitmap(), data);
        }
        // True, as the base activity returns, means the camera is no longer needed. False keeps it
        // and turns the light off after 50 ms.
        if (isContinue) {
            activity.mHandler.sendEmptyMessage(SNCameraViewActivity.MSG_RELEASE_CAMERA);
        } else {
            activity.mHandler.sendEmptyMessageDelayed(SNCameraViewActivity.MSG_FLASH_OFF_IF_NEEDED, 50);
        }

        Log.v(SNCameraViewActivity.TAG, "OnPictureTaken() end");
    }
}
