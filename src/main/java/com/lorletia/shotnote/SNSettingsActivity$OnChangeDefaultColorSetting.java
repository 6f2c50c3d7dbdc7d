package com.lorletia.shotnote;

/**
 * Applies a new default color at once; returning true lets the preference store the value.
 */
class SNSettingsActivity$OnChangeDefaultColorSetting implements android.preference.Preference.OnPreferenceChangeListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnChangeDefaultColorSetting(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceChange(android.preference.Preference preference, Object obj)
    {
        this$0.updateDefaultColorSetting(obj.toString());
        return true;
    }
}
