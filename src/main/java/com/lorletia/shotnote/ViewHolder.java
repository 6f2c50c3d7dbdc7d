/*
 * Caches a row's title view so getView skips repeated lookups on reuse.
 */
package com.lorletia.shotnote;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	final SNMultipleSelectTagAdapter adapter;

	TextView text;
	ImageView check;
	
	ViewHolder(SNMultipleSelectTagAdapter multipleSelectTagAdapter) {
		adapter = multipleSelectTagAdapter;
	}
}
