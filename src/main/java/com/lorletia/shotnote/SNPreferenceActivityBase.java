/*
 * Base for the app's preference screens: it forwards lifecycle steps, configuration changes and
 * system events to SNSharedAction, so settings screens share that handling with the other screens.
 */
package com.lorletia.shotnote;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * [共通処理] 設定アクティビティのベースとなるクラス.
 */
public class SNPreferenceActivityBase extends PreferenceActivity implements SNMainActivity.SNSystemEventObserver {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SNSharedAction.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SNSharedAction.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Shared teardown runs before super.onDestroy, while the activity is still intact;
        // configuration changes are likewise forwarded before super.
        SNSharedAction.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SNSharedAction.onConfigurationChanged(this, newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void notifyEvent(int eventKey) {
        SNSharedAction.onNotifyEvent(this, eventKey);
    }

}
