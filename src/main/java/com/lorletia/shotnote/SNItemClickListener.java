package com.lorletia.shotnote;

import android.view.View;
import android.widget.AdapterView;

/**
 * Subclasses implement onItemClick_, which runs only when the check in onItemClick passes.
 */
abstract class SNItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // clicks with a view are ignored while the parent is not clickable
        if (view == null || parent.isClickable()) {
            onItemClick_(parent, view, position, id);
        }
    }

    abstract void onItemClick_(AdapterView<?> parent, View view, int position, long id);
}
