/*
 * Pairs a device model name with the exposure compensation value the activity applies when
 * Build.MODEL equals it.
 */
package com.lorletia.shotnote;

class DeviceSetting {
    // フィールド
    final SNCameraViewActivity activity;
    String deviceId;
    int exposure;
    
    // コンストラクタ
    public DeviceSetting(SNCameraViewActivity activity, String deviceId, int exposure) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.exposure = exposure;
    }
}
