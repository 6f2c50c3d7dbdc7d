package com.lorletia.shotnote;

/**
 * 入力完了時に保存ボタンを表示します。
 */
class SNDetailAndEditViewActivity$32 implements SNDataField$OnInputFinishListener {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$32(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

    /**
     * Shows the save button on every finished input, whatever isHideSoftInput says.
     */
    public void onFinish(SNDataField sender, boolean isHideSoftInput) {
        this.activity.showSaveButton();
    }
}
