package com.lorletia.shotnote;

/**
 * 画像を90度回転させ、表示を更新します。
 */
class SNDetailAndEditViewActivity$8 implements Runnable{
    final SNDetailAndEditViewActivity activity;

    SNDetailAndEditViewActivity$8(SNDetailAndEditViewActivity sNDetailAndEditViewActivity) {
        this.activity = sNDetailAndEditViewActivity;
    }

	public void run() {
		int val = 0;
		if (this.activity.mNoteObject.b("rotation") != null)
			val = this.activity.mNoteObject.b("rotation");
		// Steps rotation by 90 and wraps at 360, so 270 becomes 0; a missing value counts as 0.
		val = (val + 90) % 360;
		this.activity.mNoteObject.a("rotation", Integer.valueOf(val));
		this.activity.updateImage();
	}
}
