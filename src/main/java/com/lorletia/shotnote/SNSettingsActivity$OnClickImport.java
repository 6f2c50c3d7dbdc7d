package com.lorletia.shotnote;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

class SNSettingsActivity$OnClickImport implements android.preference.Preference.OnPreferenceClickListener {
    final SNSettingsActivity this$0;

    SNSettingsActivity$OnClickImport(SNSettingsActivity this$0){
        this.this$0=this$0;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference)
    {
        // Set before the checks, so a later permission grant opens import.
        this$0.mSwithBackImport = 2;
        if(!SNDataManager.isSDCardAvailable())
        {
            this$0.showMessageDialog(this$0.getString(2131755052), this$0.getString(2131755175));
        } else
        {
            //ユーザーの許可を得る
            if (ContextCompat.checkSelfPermission(this$0, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                //このパーミッションを取得権限を与えるかどうかのダイアログを開く
                ActivityCompat.requestPermissions(this$0, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, SNSettingsActivity.MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);

                // Import continues in onRequestPermissionsResult once the permission is granted.
                return true;

            }

            //すでにあるなら実行したい処理
            this$0.startImportBackupActivity();

        }
        return true;
    }
}
