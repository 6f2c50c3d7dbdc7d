package com.lorletia.shotnote;

import android.view.View;

import java.util.ArrayList;

class SNDetailAndEditViewActivity$20 extends SNClickListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$20(SNDetailAndEditViewActivity instance) {
		activity = instance;
	}
	
	@Override
	public void onClick_(View paramView)
	{
		// The hide timer is stopped while the dialog is open.
		activity.cancelHideTimer();
		// The action dialog takes a list, here holding only the current note.
		ArrayList localArrayList = new ArrayList();
		localArrayList.add(activity.mNoteObject);
		activity.mActionDialog = new SNActionDialog(activity, localArrayList, activity.getClass().getSimpleName());
		activity.mActionDialog.setOnProcessEventListener(new SNDetailAndEditViewActivity$OnProcessEvent(activity));
		activity.mActionDialog.show();
		// Blocks further taps briefly so a double tap cannot open a second dialog.
		activity.disableClickableCtrlView(500L);
	}
}
