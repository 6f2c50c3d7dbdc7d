package com.lorletia.shotnote;

/**
 * Decides whether the save-location list may open. With no SD card it shows a message and refuses.
 */
class SNSettingsActivity$ClickSaveLocationAccept implements SNListPreferenceWithClickControl.ClickAcceptController {
    final SNSettingsActivity this$0;

    SNSettingsActivity$ClickSaveLocationAccept(SNSettingsActivity this$0){
        this.this$0 = this$0;
    }

    @Override
    public boolean isAccept() {
        if (!SNDataManager.isSDCardAvailable()) {
            this$0.showMessageDialog(this$0.getString(2131755239), this$0.getString(2131755175));
            return false;
        }
        return true;
    }
}
