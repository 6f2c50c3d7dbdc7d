package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

/**
 * 削除を行なうためのインナクラスです。<br><br>
 *                           <SNButtonに対してクリックリスナーを設定します。><br>
 * クリックリスナー          <delete()とstartActivityと終了を行います。><br>
 */
class SNDetailAndEditViewActivity$4 implements View.OnClickListener {
    final SNDetailAndEditViewActivity activity;
    final AlertDialog alertDialog;

    SNDetailAndEditViewActivity$4(SNDetailAndEditViewActivity activity, AlertDialog alertDialog) {
        this.activity = activity;
        this.alertDialog = alertDialog;
    }

    public void onClick(View v) {
        // With a null dialog the click does nothing, so no note is deleted.
        if (this.alertDialog != null) {
            this.activity.delete();
            Intent intent = null;
            // Start kind 1 returns to search, 3 to the tag list, and any other value to the main
            // list.
            switch (this.activity.mStartKind) {
                case 1:
                    intent = new Intent(this.activity, SNSearchViewActivity.class);
                    break;
                case 3:
                    intent = new Intent(this.activity, SNMainTagListActivity.class);
                    break;
                default:
                    intent = new Intent(this.activity, SNMainListActivity.class);
                    break;
            }
            // 131072 is FLAG_ACTIVITY_REORDER_TO_FRONT, bringing an existing list screen forward
            // instead of creating another.
            intent.addFlags(131072);
            intent.putExtra("LIST_VIEW_UPDATE_KIND", 1);
            intent.putExtra("id", this.activity.mNoteId);
            this.activity.startActivity(intent);
            this.activity.finish();
            this.alertDialog.dismiss();
        }
    }
}
