package com.lorletia.shotnote;

import android.content.Intent;
import android.view.View;

/**
 * ソフトキーボードを非表示にし、タイトルヒストリビューアクティビティを開始するクリックリスナーです。
 */
class SNDetailAndEditViewActivity$35 implements View.OnClickListener {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$35(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }
    public void onClick(View v) {
        this.activity.hideSoftInput();
        Intent intent = new Intent(this.activity, SNTitleHistoryViewActivity.class);
        intent.putExtra("TITLE_HISTORY_VIEW_START_KIND", 0);
        intent.putExtra("title", this.activity.mNoteObject.c("title"));
        // Request code 8 marks the result as the title history screen's; the tag listener uses 0.
        this.activity.startActivityForResult(intent, 8);
        // Control views take no clicks for 5000 while this screen starts.
        this.activity.disableClickableCtrlView(5000);
    }
}
