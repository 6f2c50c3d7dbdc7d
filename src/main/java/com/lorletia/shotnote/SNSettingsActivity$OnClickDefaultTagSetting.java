package com.lorletia.shotnote;

import android.content.Intent;

/**
 * Opens the tag list to collect the default tags of new notes. Code 10 must match
 * onActivityResult, which stores the checked tags.
 */
class SNSettingsActivity$OnClickDefaultTagSetting implements android.preference.Preference.OnPreferenceClickListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnClickDefaultTagSetting(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference)
    {
        Intent intent = new Intent(this$0, SNTagViewActivity.class);
        intent.putExtra("TAG_VIEW_START_KIND", 2);
        intent.putExtra("tag", this$0.mSharedPref.getString("default_tag_setting", ""));
        this$0.startActivityForResult(intent, 10);
        return true;
    }
}
