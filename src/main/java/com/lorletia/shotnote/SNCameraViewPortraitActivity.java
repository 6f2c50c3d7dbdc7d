/*
 * Portrait variant of the camera screen: it supplies a layout, sizes the preview surface to 4:3
 * from the screen width, and rotates the camera display 90 degrees. When the base class hands over
 * a captured bitmap and its JPEG bytes, it overlays the bitmap with a processing indicator and
 * runs the transform. On success it opens detail/edit. On the first failure it retries once with
 * the bitmap rotated back and re-encoded. A second failure shows the marker error dialog, whose
 * dismissal restarts the camera. mIsProcessing stops onDestroy from recycling the bitmap while a
 * transform is running.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

public class SNCameraViewPortraitActivity extends SNCameraViewActivity {

    static final String TAG = "SNCameraViewPortraitActivity";

    ImageView mImageView;
    Bitmap mPreviewBitmap;
    View mProcessingIndicator;
    SNPhotoTransformer mTransformer;

    /**
     * Created during construction, so posted work runs on the thread that built the activity.
     */
    private Handler mHandler = new Handler();
    boolean mIsProcessing = false;
    boolean mIsRetry = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "OnCreate()");

        mImageView = (ImageView)findViewById(R.id.photo_preview);
        mProcessingIndicator = findViewById(R.id.photo_preview_processing);
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "OnDestroy()");

        if (!mIsProcessing) {
            releasePreview();
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.sn_view_camera_portrait;
    }

    @Override
    protected ViewGroup.LayoutParams getSurfaceLayoutParams(SurfaceView surfaceView) {
        WindowManager display = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final int width = display.getDefaultDisplay().getWidth();


        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // The surface is as wide as the screen and four thirds as tall; for example a width of 720
        // gives a height of 960.
        params.height = (int)(width * 4.0 / 3.0);
        return params;
    };

    @Override
    protected void onSurfaceCreated(Camera camera) {
        // Rotates the preview 90 degrees clockwise to suit the portrait layout.
        camera.setDisplayOrientation(90);
    }

    @Override
    protected boolean onPictureBitmapCreated(Bitmap bitmap, byte[] data) {
        Log.v(TAG, "onPictureBitmapCreated()");

        mPreviewBitmap = bitmap;
        mImageView.setImageBitmap(mPreviewBitmap);
        // Posted through mHandler so these visibility changes happen on the activity's thread,
        // whatever thread delivered the picture.
        mHandler.post(new Runnable() {
            public void run() {
                mImageView.setVisibility(View.VISIBLE);
                mProcessingIndicator.setVisibility(View.VISIBLE);
            }
        });

        mIsProcessing = true;

        // A new transformer is made for each picture, because the callback destroys it once it
        // finishes.
        mTransformer = new SNPhotoTransformer(this);
        mTransformer.transform(data, new Handler(), mCallback);

        return false;
    }

    final SNPhotoTransformer.TransformedCallback mCallback = new SNPhotoTransformer.TransformedCallback() {
        public void onComplete(boolean result) {
            if (isFinishing()) {
                Log.v(TAG, "onComplete() finishing");
                releasePreview();
            }
            else {
                if (result) {
                    Intent intent = new Intent(SNCameraViewPortraitActivity.this, SNDetailAndEditViewActivity.class);
                    intent.putExtra("DETAIL_AND_EDIT_VIEW_START_KIND", SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_CAMERA);
                    startActivity(intent);
                    SNCameraViewPortraitActivity.this.finish();
                }
                else {
                    // The retry uses the displayed bitmap turned 90 degrees counterclockwise and
                    // compressed as JPEG at quality 100, not the original bytes.
                    if (!mIsRetry) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(-90.0f);
                        Bitmap retryBitmap = Bitmap.createBitmap(mPreviewBitmap,
                                                                 0, 0, mPreviewBitmap.getWidth(), mPreviewBitmap.getHeight(),
                                                                 matrix, false);
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        retryBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                        byte[] retryData = output.toByteArray();
                        mTransformer.transform(retryData, new Handler(), mCallback);

                        mIsRetry = true;
                        // The JPEG bytes already hold the image, so the rotated copy can be
                        // recycled right after compression.
                        retryBitmap.recycle();
                    }
                    else {
                        mProcessingIndicator.setVisibility(View.INVISIBLE);
                        SNCameraViewActivity.showMarkerErrorDialog(SNCameraViewPortraitActivity.this,
                                                                   new OnClickDialogButton(SNCameraViewPortraitActivity.this),
                                                                   new OnDismiss(SNCameraViewPortraitActivity.this));

                        // Reset so the next photo gets its own single retry.
                        mIsRetry = false;
                    }
                }
            }
            mTransformer.destroy();
            mIsProcessing = false;
        }
    };

    final void releasePreview() {
        if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
            // The view is cleared before recycling so it never draws a recycled bitmap; the gc
            // call then asks the runtime to reclaim the pixels.
            mImageView.setImageBitmap(null);
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
            Runtime.getRuntime().gc();
        }
    }

    static class OnClickDialogButton implements DialogInterface.OnClickListener {
        final SNCameraViewPortraitActivity activity;
        OnClickDialogButton(SNCameraViewPortraitActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Only the positive button acts; it opens detail/edit despite the failed
                // transform.
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(activity, SNDetailAndEditViewActivity.class);
                    intent.putExtra("DETAIL_AND_EDIT_VIEW_START_KIND", SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_CAMERA);
                    activity.startActivity(intent);
                    activity.finish();
                    break;
            }
        }
    }

    static class OnDismiss implements DialogInterface.OnDismissListener {
        final SNCameraViewPortraitActivity activity;
        OnDismiss(SNCameraViewPortraitActivity activity) {
            this.activity = activity;
        }

        public void onDismiss(DialogInterface dialog) {
            // If the positive button already finished the activity, nothing else happens;
            // otherwise the camera restarts and the preview overlay is hidden.
            if (!activity.isFinishing()) {
                activity.releasePreview();
                activity.cameraRestart();
                activity.mImageView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
