package com.lorletia.shotnote;

import android.content.Intent;

/**
 * A linked account opens the edit screen and clears needUpdateDropbox. Otherwise needUpdateDropbox
 * is set and linking starts, so the next onResume completes authentication.
 */
class SNSettingsActivity$OnClickDropboxSetting implements android.preference.Preference.OnPreferenceClickListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnClickDropboxSetting(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference)
    {
        SNDropboxManager snmanager = new SNDropboxManager(this$0);
        boolean flag = snmanager.isAcountEnable();
        if(flag)
        {
            Intent intent = new Intent(this$0, SNSettingsEditDropboxAcountActivity.class);
            this$0.startActivity(intent);
            this$0.needUpdateDropbox = false;
        } else
        {
            this$0.needUpdateDropbox = true;
            snmanager.linkAccount();
        }
        return true;
    }
}
