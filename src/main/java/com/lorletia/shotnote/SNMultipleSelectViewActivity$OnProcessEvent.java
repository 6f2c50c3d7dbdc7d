package com.lorletia.shotnote;

class SNMultipleSelectViewActivity$OnProcessEvent implements SNActionDialog.OnProcessEventListener {
	final SNMultipleSelectViewActivity activity;
	SNMultipleSelectViewActivity$OnProcessEvent(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
	@Override
	public void onStart() {
		activity.mButtonSelect.setClickable(false);
		activity.mButtonDeselect.setClickable(false);
		activity.mButtonTrash.setClickable(false);
		activity.mButtonTag.setClickable(false);
		activity.mButtonAction.setClickable(false);
		activity.mHeader.setClickable(false);
		activity.mListView.setEnabled(false);
		activity.mIsDisablingUI = true;
		
		activity.closeOptionsMenu();
	}
	@Override
	public void onFinish() {
		activity.mButtonSelect.setClickable(true);
		activity.mButtonDeselect.setClickable(true);
		activity.mButtonTrash.setClickable(true);
		activity.mButtonTag.setClickable(true);
		activity.mButtonAction.setClickable(true);
		activity.mHeader.setClickable(true);
		activity.mListView.setEnabled(true);
		activity.mIsDisablingUI = false;
	}
}
