/*
 * Loads a new source JPEG into the renderer's texture as a stepwise state machine that runs once
 * as a queued task. Each loop pass first checks the cancel flag, then advances mChangingState
 * through reading the JPEG, preparing the native change and calling processChangeTexture until the
 * count from prepareChangeTexture is reached. Whatever the outcome, the decoded bitmap is recycled
 * and the renderer's running-request field is cleared on the handler's thread.
 */
package com.lorletia.shotnote;

class SNES2RendererChangeTextureRequest implements Runnable {
  final SNES2Renderer renderer;

  private boolean mIsCanceled;
  private int mStageCount;
  private int mStage;
  String mSrcDirPath;
  String mSrcFileName;

  public SNES2RendererChangeTextureRequest(SNES2Renderer renderer, String srcDirPath, String srcFileName) {
    this.renderer = renderer;

    mSrcDirPath = srcDirPath;
    mSrcFileName = srcFileName;
    // Set at construction, before run, so a trim-only render already uses this path even if the
    // load has not run yet.
    this.renderer.mImageFilepath = srcDirPath + "/" + srcFileName;

    mStage = 0;
  }

  public void cancel() {
    // Only sets a flag; the loop checks it before its next step.
    mIsCanceled = true;
  }

  private void finish() {
    renderer.mHandler.post(new Runnable() {
      @Override
      public void run() {
        renderer.mRunningTextureRequest = null;
      }
    });
  }

  @Override
  public void run() {
    long start = System.currentTimeMillis();
    renderer.mChangingState = SNES2Renderer.ChangeTextureState.START;

    SNBitmap bitmap = null;
LOOP:
    while(true) {
      if(mIsCanceled) {
        // After a cancel the state keeps its last value.
        renderer.cancelChangeTexture();
        break;
      }
      switch(renderer.mChangingState) {
        case START:
          bitmap = SNBitmap.readJPEG(mSrcDirPath + "/" + mSrcFileName);
          if(!bitmap.isValid()) {
            // An unreadable file ends the loop with INVALID before any native texture call.
            renderer.mChangingState = SNES2Renderer.ChangeTextureState.INVALID;

            break LOOP;
          }

          renderer.mChangingState = SNES2Renderer.ChangeTextureState.READED_JPEG;
          break;
        case READED_JPEG:
          mStageCount = renderer.prepareChangeTexture(bitmap);

          renderer.mChangingState = SNES2Renderer.ChangeTextureState.CHANGING;
          break;
        case CHANGING:
          renderer.processChangeTexture();
          mStage++;

          // If prepare returns 3, processChangeTexture runs three times before
          // finishChangeTexture. A count of 0 or less still gets one step, because this check
          // comes after the first process call.
          if(mStageCount <= mStage) {
            renderer.finishChangeTexture();

            renderer.mChangingState = SNES2Renderer.ChangeTextureState.CHANGED;

            break LOOP;
          }
          break;
        default:
          break;
      }
    }

    if(bitmap != null && bitmap.isValid()) {
      bitmap.recycle();
    }

    finish();

    Log.i(SNES2Renderer.TAG, "ChangeTexture taked " + (System.currentTimeMillis() - start) + "ms");
  }

}
