package com.lorletia.shotnote;

import android.content.DialogInterface;

class SNDetailAndEditViewActivity$3 implements DialogInterface.OnDismissListener {
    
	final private SNDetailAndEditViewActivity activity;
	
    SNDetailAndEditViewActivity$3(SNDetailAndEditViewActivity instance) {
    	activity = instance;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Restarts the hide timer whenever the dialog closes, however it was dismissed.
        activity.setHideTimer();
    }
    
}
