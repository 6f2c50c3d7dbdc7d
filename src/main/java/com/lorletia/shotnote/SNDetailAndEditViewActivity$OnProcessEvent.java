package com.lorletia.shotnote;

/**
 * エクスポート処理の開始と終了を受け取るリスナーです。<br>
 */
class SNDetailAndEditViewActivity$OnProcessEvent implements SNActionDialog$OnProcessEventListener {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$OnProcessEvent(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

    /**
     * During export the hide timer stops, the UI is disabled and draw thread priority drops to 1.
     */
    public void onStart() {
        this.activity.cancelHideTimer();
        this.activity.disableUI();
        this.activity.mIsExporting = true;
        this.activity.setDrawThreadPriority(1);
    }

    public void onFinish() {
        this.activity.setHideTimer();
        this.activity.enableUI();
        this.activity.mIsExporting = false;
        this.activity.setDrawThreadPriority(5);
        // A pending delete flag is cleared and its dialog shown only after export ends, with the
        // same steps as the delete button.
        if (this.activity.mDeleteCurrentNoteFlag) {
            this.activity.mDeleteCurrentNoteFlag = false;
            this.activity.showDeleteDialog();
            this.activity.cancelHideTimer();
            this.activity.disableClickableCtrlView(500);
        }
    }
}
