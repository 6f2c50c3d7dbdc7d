/*
 * Edits a JPEG image through native OpenGL ES code by adjusting colour, rotating in 90-degree
 * steps and cropping, then delivers the result as an SNBitmap. Construction reads colour and
 * trimming values from the default SharedPreferences, which initColor fills per device model. It
 * then hands a shader-init request and a texture-change request to request(). Later work goes
 * through request() as well: setImageSource swaps the source image, and requestRender or
 * requestRenderSync queue a render that calls render() with the field values current at that
 * moment. The setters only store values, so they take effect on the next render that runs.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * OpenGL ESを使用して、画像の色加工や回転・切り取りを行うクラスです。
 */
public class SNES2Renderer extends SNGLManager {
  static final String TAG = SNES2Renderer.class.getSimpleName();
  public static final int DEFAULT_ROTATION = 0;

  public static final int DEFAULT_TRIMMING_X_OFFSET = 0;
  public static final int DEFAULT_TRIMMING_Y_OFFSET = 0;
  /**
   * A width or height of -1 means no cropping, because render only crops when both are above zero.
   */
  public static final int DEFAULT_TRIMMING_WIDTH = -1;
  public static final int DEFAULT_TRIMMING_HEIGHT = -1;

  public static final float DEFAULT_BRIGHTNESS = 0.5f;
  public static final float DEFAULT_CONTRAST = 0.1f;
  public static final float DEFAULT_R_CURVE = 0.0f;
  public static final float DEFAULT_G_CURVE = 0.0f;
  public static final float DEFAULT_B_CURVE = 0.0f;
  /**
   * Scale from a setBrightness argument to a change in mBrightness; at 0.15, an argument of 2 adds
   * 0.3.
   */
  public static final float BRIGHTNESS_FACTOR = 0.15f;
  /**
   * Base saturation that setBinalize starts from before its brightness correction.
   */
  public static final float BINARY_SATURATION = 0.3f;

  static {
    // Loads the libraries that back the native methods declared at the end of the class, once when
    // the class is initialised and with snjnicommon first.
    System.loadLibrary("snjnicommon");
    System.loadLibrary("snes2renderer");
  }

  /**
   * 出力した画像を受け取るコールバックです。
   */
  public interface Callback {
    void onReadRenderingImage(SNBitmap bitmap);
  }

  /**
   * 画像変更処理の状態です。
   */
  public enum ChangeTextureState {
    /**
     * SNES2RendererChangeTextureRequest.run sets these in the order START, READED_JPEG, CHANGING,
     * then CHANGED on success or INVALID when the JPEG cannot be read.
     */
    START,
    READED_JPEG,
    CHANGING,
    CHANGED,
    INVALID
  }

  /**
   * Created in the constructor without a Looper argument, so it posts to the thread that built the
   * renderer; the change-texture request uses it to clear mRunningTextureRequest on that thread.
   */
  Handler mHandler;

  /**
   * Set to dir + "/" + file each time a change-texture request is constructed; render reads this
   * file directly in trim-and-rotate-only mode.
   */
  String mImageFilepath;
  /**
   * Latest request queued by setImageSource, used to skip repeats of the same path and to cancel a
   * superseded load; it is cleared through mHandler when that request finishes. The constructor's
   * first request is not stored here.
   */
  SNES2RendererChangeTextureRequest mRunningTextureRequest;
  /**
   * Written step by step by the change-texture request and read back through
   * getChangeTextureState.
   */
  ChangeTextureState mChangingState;

  private float mHue;
  private float mSaturation;
  private float mBrightness;
  /**
   * Fixed base for setBrightness, so repeated calls replace the offset instead of adding up.
   */
  private float mDefaultBrightness;
  /**
   * Degrees; render turns the image (int)mRotation / 90 quarter turns.
   */
  private float mRotation;
  private float mTrimmingXOffset;
  private float mTrimmingYOffset;
  private float mTrimmingWidth;
  private float mTrimmingHeight;
  private float mContrast;
  private float mRCurve;
  private float mGCurve;
  private float mBCurve;
  private float mBrightnessFactor;

  private Context mContext;

  private SharedPreferences mPreference;

  /**
   * 画像の切り取りのみを行うかどうかを指定します。
   * <p>
   * * true：切り取りと回転のみを行います
   * * false：色加工も行います
   */
  private boolean mTrimAndRotateOnly = false;
  /**
   * Lock created by requestRenderSync; once it is non-null, every render notifies on it when it
   * finishes.
   */
  private Object sync = null;

  /**
   * コンストラクタ
   * <p>
   * 画像を処理するSNES2Rendererのコンストラクタです
   *
   * @param context       呼び出し元のContext
   * @param srcDirPath    処理する画像のディレクトリ
   * @param srcFileName   処理する画像のファイル名
   */
  public SNES2Renderer(Context context, String srcDirPath, String srcFileName) {
    super(context);

    mContext = context;
    mHue = 0.0f;
    mSaturation = 0.0f;

    mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);

    // Read twice on purpose: mBrightness changes with setBrightness, while mDefaultBrightness
    // keeps the stored value as its base.
    mBrightness = mPreference.getFloat("brightness", SNES2Renderer.DEFAULT_BRIGHTNESS);
    mDefaultBrightness = mPreference.getFloat("brightness", SNES2Renderer.DEFAULT_BRIGHTNESS);
    mRotation = mPreference.getFloat("rotation", SNES2Renderer.DEFAULT_ROTATION);
    mTrimmingXOffset = mPreference.getFloat("trimming_x_offset", SNES2Renderer.DEFAULT_TRIMMING_X_OFFSET);
    mTrimmingYOffset = mPreference.getFloat("trimming_y_offset", SNES2Renderer.DEFAULT_TRIMMING_Y_OFFSET);
    mTrimmingWidth = mPreference.getFloat("trimming_width", SNES2Renderer.DEFAULT_TRIMMING_WIDTH);
    mTrimmingHeight = mPreference.getFloat("trimming_height", SNES2Renderer.DEFAULT_TRIMMING_HEIGHT);

    mContrast = mPreference.getFloat("contrast", SNES2Renderer.DEFAULT_CONTRAST);
    mRCurve = mPreference.getFloat("r_curve", SNES2Renderer.DEFAULT_R_CURVE);
    mGCurve = mPreference.getFloat("g_curve", SNES2Renderer.DEFAULT_G_CURVE);
    mBCurve = mPreference.getFloat("b_curve", SNES2Renderer.DEFAULT_B_CURVE);
    mBrightnessFactor = mPreference.getFloat("brightness_factor", SNES2Renderer.BRIGHTNESS_FACTOR);

    mHandler = new Handler();

    // The shader-init request is handed to request() before the first texture change; neither runs
    // inside this constructor.
    request(new SNES2RendererInitRequest(this));
    request(new SNES2RendererChangeTextureRequest(this, srcDirPath, srcFileName));
  }

  /**
   * インスタンスを破棄します。
   */
  @Override
  public synchronized void destroy() {
    super.destroy();
  }

  @Override
  protected void willDestroy() {
    // Frees the native resources through release() just before the manager is destroyed.
    release();
  }

  /**
   * 処理する画像を変更します。
   *
   * @param srcDirPath    処理する画像のディレクトリ
   * @param srcFileName   処理する画像のファイル名
   */
  public void setImageSource(String srcDirPath, String srcFileName) {
    // A call naming the same directory and file as the still-running request is ignored, so the
    // load is not restarted; TextUtils.equals also treats two nulls as equal.
    if(mRunningTextureRequest != null && TextUtils.equals(mRunningTextureRequest.mSrcDirPath, srcDirPath) && TextUtils.equals(mRunningTextureRequest.mSrcFileName, srcFileName)) {
      return;
    }

    SNES2RendererChangeTextureRequest request = new SNES2RendererChangeTextureRequest(this, srcDirPath, srcFileName);
    if(mRunningTextureRequest != null) {
      // The older load is only flagged; it calls cancelChangeTexture and stops at the top of its
      // next loop pass.
      mRunningTextureRequest.cancel();
    }
    mRunningTextureRequest = request;

    request(request);
  }

  /**
   * 画像を出力します。
   * <p>
   * 処理された画像はonReadRenderingImageに渡されます
   *
   * @param callback 出力した画像を受け取るコールバック
   */
  public void requestRender(Callback callback) {
    Log.v(TAG, "reauestRender()");
    request(new SNES2RendererRenderRequest(this, callback));
  }

  /**
   * 画像を出力します。
   * <p>
   * このメソッドは同期して処理完了まで待ち、結果をreturnします。
   *
   * @return 出力された画像
   */
  public SNBitmap requestRenderSync() {
    Log.v(TAG, "reauestRenderSync()");
    // One-element arrays let the anonymous callback store results that this method can read.
    final SNBitmap[] bitmaps = new SNBitmap[1];
    final boolean[] done = new boolean[1];

    sync = new Object();
    synchronized (sync) {
      request(new SNES2RendererRenderRequest(this, new Callback() {
        @Override
        public void onReadRenderingImage(SNBitmap bitmap) {
          bitmaps[0] = bitmap;
          done[0] = true;
        }
      }));

      try {
        // An earlier render also notifies on sync, so wait until this request's callback has run.
        while (!done[0]) {
          sync.wait();
        }
      } catch (InterruptedException e) {
        // On interruption the interrupt flag is restored and the method returns whatever bitmap
        // was stored, which may be null.
        e.printStackTrace();
        Thread.currentThread().interrupt();
      }
    }

    return bitmaps[0];
  }

  /**
   * Writes colour settings to the default SharedPreferences for later renderers to read: the table
   * entry whose key equals Build.MODEL exactly, or the class defaults for any other model.
   * Rotation and trimming keys are not written. commit() writes synchronously, so the values are
   * in place for a renderer built afterwards.
   */
  public static void initColor(Context context) {
    Map<String, SNES2RendererColorSetting> colorSettings = new HashMap<String, SNES2RendererColorSetting>();
    colorSettings.put("SO-01B", new SNES2RendererColorSetting(0.25f, 0.1f, 3.0f, 2.5F, 1.0F, 0.15F));
    colorSettings.put("SC-02B", new SNES2RendererColorSetting(0.5f, 0.1f, 0.0f, 0.0f, 0.0F, 0.15f));

    colorSettings.put("SO-01C", new SNES2RendererColorSetting(0.4f, 0.1f, 0.75f, 0.5f, 1.0f, 0.1725f));
    colorSettings.put("SC-02C", new SNES2RendererColorSetting(0.72f, 0.04f, 0.8f, 0.2f, 0.4f, 0.15f));
    colorSettings.put("N-06C", new SNES2RendererColorSetting(0.45f, 0.1f, 0.2f, 0.1f, 0f, 0.15f));
    colorSettings.put("F-05D", new SNES2RendererColorSetting(0.38f, 0.1f, 0.7f, 0.0f, 0.6f, 0.15f));
    colorSettings.put("SH-01D", new SNES2RendererColorSetting(0.575f, 0.12f, 0.0f, 0.0f, 0f, 0.125f));
    colorSettings.put("SO-03D", new SNES2RendererColorSetting(0.55f, 0.125f, 0f, 0.2f, 1.2f, 0.15F));
    colorSettings.put("SC-05D", new SNES2RendererColorSetting(0.575f, 0.1f, 0f, 0.0f, 0.2f, 0.15F));
    colorSettings.put("SC-06D", new SNES2RendererColorSetting(0.425f, 0.125f, 0.15f, 0f, 0.175f, 0.15F));
    colorSettings.put("SO-04D", new SNES2RendererColorSetting(0.55f, 0.1f, 0f, 0f, 0.5f, 0.15F));

    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    SNES2RendererColorSetting colorSetting = colorSettings.get(Build.MODEL);
    if(colorSetting != null) {
      editor.putFloat("brightness", colorSetting.brightness);
      editor.putFloat("contrast", colorSetting.contrast);
      editor.putFloat("r_curve", colorSetting.rCurve);
      editor.putFloat("g_curve", colorSetting.gCurve);
      editor.putFloat("b_curve", colorSetting.bCurve);
      editor.putFloat("brightness_factor", colorSetting.brightnessFactor);
    } else {
      editor.putFloat("brightness", SNES2Renderer.DEFAULT_BRIGHTNESS);
      editor.putFloat("contrast", SNES2Renderer.DEFAULT_CONTRAST);
      editor.putFloat("r_curve", SNES2Renderer.DEFAULT_R_CURVE);
      editor.putFloat("g_curve", SNES2Renderer.DEFAULT_G_CURVE);
      editor.putFloat("b_curve", SNES2Renderer.DEFAULT_B_CURVE);
      editor.putFloat("brightness_factor", SNES2Renderer.BRIGHTNESS_FACTOR);
    }
    editor.commit();
  }

  /**
   * 画像の回転量を指定します。
   *
   * @param rotation 回転量
   */
  public void setRotation(float rotation) {
    mRotation = rotation;
  }

  /**
   * 画像の切り取り位置のX座標オフセットを指定します
   *
   * @param trimmingXOffset X座標オフセット
   */
  public void setTrimmingXOffset(float trimmingXOffset) {
    mTrimmingXOffset = trimmingXOffset;
  }

  /**
   * 画像の切り取り位置のY座標オフセットを指定します
   *
   * @param trimmingYOffset Y座標オフセット
   */
  public void setTrimmingYOffset(float trimmingYOffset) {
    mTrimmingYOffset = trimmingYOffset;
  }

  /**
   * 画像の切り取りの幅を指定します
   *
   * @param trimmingWidth 横幅
   */
  public void setTrimmingWidth(float trimmingWidth) {
    mTrimmingWidth = trimmingWidth;
  }

  /**
   * 画像の切り取りの高さを指定します
   *
   * @param trimmingHeight 縦幅
   */
  public void setTrimmingHeight(float trimmingHeight) {
    mTrimmingHeight = trimmingHeight;
  }

  /**
   * 画像の切り取りのみを行うかどうかを指定します。
   * <p>
   * * true：切り取りと回転のみを行います
   * * false：色加工も行います
   *
   * @param trimAndRotateOnly true→切り取りと回転のみ
   */
  public void setTrimAndRotateOnly(boolean trimAndRotateOnly) {
    mTrimAndRotateOnly = trimAndRotateOnly;
  }

  /**
   * 画像の明るさを指定します
   *
   * @param brightness 明るさ
   */
  public void setBrightness(float brightness) {
    // The argument is an offset, not an absolute value: with base 0.5 and factor 0.15,
    // setBrightness(2) gives 0.8 and setBrightness(0) restores 0.5.
    mBrightness = mDefaultBrightness + mBrightnessFactor * brightness;
  }

  /**
   * 画像の二値化を指定します
   *
   * @param binalize 二値化するかどうか
   */
  public void setBinalize(boolean binalize) {
    if(binalize) {
      // Uses the current mBrightness, so call setBrightness first. At brightness 0.8 saturation is
      // 0.3; at 0.5 it is 0.3 + 0.075 = 0.375.
      mSaturation = BINARY_SATURATION - (mBrightness - 0.8f) * 0.25f;
    } else {
      mSaturation = 0.0f;
    }
  }

  /**
   * Runs when a queued render request executes. In normal mode the native draw renders the loaded
   * texture with the current colour values into an empty bitmap. In trim-and-rotate-only mode the
   * JPEG at mImageFilepath is read instead and colour settings are ignored. Rotation happens
   * before cropping, so trimming coordinates refer to the rotated image.
   */
  final void render(Callback callback) {
    Log.v(TAG, "render()");
    SNBitmap bitmap = SNBitmap.createEmpty();
    if(!mTrimAndRotateOnly) {
      this.draw(mHue, mSaturation, mContrast, mBrightness, mRCurve, mGCurve, mBCurve, bitmap);
    } else {
      bitmap = SNBitmap.readJPEG(mImageFilepath);
    }
    // Integer division: 270 gives three quarter turns, while 45 or any negative angle gives none.
    for(int i = 0 ; i < (int)mRotation / 90 ; i++) {
      bitmap.rotate90();
    }

    if(mTrimmingWidth > 0 && mTrimmingHeight > 0) {
      // Offsets and sizes are truncated to int before cropping.
      bitmap = bitmap.createCroppedBitmap((int) mTrimmingXOffset, (int) mTrimmingYOffset, (int) mTrimmingWidth, (int) mTrimmingHeight);
    }

    if(callback != null) {
      Log.v(TAG, "callback()");
      callback.onReadRenderingImage(bitmap);
    }
    // Notifies only after the callback has run, so a thread woken in requestRenderSync finds its
    // done flag already set.
    if(sync != null) {
      synchronized (sync) {
        sync.notifyAll();
      }
    }
  }

  public ChangeTextureState getChangeTextureState() {
    return mChangingState;
  }

  private native void initBuffer(int width, int height);
  final native void initShader(byte[] vertexShader,byte[] fragmentShader);
  private native void createPreview(SNBitmap bitmap);
  private native void draw(float hue, float saturation, float contrast, float brightness, float rCurve, float gCurve, float bCurve, SNBitmap bitmap);
  private native void release();

  /**
   * Returns the number of processChangeTexture steps the change needs; the change-texture request
   * calls processChangeTexture that many times (at least once), then finishChangeTexture, or calls
   * cancelChangeTexture if cancelled.
   */
  final native int prepareChangeTexture(SNBitmap sbmp);
  final native void processChangeTexture();
  final native void finishChangeTexture();
  final native void cancelChangeTexture();
}
