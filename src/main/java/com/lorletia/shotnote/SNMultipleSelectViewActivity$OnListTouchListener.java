package com.lorletia.shotnote;

import android.view.MotionEvent;
import android.view.View;

//----------------------------------------------------------------------------
// OnClickListener
//----------------------------------------------------------------------------
class SNMultipleSelectViewActivity$OnListTouchListener implements View.OnTouchListener {
	final SNMultipleSelectViewActivity activity;
	SNMultipleSelectViewActivity$OnListTouchListener(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
        float y = event.getY();
        boolean isInsideView = ((0<=x && x<=activity.mListView.getWidth()) && (0<=y && y<=activity.mListView.getHeight()));
        // The lock starts only on a lift inside the list.
        if (isInsideView && MotionEvent.ACTION_UP == event.getAction()) {
        	activity.disableClickableCtrlView(500, activity.mListView);
		}
        
        return (!isInsideView);
	}
}
