package com.lorletia.shotnote;

/**
 * Asks for confirmation before changing the OCR rule. Returning false stops the preference storing
 * the value, and picking the current rule does nothing.
 */
class SNSettingsActivity$OnChangeOCRRuleSetting implements android.preference.Preference.OnPreferenceChangeListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnChangeOCRRuleSetting(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceChange(android.preference.Preference preference, Object obj)
    {
        if(!this$0.mOCRRuleSetting.getValue().toString().equals(obj.toString()))
            this$0.showConfirmOCRRuleDialog(obj.toString());
        return false;
    }
}
