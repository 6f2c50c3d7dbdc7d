package com.lorletia.shotnote;

/**
 * Asks for confirmation before moving the save location. Returning false keeps the stored value
 * until a move succeeds, and picking the current location does nothing.
 */
class SNSettingsActivity$OnChangeSaveLocationSetting implements android.preference.Preference.OnPreferenceChangeListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnChangeSaveLocationSetting(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceChange(android.preference.Preference preference, Object obj)
    {
        String s = this$0.mSaveLocationSetting.getValue();

        Log.d("OnChangeSaveLocationSetting", s+"    "+obj);
        if(!s.toString().equals(obj.toString()))
            this$0.showConfirmSaveLocationDialog(obj.toString());
        return false;
    }
}
