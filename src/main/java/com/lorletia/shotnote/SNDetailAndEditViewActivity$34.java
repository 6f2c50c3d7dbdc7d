package com.lorletia.shotnote;

import android.content.Intent;
import android.view.View;

/**
 * ソフトキーボードを非表示にし、タグビューアクティビティを開始するクリックリスナーです。
 */
class SNDetailAndEditViewActivity$34 implements View.OnClickListener {
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$34(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

    public void onClick(View v) {
        this.activity.hideSoftInput();
        Intent intent = new Intent(this.activity, SNTagViewActivity.class);
        intent.putExtra("TAG_VIEW_START_KIND", 0);
        intent.putExtra("title", this.activity.mNoteObject.c("title"));
        intent.putExtra("tag", this.activity.mTag.getText());
        // Request code 0 marks the result as the tag screen's; the title history listener uses 8.
        this.activity.startActivityForResult(intent, 0);
        // Control views take no clicks for 5000 while this screen starts.
        this.activity.disableClickableCtrlView(5000);
    }
}
