package com.lorletia.shotnote;

import android.graphics.RectF;

/**
 * トリミング範囲をノートに設定し、表示を更新します。
 */
class SNDetailAndEditViewActivity$9 implements Runnable {
    final SNDetailAndEditViewActivity activity;
        SNDetailAndEditViewActivity$9(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
            this.activity = sNDetailAndEditViewActivity;
        }

        public void run() {
            RectF rt = this.activity.mCropImageViewer.getCroppedRect();
            // Float crop edges are truncated to ints, e.g. left 10.7 and right 110.2 give offset
            // 10 and width 99.
            this.activity.mNoteObject.a("trimming_x_offset", Integer.valueOf((int)rt.left));
            this.activity.mNoteObject.a("trimming_y_offset", Integer.valueOf((int)rt.top)) ;
            this.activity.mNoteObject.a("trimming_width", Integer.valueOf((int)(rt.right - rt.left))) ;
            this.activity.mNoteObject.a("trimming_height", Integer.valueOf((int)(rt.bottom - rt.top)));
            this.activity.updateImage();
        }
    }
