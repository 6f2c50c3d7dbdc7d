package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ListPreference whose dialog can be vetoed by a ClickAcceptController. Its rows are drawn by a
 * custom adapter, each with its own radio button.
 */
public class SNListPreferenceWithClickControl extends ListPreference{
	
	CustomListPreferenceAdapter customListPreferenceAdapter = null;
	Object defaulValue;
	Context mContext;
	LayoutInflater mInflater;
	
	ArrayList<RadioButton> rButtonList;
	
	SharedPreferences prefs;

	CharSequence[] entries;
    CharSequence[] entryValues;
    
	public SNListPreferenceWithClickControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		rButtonList = new ArrayList<RadioButton>();
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

    /**
     * Prepares the dialog builder to be shown when the preference is clicked.
     * Use this to set custom views in the dialog.
     *
     * @param builder The dialog builder to prepare.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    	// A null label removes the positive button, so choosing a row is the only way to pick a
    	// value. The row handlers store the value and dismiss the dialog.
    	builder.setPositiveButton(null, null);

        entries = getEntries();
        entryValues = getEntryValues();

        // The adapter indexes both arrays by row position, so arrays of different lengths would go
        // out of range while drawing or clicking rows.
        if (entries == null || entryValues == null || entries.length != entryValues.length ) {
        	throw new IllegalStateException(
        			"ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        // The buttons of an earlier dialog's rows are dropped with it.
        rButtonList.clear();
        customListPreferenceAdapter= new CustomListPreferenceAdapter(this, mContext);
        builder.setAdapter(customListPreferenceAdapter, new DialogInterface.OnClickListener() {
        	
			public void onClick(DialogInterface dialog, int which) {
				Log.d("Custom list preference", "adapter");
			}});
        
    }
    
    public static interface ClickAcceptController {
    	/**
    	 * Decides whether a click on the preference opens the dialog.
    	 * @return true to accept the click
    	 */
    	public boolean isAccept();

    }
    
    private ClickAcceptController mClickAccept;
    
	public void setClickAcceptController(ClickAcceptController controller) {
		mClickAccept = controller;
	}

    
    @Override
    protected void onClick() {
    	Log.d("Custom list preference", "onClick");
    	// With no controller set, every click opens the dialog. A controller returning false
    	// swallows the click.
    	if(mClickAccept == null || mClickAccept.isAccept()) {
	    	super.onClick();
    	}
    }
    
    static class CustomListPreferenceAdapter extends BaseAdapter {

		final SNListPreferenceWithClickControl preference;

		public CustomListPreferenceAdapter(SNListPreferenceWithClickControl cListPreference, Context context) {
			super();
			
			preference = cListPreference;
		}
    	
		public int getCount() {
			return preference.entries.length;
		}

		
		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg0) {
			return arg0;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A recycled row is kept only for the position it was made for (its button id holds
			// that position). A row for another position is inflated anew with its own holder.
			if(convertView == null || convertView.findViewById(position) == null) {
				convertView = preference.mInflater.inflate(R.layout.preference_dialog_child, parent, false);
				convertView.setTag(new CustomHolder(this, convertView, position));
				convertView.setClickable(true);
				convertView.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						preference.defaulValue = preference.prefs.getString(preference.getKey(), "");
						
						for(RadioButton rb : preference.rButtonList) {
							if(!preference.defaulValue.equals(preference.entryValues[position])) {
								rb.setChecked(false);
								
							}
						}

						// callChangeListener only asks the listener; the value is stored only when
						// the listener accepts it.
						Log.d("Custom list preference",  preference.defaulValue + " row " + preference.entryValues[position]);
						
						if(preference.callChangeListener(preference.entryValues[position])) {
							preference.setValue((String) preference.entryValues[position]);
						}
						
						preference.getDialog().dismiss();
					}
				});
			} 

			return convertView;
		}
		
		static class CustomHolder{
			final CustomListPreferenceAdapter adapter;
			
			private TextView text;
			private RadioButton rButton;
			
			
			CustomHolder(CustomListPreferenceAdapter adapter, View row, int position) {
				this.adapter = adapter;
				
				text = null;
				rButton = null;

	            text = (TextView)row.findViewById(R.id.child_dialog_text);
				text.setText(adapter.preference.entries[position]);

				
				rButton = (RadioButton)row.findViewById(R.id.child_dialog_radioButton);
				// The button id is reused to carry the row position, which onCheckedChanged reads
				// back.
				rButton.setId(position);
				
				adapter.preference.defaulValue = adapter.preference.prefs.getString(adapter.preference.getKey(), "");
				Log.d("Custom list preference",  adapter.preference.defaulValue + " row holder " + adapter.preference.entryValues[position]);

				
				// Only the row whose entry value equals the stored value starts checked.
				if(adapter.preference.defaulValue.equals(adapter.preference.entryValues[position])) {
					Log.d("Custom list preference",  adapter.preference.defaulValue + " row holder == " + adapter.preference.entryValues[position]);
					rButton.setChecked(true);
				}


				// Every created button is registered so that checking one can clear the others.
				// The list is emptied when the next dialog is prepared.
				adapter.preference.rButtonList.add(rButton);
				
				rButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						if(isChecked) {
							// The buttons sit in separate rows, so no RadioGroup links them.
							// Unchecking them calls this listener again with isChecked false,
							// which does nothing.
							for(RadioButton radiobutton : adapter.preference.rButtonList) {
								if(radiobutton != buttonView) {
									radiobutton.setChecked(false);
								}
							}
							// the button id holds the row position
							int position = buttonView.getId();

							Log.d("Custom list preference", "holder row");
							
							if(adapter.preference.callChangeListener(adapter.preference.entryValues[position])) {
								adapter.preference.setValue((String) adapter.preference.entryValues[position]);
							}
							
							adapter.preference.getDialog().dismiss();
						}
					}
				});

			}
		}
		
	}

}
