package com.lorletia.shotnote;

/**
 * Updates the quality selection at once; returning true lets the preference store the value.
 */
class SNSettingsActivity$OnChangeDefaultImageQualitySetting implements android.preference.Preference.OnPreferenceChangeListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnChangeDefaultImageQualitySetting(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceChange(android.preference.Preference preference, Object obj)
    {
        this$0.updateDefaultImageQualitySetting(obj.toString());
        return true;
    }
}
