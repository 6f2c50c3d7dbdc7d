package com.lorletia.shotnote;

/**
 * Creating a backup needs the SD card. Without it only a message is shown; otherwise the
 * confirmation dialog opens.
 */
class SNSettingsActivity$OnClickBackup implements android.preference.Preference.OnPreferenceClickListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnClickBackup(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference)
    {
        if(!SNDataManager.isSDCardAvailable())
        {
            this$0.showMessageDialog(this$0.getString(2131755052), this$0.getString(2131755175));
        } else
        {
            this$0.showConfirmCreateBackupDialog();
        }
        return true;
    }
}
