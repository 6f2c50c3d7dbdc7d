package com.lorletia.shotnote;

import android.view.View;
import android.widget.AdapterView;

//----------------------------------------------------------------------------
// OnClickListener
//----------------------------------------------------------------------------
class SNMultipleSelectViewActivity$OnItemClick extends SNItemClickListener {
	final SNMultipleSelectViewActivity activity;
	SNMultipleSelectViewActivity$OnItemClick(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
	@Override
	public void onItemClick_(AdapterView<?> parent, View view, int position, long id) {
		activity.refleshSelectedNum();
		activity.enableClickableCtrlView();
	}
}
