package com.lorletia.shotnote;

import android.content.Intent;

/**
 * Opens the contact search to pick the default mail address. Code 12 must match
 * onActivityResult, which stores the chosen address.
 */
class SNSettingsActivity$OnClickDefaultMailSetting implements android.preference.Preference.OnPreferenceClickListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnClickDefaultMailSetting(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference)
    {
        Intent intent = new Intent(this$0, SNSettingsSearchContactsActivity.class);
        this$0.startActivityForResult(intent, 12);
        return true;
    }
}
