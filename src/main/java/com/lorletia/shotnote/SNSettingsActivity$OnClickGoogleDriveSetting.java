package com.lorletia.shotnote;

import android.content.Intent;

/**
 * Google Drive account editing happens on its own screen. Its result is read back from preferences
 * in onResume.
 */
class SNSettingsActivity$OnClickGoogleDriveSetting implements android.preference.Preference.OnPreferenceClickListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnClickGoogleDriveSetting(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference)
    {
        Intent intent = new Intent(this$0, SNSettingsEditGoogleDriveAcountActivity.class);
        this$0.startActivity(intent);
        return true;
    }
}
