package com.lorletia.shotnote;

import android.content.Intent;

/**
 * Code 14 must match onActivityResult, which forwards the chosen menu kind and closes settings.
 */
class SNSettingsActivity$OnClickNotebookSpecify implements android.preference.Preference.OnPreferenceClickListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnClickNotebookSpecify(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference)
    {
        Intent intent = new Intent(this$0, SNSettingsNotebookActivity.class);
        this$0.startActivityForResult(intent, 14);
        return true;
    }
}
