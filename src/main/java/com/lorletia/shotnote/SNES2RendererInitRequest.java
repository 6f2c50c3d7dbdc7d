/*
 * Queued first by the renderer constructor; it reads the vertex and fragment shader assets and
 * passes their bytes to the native initShader.
 */
package com.lorletia.shotnote;

class SNES2RendererInitRequest implements Runnable {
  final SNES2Renderer renderer;

  SNES2RendererInitRequest(SNES2Renderer renderer) {
    this.renderer = renderer;
  }

  @Override
  public void run() {
    byte[] vshader = this.renderer.readAssets("Shader.vsh");
    byte[] fshader = this.renderer.readAssets("Shader.fsh");

    this.renderer.initShader(vshader, fshader);
  }
}
