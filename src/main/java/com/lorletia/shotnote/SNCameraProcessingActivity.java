/*
 * Shows the preview bitmap of a photo just taken while a transform runs on its JPEG bytes, then
 * moves on based on the result. The bytes and the bitmap live in static fields, which callers fill
 * through setJPEGData and setPreview before starting the activity. onCreate reads the preview and
 * onStart starts the transform. On success the detail/edit screen opens. On failure a marker error
 * dialog appears: its positive button opens detail/edit anyway, and dismissing it returns to the
 * camera view. mIsActivityFinish marks that this class called finish itself, so only then does
 * onDestroy clear the shared statics.
 */
package com.lorletia.shotnote;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

public class SNCameraProcessingActivity extends SNActivityBase {
    final String TAG = SNCameraProcessingActivity.class.getSimpleName();

    ImageView mImageView;
    View mProcessingIndicator;
    SNPhotoTransformer mTransformer;
    boolean mIsActivityFinish = false;
    boolean mIsTransformed = false;

    /**
     * Static so the data survives a recreated instance; each setter must run before onCreate and
     * onStart read these fields.
     */
    private static byte[] mJPEGdata;
    private static Bitmap mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "OnCreate()");

        setContentView(R.layout.sn_view_camera_processing);

        mImageView = (ImageView)findViewById(R.id.photo_preview);
        mImageView.setImageBitmap(mPreview);
        mProcessingIndicator = findViewById(R.id.photo_preview_processing);
        mTransformer = new SNPhotoTransformer(this);
        // The intent extra is passed straight to setVisibility, so it must hold View.VISIBLE,
        // INVISIBLE or GONE; when absent the light view is INVISIBLE.
        findViewById(R.id.photo_take_light).setVisibility(getIntent().getIntExtra("light_visibility", View.INVISIBLE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "OnStart()");

        // Starts a transform on every onStart until one has completed, using whatever mJPEGdata
        // holds at that moment. new Handler() binds to the main thread's looper.
        if (!mIsTransformed) {
            mTransformer.transform(mJPEGdata, new Handler(), mCallback);
        }
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "OnDestroy()");

        // When the system destroys the activity without this class calling finish, the statics are
        // kept so a recreated instance can show the same preview and transform the same bytes.
        if (mIsActivityFinish) {
            clearPreview();
            clearJPEGData();
        }
        else {
            Log.v(TAG, "-------------------------------------- unexpected Destroy() --------------------------------------");
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Log.v(TAG, "onKeyDown() KEYCODE_BACK");
        }
        return super.onKeyDown(keyCode, event);
    }

    private final SNPhotoTransformer.TransformedCallback mCallback = new SNPhotoTransformer.TransformedCallback() {
        public void onComplete(boolean result) {
            // Finishing that this class did not start, such as the back key passed to super,
            // leaves mIsActivityFinish false, so onDestroy will not clear the statics; they are
            // released here instead.
            if (isFinishing()) {
                Log.v(TAG, "onComplete() finishing");
                mImageView.setImageBitmap(null);
                clearPreview();
                clearJPEGData();
            }
            else {
                if (result) {
                    Intent intent = new Intent(SNCameraProcessingActivity.this, SNDetailAndEditViewActivity.class);
                    intent.putExtra("DETAIL_AND_EDIT_VIEW_START_KIND", SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_CAMERA);
                    startActivity(intent);
                    SNCameraProcessingActivity.this.finish();

                    // finish() does not run onDestroy synchronously, so setting the flag after it
                    // still takes effect before onDestroy checks it.
                    mIsActivityFinish = true;
                }
                else {
                    mProcessingIndicator.setVisibility(View.INVISIBLE);
                    SNCameraViewActivity.showMarkerErrorDialog(SNCameraProcessingActivity.this,
                                                               new OnClickDialogButton(SNCameraProcessingActivity.this),
                                                               new OnDismiss(SNCameraProcessingActivity.this));
                }
            }

            // Runs after every branch; mIsTransformed then stops onStart from starting the
            // transform again.
            mTransformer.destroy();
            mIsTransformed = true;
        }
    };

    /**
     * Static nested listeners that reach the activity only through the reference passed in.
     */
    static class OnClickDialogButton implements DialogInterface.OnClickListener {
        final SNCameraProcessingActivity activity;
        OnClickDialogButton(SNCameraProcessingActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Only the positive button acts; any other button just lets the dialog close, and
                // OnDismiss then handles it.
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(activity, SNDetailAndEditViewActivity.class);
                    intent.putExtra("DETAIL_AND_EDIT_VIEW_START_KIND", SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_CAMERA);
                    activity.startActivity(intent);
                    activity.finish();

                    activity.mIsActivityFinish = true;
                    break;
            }
        }
    }

    static class OnDismiss implements DialogInterface.OnDismissListener {
        final SNCameraProcessingActivity activity;
        OnDismiss(SNCameraProcessingActivity activity) {
            this.activity = activity;
        }

        public void onDismiss(DialogInterface dialog) {
            // After the positive button, finish() has already run, so this check stops the dismiss
            // from also opening the camera view.
            if (!activity.isFinishing()) {
                Intent intent = new Intent(activity, SNCameraViewActivity.class);
                activity.startActivity(intent);
                activity.finish();

                activity.mIsActivityFinish = true;
            }
        }
    }

    public static void setJPEGData(byte[] data) {
        mJPEGdata = data;
    }

    static void clearJPEGData() {
        mJPEGdata = null;
    }

    public static void setPreview(Bitmap preview) {
        mPreview = preview;
    }

    /**
     * The bitmap is recycled before the reference is dropped, and an already recycled bitmap is
     * skipped.
     */
    static void clearPreview() {
        if (mPreview != null && !mPreview.isRecycled()) {
            mPreview.recycle();
            mPreview = null;
        }
    }
}
