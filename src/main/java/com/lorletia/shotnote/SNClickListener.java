/*
 * Forwards a click to onClick_ only when the view is null or clickable.
 */
package com.lorletia.shotnote;

import android.view.View;

abstract class SNClickListener implements View.OnClickListener {
    public void onClick(View v) {
        if (v == null || v.isClickable()) {
            onClick_(v);
        }
    }

    abstract void onClick_(View v);
}
