/*
 * Camera screen that owns one shared android.hardware.Camera and a static state machine (INVALID →
 * OPEND → HOLDER_SET → PREVIEWING ⇄ FOCUSING → TAKING → TAKED → INVALID) that each callback class
 * checks before acting. onResume opens the camera. The surface callbacks or previewRestart then
 * attach the surface, set parameters and start the preview. The focus controller chosen in
 * setFocusMode handles taps, shutter, autofocus and light. mCamera and mCameraState are static, so
 * they outlive one activity instance; each transition goes through stateChange, and timer work
 * reaches the UI thread through mHandler.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

public class SNCameraViewActivity extends SNActivityBase {
    static final String TAG = SNCameraViewActivity.class.getSimpleName();

    // What-values of the messages that JpegCallback and PreviewRefreshTimer send to mHandler.
    static final int MSG_RELEASE_CAMERA = 1;
    static final int MSG_REFRESH_PREVIEW = 2;
    static final int MSG_FLASH_OFF_IF_NEEDED = 3;

    // SNPPhotoData
    public static final int SNPHOTO_INPUT_IMAGE_WIDTH_MIN = 1200;
    /**
     * Integer aspect test for preview and picture sizes: width*100/height must equal 133. 4:3
     * sizes such as 640x480 or 1600x1200 give 133; 16:9 sizes give 177.
     */
    public static final int SNPHOTO_INPUT_IMAGE_ASPECT = 133;

    // Camera ステータス管理
    public static final int STATE_INVALID     = 0;
    /**
     * States are compared only for equality, never by numeric order.
     */
    public static final int STATE_OPEND       = 1;
    public static final int STATE_HOLDER_SET  = 2;
    public static final int STATE_PREVIEWING  = 3;
    public static final int STATE_FOCUSING    = 4;
    public static final int STATE_TAKING      = 5; // STATE_PREVIEWINGからシャッタを押した
    public static final int STATE_TAKED       = 6;

    // Preview更新タイマ
    private static final int PREVIEW_REFRESH_INTERVAL_MILLI = 5 * 1000;
    
    /**
     * Static, like mCameraState, so a new instance sees a camera the previous one still holds;
     * onResume opens a camera only when the state is INVALID.
     */
    static Camera mCamera = null;
    /**
     * Changed only through stateChange, which keeps SNMainActivity's copy equal.
     */
    static int mCameraState = STATE_INVALID;

    SurfaceView mPreview;
    private SurfaceHolder mHolder;
    ImageButton mShutterButton;
    View mLightButton;
    ImageView mFocusIndicator;
    OverlayView mOverlayView;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether to
     * restart the preview itself.
     */
    boolean mIsSurfaceValid = false;
    boolean mIsLightOn = false;
    /**
     * True from refreshFocus until mRefreshFocus runs; during that window SC-01C refuses light
     * changes.
     */
    boolean mIsRefreshing;
    
    /**
     * Surface size and format from surfaceChanged, read by setCameraParameters for preview size
     * and picture format; previewRestart reuses the last values.
     */
    int mWidth;
    int mHeight;
    int mFormat;

    // フォーカスコントローラ
    IAutoFocusController mFocusController;

    // Callback
    Camera.AutoFocusCallback mAutoFocusCallback;

    // タイマータスク
    private Timer mTimer;
    
    // MHandler
    Handler mHandler = new Handler() {
        // Created on the UI thread with the activity, so messages posted from the refresh Timer
        // thread are handled here. MSG_RELEASE_CAMERA is ignored in INVALID (nothing to release)
        // and in TAKING (capture still running).
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_RELEASE_CAMERA:
                switch(mCameraState) {
                case STATE_INVALID:
                case STATE_TAKING:
                    break;
                default:
                    releaseCamera();
                }     
                break;
            case MSG_REFRESH_PREVIEW:
                refreshFocus(false);
                break;
            case MSG_FLASH_OFF_IF_NEEDED:
                flashOff();
                break;
            }    
        }
    };

    /*------------------------------------
     * Activity
     -------------------------------------*/
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "OnCreate() camera state is " + getStateString(mCameraState));

        // 保存先ストレージのステータスをチェック
        switch(SNDataManager.checkStorageForPhoto(this)) {
        // Each storage problem finishes this screen before any view or camera setup and asks
        // SNMainListActivity to show alert code 0, 1 or 2.
        case INTERNAL_FULL:
            finishAndRequestShowAlert(0);
            return;
        case EXTERNAL_FULL:
            finishAndRequestShowAlert(1);
            return;
        case EXTERNAL_NOT_AVAILABLE:
            finishAndRequestShowAlert(2);
            return;
        }

        setContentView(getLayoutResourceId());

        // Preview
        mPreview = (SurfaceView)findViewById(R.id.preview);
        mPreview.setLayoutParams(getSurfaceLayoutParams(mPreview));

        mHolder = mPreview.getHolder();
        mHolder.addCallback(new HolderCallback(this));
        // Push-buffer surfaces are what camera previews needed before Android 3.0.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // shutterButton
        mShutterButton = (ImageButton)findViewById(R.id.button_shutter);
        mShutterButton.setOnClickListener(new OnClickShutter(this));

        mLightButton = findViewById(R.id.button_light);
        mLightButton.setOnClickListener(new OnClickLight(this));
        mOverlayView = (OverlayView)findViewById(R.id.preview_overlay);
        mFocusIndicator = (ImageView)findViewById(R.id.focus_indicator);

        // Because the state is static, a non-INVALID value here means an earlier instance has not
        // released the camera; onResume will then not reopen it.
        if (mCameraState != STATE_INVALID) {
            Log.v(TAG, "---------------------- Lunched activity again before release camera -------------------------");
        }

        // One callback object shared by both focus controllers, firstAutoFocus and mRefreshFocus.
        mAutoFocusCallback = new AutoFocusCallbackImpl(this);
    }

    /**
     * Sets the width to 4/3 of the screen height so the surface has the 4:3 shape of the preview
     * sizes chosen in setPreviewSize. For example, a 480-pixel-high screen gives a 640-pixel-wide
     * preview. Only the width changes.
     */
    protected ViewGroup.LayoutParams getSurfaceLayoutParams(SurfaceView preview) {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int screenHeight = wm.getDefaultDisplay().getHeight();
        ViewGroup.LayoutParams lp = preview.getLayoutParams();
        lp.width = (int)(screenHeight * 4.0 / 3.0);
        return lp;
    }

    protected int getLayoutResourceId() {
        return R.layout.camera_layout;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while TAKING; in every other state it is handled normally.
        if (KeyEvent.KEYCODE_BACK == keyCode && STATE_TAKING == mCameraState) {
            // 写真取得中はバックキーを無視する
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "OnResume() camera state is " + getStateString(mCameraState));
        // Only INVALID opens the camera; any other state means a camera is still held, and nothing
        // is done.
        switch (mCameraState) {
        case STATE_INVALID:
            break;
        default:
            return;
        }
        openCamera();
        // An existing surface gets no new surfaceCreated call, so the attach, parameter and
        // preview chain runs here. Otherwise surfaceCreated and surfaceChanged run it later.
        if (STATE_OPEND == mCameraState && mIsSurfaceValid) {
            previewRestart();
        }
    }

    /**
     * Tries Camera.open twice, sleeping 100 ms on the calling thread between attempts. If both
     * fail, the state stays INVALID and an alert offers to finish the activity.
     */
    private void openCamera() {
        try {
            mCamera = Camera.open();
            stateChange(STATE_OPEND);
        } catch (Exception e1) {
            // 少し待ってから再度開く
            e1.printStackTrace();
            try {
                Thread.sleep(100);
                mCamera = Camera.open();
                stateChange(STATE_OPEND);
            } catch (Exception e2) {
                // 復帰ができない場合はカメラ無しのフローに入っていく
                e2.printStackTrace();
                showCannotConnectToCameraAlert();
            }
        }
    }

    // バッググランド復帰時もしくは次の撮影時のリスタート処理
    private void previewRestart() {
        // Same chain as surfaceCreated followed by surfaceChanged. setPreviewDisplay must reach
        // HOLDER_SET, or the startPreview inside onPreviewStart does nothing.
        setPreviewDisplay(mHolder);
        // 復帰通知
        onSurfaceCreated(mCamera);
        setCameraParameters();
        mFocusController.onPreviewStart();
    }

    // 確認時のカメラリスタート
    protected void cameraRestart() {
        // INVALID reopens the camera and restarts only if the open succeeded. TAKED keeps the open
        // camera and attaches the surface again. Other states do nothing.
        switch (mCameraState) {
        case STATE_INVALID:
            openCamera();
            if (STATE_OPEND == mCameraState) {
                previewRestart();
            }
            break;
        case STATE_TAKED:
            previewRestart();
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "OnPause() camera state is " + getStateString(mCameraState));
        // Release is skipped in INVALID and TAKING. In TAKED, only SNCameraViewPortraitActivity
        // releases here; other instances keep the camera.
        switch (mCameraState) {
        case STATE_INVALID:
            // カメラ取得できなかった場合
            return;
        case STATE_TAKING:
            // 写真取得中は何もしない 写真取得後onPictureTakenでcloseする
            return;
        case STATE_TAKED:
            // 撮影後は縦Activityのみここで解放する
            if (!(this instanceof SNCameraViewPortraitActivity)) {
                return;
            }
            break;
        default:
            break;
        }
        releaseCamera();
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "OnDestroy() camera state is " + getStateString(mCameraState));
    }

    // release
    final void releaseCamera() {
        // mCamera is used without a null check, so callers test the state first. The refresh timer
        // is stopped and a running autofocus cancelled before stopPreview and release; the state
        // then becomes INVALID.
        Log.v(TAG, "cameraRelease()");
        cancelRefreshTimer();
        if (STATE_FOCUSING == mCameraState) {
            mCamera.cancelAutoFocus();
        }
        mCamera.stopPreview();
        mCamera.release();
        stateChange(STATE_INVALID);
        Log.v(TAG, "camera released.");
    }

    final void stateChange(int state) {
        Log.v(TAG, "state change :" + getStateString(mCameraState) + " -> " + getStateString(state)); 
        // Every transition must come through here so the static state and SNMainActivity's copy
        // stay equal.
        mCameraState = state;
        SNMainActivity.setCameraState(mCameraState);
    }

    /**
     * Default capture handling: passes the bitmap and JPEG bytes to SNCameraProcessingActivity's
     * static setters, opens that activity with the light button's visibility as an extra, and
     * finishes this one. Returning true makes JpegCallback request the camera release; an override
     * returning false keeps the camera and only turns the light off.
     */
    protected boolean onPictureBitmapCreated(Bitmap bitmap, byte[] bytes) {
        SNCameraProcessingActivity.setPreview(bitmap);
        SNCameraProcessingActivity.setJPEGData(bytes);
        Intent processingIntent = new Intent(SNCameraViewActivity.this, SNCameraProcessingActivity.class);
        processingIntent.putExtra("light_visibility", mLightButton.getVisibility());
        startActivity(processingIntent);
        finish();
        return true;
    }

    final Bitmap createVoidBitmap() {
        // RGB_565 at the preview surface's current size, filled black.
        Bitmap bitmap = Bitmap.createBitmap(mPreview.getWidth(), mPreview.getHeight(), Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }


    /*------------------------------------
    * Surface  
    -------------------------------------*/
    // STATE_OPEND -> STATE_HOLDER_SET
    final void setPreviewDisplay(SurfaceHolder holder) {
        // Also called from TAKED by previewRestart. On failure the state is left unchanged and an
        // alert is shown, so startPreview then does nothing.
        try {
            mCamera.setPreviewDisplay(holder);
            stateChange(STATE_HOLDER_SET);
        } catch (Exception e) {
            e.printStackTrace();
            showCannotConnectToCameraAlert();
        }
    }

    final void setCameraParameters() {
        // Each step reads fresh parameters and writes them back. setFocusMode assigns
        // mFocusController, so this must finish before any controller call.
        setPictureFormat(mFormat);
        setPreviewSize(mWidth, mHeight);
        setPictureSize();
        setExposureCompensation();
        setJpegQuality();
        setFocusMode();
        setLightAvailable();
    }

    // STATE_HOLDER_SET -> STATE_PREVIEWING
    final void startPreview() {
        // The guard makes calls outside HOLDER_SET no-ops, for example after setPreviewDisplay
        // failed.
        if (STATE_HOLDER_SET != mCameraState) {
            return;
        }

        try {
            mCamera.startPreview();
            stateChange(STATE_PREVIEWING);
        } catch (Exception e) {
            e.printStackTrace();
            showCannotConnectToCameraAlert();
        }
    }

    /**
     * Applies the surface's format only if it is in the supported list; otherwise the camera's
     * default stays. A failing setParameters is only printed.
     */
    private void setPictureFormat(int format) {
        Camera.Parameters params = mCamera.getParameters();
        List<Integer> list =  params.getSupportedPictureFormats();
        if (list == null) {
            return;
        }
        for(int avilable : list) {
            if (avilable == format) {
                params.setPictureFormat(format);
                try {
                    mCamera.setParameters(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Picks the largest supported 4:3 preview size whose height fits the surface height; a size
     * replaces the pick only if both sides are at least as large. With surface height 600 and
     * sizes 640x480, 800x600, 1280x720, the result is 800x600 (1280x720 fails both the height and
     * the aspect tests). If nothing qualifies, 0x0 is requested.
     */
    private void setPreviewSize(int width, int height) {
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> sizeList = params.getSupportedPreviewSizes();
        if (null == sizeList) return;
        
        int curWidth = 0;
        int curHeight = 0;
        for (Camera.Size size : sizeList) {
            Log.v(TAG,"PreviewSize supported " + size.width + "," + size.height + " aspect=" + (float)size.width / (float)size.height);
            if (curWidth <= size.width && curHeight <= size.height && size.height <= height
                    && SNCameraViewActivity.SNPHOTO_INPUT_IMAGE_ASPECT == (size.width * 100 / size.height)) {
                curWidth = size.width;
                curHeight = size.height;
            }
        }
        Log.v(TAG,"PreviewSize=" + curWidth + "," + curHeight);
        params.setPreviewSize(curWidth, curHeight);
        mCamera.setParameters(params);
    }

    /*
     * ★対応していない場合Size(0,0)が返る.
     */
    private void setPictureSize() {
        // Collects supported 4:3 sizes, sorts them by area ascending, and takes the first whose
        // height is at least SNPHOTO_INPUT_IMAGE_WIDTH_MIN (1200). If none reaches 1200, the loop
        // ends on the largest; with no 4:3 size at all, 0x0 is requested. Example: 640x480,
        // 2048x1536 and 1600x1200 sort to 640x480, 1600x1200, 2048x1536 and yield 1600x1200.
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> sizeList = params.getSupportedPictureSizes();
        if (sizeList == null) {
            return;
        }

        ArrayList<Pair<Integer, Camera.Size>> listHasArea = new ArrayList<Pair<Integer, Camera.Size>>();
        for (Camera.Size size : sizeList) {
            Log.v(TAG,"PictureSize supported " + size.width + "," + size.height + " aspect=" + (float)size.width / (float)size.height);
            if (SNCameraViewActivity.SNPHOTO_INPUT_IMAGE_ASPECT == (size.width * 100 / size.height)) {
                listHasArea.add(new Pair(size.width * size.height, size));
            }
        }

        Collections.sort(listHasArea, new Comparator<Pair<Integer, Camera.Size>>() {
            @Override
            public int compare(Pair<Integer, Camera.Size> left, Pair<Integer, Camera.Size> right) {
                return left.first.compareTo(right.first);
            }
        });
        int pictureWidth = 0;
        int pictureHeight = 0;
        for (Pair<Integer, Camera.Size> sizePair : listHasArea) {
            pictureWidth = sizePair.second.width;
            pictureHeight = sizePair.second.height;
            if (SNCameraViewActivity.SNPHOTO_INPUT_IMAGE_WIDTH_MIN <= pictureHeight) {
                // 高さ1200以上で最小のサイズを選ぶ
                break;
            }
        }
        Log.v(TAG,"PictureSize=" + pictureWidth + "," + pictureHeight);
        params.setPictureSize(pictureWidth, pictureHeight);
        mCamera.setParameters(params);
    }

    /*
     * # 露光調整
     */
    private void setExposureCompensation() {
        // 露光値変更が必要な端末をセット
        DeviceSetting[] settings = {
                new DeviceSetting(this, "N-06C", -1),
                };
        // The first model match is applied and ends the search; other models keep the camera's
        // default exposure.
        for (DeviceSetting setting : settings) {
            if (Build.MODEL.equals(setting.deviceId)) {
                Camera.Parameters params = mCamera.getParameters() ;
                params.setExposureCompensation(setting.exposure);
                mCamera.setParameters(params);
                return;
            }
        }
    }

    private void setJpegQuality() {
        Camera.Parameters param = mCamera.getParameters();
        // 100 is the top of the JPEG quality range.
        param.setJpegQuality(100); 
        mCamera.setParameters(param);
    }

    /**
     * Chooses the focus controller. ContinuousAFController is used only if continuous-picture mode
     * is listed and setting it succeeds; if the mode is missing or setParameters throws,
     * AutoFocusController is used.
     */
    private void setFocusMode() {
        boolean isSetAndSupported = false;
        Camera.Parameters param = mCamera.getParameters();

        for (String tmpFocusMode : param.getSupportedFocusModes()) {
            if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(tmpFocusMode) == true) {
                try {
                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    mCamera.setParameters(param);
                    isSetAndSupported = true;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        if (isSetAndSupported) {
            Log.i(TAG, "CAF is supported");
            mFocusController = new ContinuousAFController(this);
        } else {
            Log.i(TAG, "CAF is not supported");
            mFocusController = new AutoFocusController(this);
        }
    }

    private void setLightAvailable() {
        Camera.Parameters param = mCamera.getParameters();
        // Only ever makes the light button visible: when torch is supported, for hardware-flash
        // models, or for models from isToachModeUnsupportedDevice. It never hides the button, so
        // otherwise the layout's visibility stays.
        List<String> supportedFlashModes = param.getSupportedFlashModes();
        if (supportedFlashModes != null) {
            for (String tmpFlashMode : supportedFlashModes) {
                if ("torch".equals(tmpFlashMode)) {
                    mLightButton.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        // ハードウェアライトを持っている機種のチェック
        if(isHardwareFlashDevice()){
            mLightButton.setVisibility(View.VISIBLE);
        }

        // 特定機種はTorchModeサポートしているが実装が違う
        if(isToachModeUnsupportedDevice()) {
            mLightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hardware-flash models bypass camera parameters and report success even if the reflective
     * call fails. Other models let the focus controller decide, and its result decides whether
     * OnClickLight flips mIsLightOn.
     */
    final boolean setFlashMode(boolean isLightOn) {
        // HardwareFlash
        if(isHardwareFlashDevice()) {
            hardwareFlash(isLightOn);
            return true;
        }
        return mFocusController.onSetFlashMode(isLightOn);
    }

    /**
     * Runs from MSG_FLASH_OFF_IF_NEEDED after a capture whose handler returned false. The flash
     * mode changes between startPreview and stopPreview, leaving the preview stopped without any
     * state change.
     */
    final void flashOff() {
        if (!mIsLightOn) {
            return;
        }
        mCamera.startPreview();
        Camera.Parameters params =  mCamera.getParameters() ;
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(params);
        mCamera.stopPreview();
        mIsLightOn = false;
    }

    /**
     * Exactly two models, SO-01B and INFOBAR A01, drive their light through the hardware service
     * instead of camera flash modes.
     */
    private boolean isHardwareFlashDevice() {
        if (Build.MODEL.equals("SO-01B") || Build.MODEL.equals("INFOBAR A01")) {
            return true;
        }
        return false;
    }
    
    private void hardwareFlash(Boolean isLightOn) {
        if (Build.MODEL.equals("SO-01B")) {
            setFlashlightEnabled(isLightOn);
        }
        if (Build.MODEL.equals("INFOBAR A01")) {
            setFlashlightEx(isLightOn);
        }
    }

    /**
     * Reaches the hardware service through reflection (ServiceManager.getService, then
     * IHardwareService.Stub.asInterface) and calls setFlashlightEnabled; any failure is printed
     * and ignored.
     */
    private void setFlashlightEnabled(Boolean isLightOn){
        try {
            // ハードウェアサービスをリフレクションで呼び出す
            Class<?> sm = Class.forName ("android.os.ServiceManager");
            Method method = sm.getMethod ("getService", String.class);
            Object hardwareService = method.invoke (null, "hardware");

            Class<?> sh = Class.forName ("android.os.IHardwareService$Stub");
            Method method2 = sh.getMethod ("asInterface", IBinder.class);
            Object val = method2.invoke (null, hardwareService);

            Method method3 = val.getClass ().getMethod ("setFlashlightEnabled",Boolean.TYPE);
            method3.invoke (val, isLightOn);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same reflective path as setFlashlightEnabled, but calls setFlashLightEx with 1 for on and 0
     * for off, passing the service binder as the last argument.
     */
    private void  setFlashlightEx(Boolean isLightOn) {
        try {
            // ハードウェアサービスをリフレクションで呼び出す
            Class<?> sm = Class.forName ("android.os.ServiceManager") ;
            Method method = sm.getMethod ("getService",  String.class) ;
            Object hardwareService = method.invoke (null,  "hardware") ;

            Class<?> sh = Class.forName ("android.os.IHardwareService$Stub") ;
            Method method2 = sh.getMethod ("asInterface",  IBinder.class) ;
            Object val = method2.invoke (null , hardwareService) ;

            Method method3 = val.getClass ().getMethod ("setFlashLightEx",
                    Integer.TYPE,
                    Integer.TYPE,
                    Integer.TYPE,
                    IBinder.class);
            method3.invoke (val, isLightOn?1:0, 0, 0, hardwareService) ;
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called from AutoFocusController.onPreviewStart. Acts only in PREVIEWING: clears the
     * indicator, starts autofocus, enables the shutter, then moves to FOCUSING.
     */
    final void firstAutoFocus() {
        if (STATE_PREVIEWING != mCameraState) {
            return;
        }

        mFocusIndicator.setBackgroundDrawable(null);

        mCamera.autoFocus(mAutoFocusCallback);

        mShutterButton.setClickable(true);
        stateChange(STATE_FOCUSING);
    }

    /**
     * refreshInstant=true (light changes) forces PREVIEWING even while autofocus runs; false
     * (timer) skips the refresh unless already PREVIEWING. Autofocus is cancelled and
     * mRefreshFocus rescheduled, replacing any pending run, after 500 ms, or 0 ms on SC-01C with
     * the light on. When called from onSetFlashMode, mIsLightOn still holds its value from before
     * the toggle.
     */
    final void refreshFocus(boolean refreshInstant) {
        if (refreshInstant) {
            stateChange(STATE_PREVIEWING); // AFを気にせずにリフレッシュ処理に移行
        }
        if (STATE_PREVIEWING != mCameraState) {
            return;
        }
        Log.v(TAG, "refreshFocus()");

        long delayMs = 500l;
        if (Build.MODEL.equals("SC-01C") && mIsLightOn) { // SC-01Cでライト点灯中は即時に再フォーカスする
            delayMs = 0l;
        }
        mCamera.cancelAutoFocus();
        mIsRefreshing = true;
        mHandler.removeCallbacks(mRefreshFocus );
        mHandler.postDelayed(mRefreshFocus, delayMs);
    }

    /**
     * Clears mIsRefreshing, then restarts autofocus only if the state is still PREVIEWING. The
     * autofocus callback later returns the state to PREVIEWING.
     */
    private final Runnable mRefreshFocus = new Runnable() {
        public void run() {
            mIsRefreshing = false;
            if (STATE_PREVIEWING != mCameraState) {
                return;
            }
            mCamera.autoFocus(mAutoFocusCallback);
            stateChange(STATE_FOCUSING);
        }
    };

    /**
     * Replaces any running timer; refreshes fire every 5 s, the first one 5 s after the start.
     */
    final void startRefreshTimer() {
        cancelRefreshTimer();
        mTimer = new Timer();
        mTimer.schedule(new PreviewRefreshTimer(this), PREVIEW_REFRESH_INTERVAL_MILLI, PREVIEW_REFRESH_INTERVAL_MILLI);
    }

    /**
     * A cancelled Timer cannot be reused, so startRefreshTimer always creates a new one.
     */
    final void cancelRefreshTimer() {
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Cancelable error dialog whose OK button finishes the activity through OnClickOk.
     */
    private void showCannotConnectToCameraAlert() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(R.string.error);
        final String cannotConnectToCamera = getResources().getString(R.string.alert_cannot_connect_to_camera);
        dialogBuilder.setMessage(cannotConnectToCamera);

        final String ok = getResources().getString(R.string.ok);
        dialogBuilder.setPositiveButton(ok , new OnClickOk(this));
        showDialog(dialogBuilder.create());
    }

    /**
     * 001HT and N-04C always get this landscape activity. Other models get
     * SNCameraViewPortraitActivity if reflection finds Camera.setDisplayOrientation(int), and this
     * activity if the method is missing or the lookup throws SecurityException.
     */
    public static void launch(Context context) {
        if(Build.MODEL.equals("001HT")) {
            // check unsupport device.
            context.startActivity(new Intent(context, SNCameraViewActivity.class));
            return;
        }
        if(Build.MODEL.equals("N-04C")) {
            context.startActivity(new Intent(context, SNCameraViewActivity.class));
            return;
        }

        try {
            Camera.class.getMethod("setDisplayOrientation", int.class);
            Log.v(TAG, "setDisplayOrientation() is supported.");
            context.startActivity(new Intent(context, SNCameraViewPortraitActivity.class));
            return;
        } catch (SecurityException e) {
            Log.v(TAG, "isPortraitSupported() " + "SecurityException occured.");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.v(TAG, "setDisplayOrientation() is not supported.");
        }
        context.startActivity(new Intent(context, SNCameraViewActivity.class));
    }

    /**
     * The context must be an SNActivityBase, because it is cast. Below Android 8.0, the dialog's
     * own OK and cancel buttons call listener and the layout's buttons are hidden. From 8.0, the
     * layout's buttons are shown, the dialog cannot be cancelled, and each button calls listener
     * with BUTTON_POSITIVE or BUTTON_NEGATIVE before dismissing.
     */
    public static void showMarkerErrorDialog(final Context context, final DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener onDismissListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_marker_error);

        // レイアウト
        LayoutInflater inflater = LayoutInflater.from(context);
        SNActivityBase activity = ((SNActivityBase)context);
        View dialog = inflater.inflate(R.layout.dialog, (ViewGroup)activity.findViewById(android.R.id.content), false);

        // メッセージ
        TextView textMsg = (TextView)dialog.findViewById(R.id.txtMsg);
        textMsg.setText(context.getResources().getString(R.string.message_marker_error));
        builder.setView(dialog);

        // ボタンテキスト
        final Button btnExec = (Button) dialog.findViewById(R.id.btnExec);
        btnExec.setText(R.string.ok);
        final LinearLayout llButtons = (LinearLayout) dialog.findViewById(R.id.llButtons);
        final Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
        btnClose.setText(R.string.cancel);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Android 7.1以下
            builder.setCancelable(true);
            btnExec.setVisibility(View.GONE);
            btnClose.setVisibility(View.GONE);
            llButtons.setVisibility(View.GONE);
            builder.setPositiveButton(R.string.ok, listener);
            builder.setNegativeButton(R.string.cancel, listener);
        } else {
            // Android 8以上
            builder.setCancelable(false);
            btnExec.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.VISIBLE);
            llButtons.setVisibility(View.VISIBLE);
        }
        final AlertDialog dialog2 = builder.create();
        dialog2.setOnDismissListener(onDismissListener);
        activity.showDialog(dialog2);

        // Below 8.0 the layout's buttons are hidden, so their listeners and the hiding of the
        // dialog's own buttons are skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // ボタン操作
        btnExec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(dialog2, DialogInterface.BUTTON_POSITIVE);
                dialog2.dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(dialog2, DialogInterface.BUTTON_NEGATIVE);
                dialog2.dismiss();
            }
        });

        // 表示更新
        dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }

    /**
     * alertCode travels as the LIST_VIEW_ALERT_REQ extra; REORDER_TO_FRONT brings an existing list
     * activity forward instead of stacking a new one.
     */
    private void finishAndRequestShowAlert(int alertCode) {
        Intent intent = new Intent(SNCameraViewActivity.this, SNMainListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("LIST_VIEW_ALERT_REQ", alertCode);
        startActivity(intent);
        finish();
    }

    /**
     * Models whose light uses FLASH_MODE_ON instead of torch in AutoFocusController, and whose
     * light button is always shown.
     */
    final boolean isToachModeUnsupportedDevice(){
        String[] devices = {"SC-01C", "N-04C", "N-06C"};
        for (String device : devices) {
            if (Build.MODEL.equals(device)) {
                return true;
            }
        }
        return false;
    }

    /*-------------------------------------------------------------------------
    * Callback 
    --------------------------------------------------------------------------*/
    /*---- OverrideTarget ----*/
    protected void onSurfaceCreated(Camera camera) {
    }


    /*-------------------------------------------------------------------------
    * Debug 
    --------------------------------------------------------------------------*/
    final String getStateString(int status) {
        // Names for logging; any value outside 0..6 maps to UNKNOWN.
        switch(status) {
        case STATE_INVALID:
            return "STATE_INVALID";
        case STATE_OPEND:
            return "STATE_OPEND";
        case STATE_HOLDER_SET:
            return "STATE_HOLDER_SET";
        case STATE_PREVIEWING:
            return "STATE_PREVIEWING";
        case STATE_FOCUSING:
            return "STATE_FOCUSING";
        case STATE_TAKING:
            return "STATE_TAKING";
        case STATE_TAKED:
            return "STATE_TAKED";
        }
        return "UNKNOWN";
    }
}
