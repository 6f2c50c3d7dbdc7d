package com.lorletia.shotnote;

import android.view.View;

/**
 * トリミング結果を上書き保存するためのクリックリスナーです。<br>
 * トリミングと回転のみで画像を描画し直し、ダイアログを閉じます。<br>
 */
class SNDetailAndEditViewActivity$OnClickTrimmingSaveOverwrite implements View.OnClickListener {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$OnClickTrimmingSaveOverwrite(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

    public void onClick(View v) {
        // The save button goes unclickable and the overwrite state becomes 1 before rendering, so
        // a second tap cannot start another save.
        this.activity.mBtnTrimmingSave.setClickable(false);
        SNGlobal.showProgressIndicator(this.activity);
        this.activity.mTrimmingSaveOverwriteState = 1;
        this.activity.mES2Renderer.setTrimAndRotateOnly(true);
        // Source is the note's JPEG named by id, e.g. note 42 reads 42.jpg.
        this.activity.mES2Renderer.setImageSource(SNDataManager.filesDirectoryPath(this.activity.getApplicationContext()), new StringBuilder(String.valueOf(this.activity.mNoteId)).append(".jpg").toString());
        this.activity.updateImage();
        this.activity.mCropDialog.dismiss();
    }
}
