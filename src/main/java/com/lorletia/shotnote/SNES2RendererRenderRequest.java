/*
 * Runnable queued by requestRender and requestRenderSync; when it runs, it calls the renderer's
 * render with the given callback.
 */
package com.lorletia.shotnote;

class SNES2RendererRenderRequest implements Runnable {
  final SNES2Renderer renderer;
  private SNES2Renderer.Callback mCallback;

  public SNES2RendererRenderRequest(SNES2Renderer renderer, SNES2Renderer.Callback callback) {
    this.renderer = renderer;
    mCallback = callback;
  }

  @Override
  public void run() {
    this.renderer.render(mCallback);
  }
}
