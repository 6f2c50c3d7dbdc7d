package com.lorletia.shotnote;

/**
 * Applies a new image output size at once; returning true lets the preference store the value.
 */
class SNSettingsActivity$OnChangeDefaultImageOutputSetting implements android.preference.Preference.OnPreferenceChangeListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnChangeDefaultImageOutputSetting(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceChange(android.preference.Preference preference, Object obj)
    {
        this$0.updateDefaultImageOutputSetting(obj.toString());
        return true;
    }
}
