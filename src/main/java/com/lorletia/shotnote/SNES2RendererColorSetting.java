/*
 * Holds one set of colour values for initColor, which stores each field under the preference key
 * the renderer constructor reads.
 */
package com.lorletia.shotnote;

class SNES2RendererColorSetting {
  float brightness;
  float contrast;
  float rCurve;
  float gCurve;
  float bCurve;
  float brightnessFactor;

  public SNES2RendererColorSetting(float brightness, float contrast, float rCurve, float gCurve, float bCurve, float brightnessFactor) {
    this.brightness = brightness;
    this.contrast = contrast;
    this.rCurve = rCurve;
    this.gCurve = gCurve;
    this.bCurve = bCurve;
    this.brightnessFactor = brightnessFactor;
  }
}
