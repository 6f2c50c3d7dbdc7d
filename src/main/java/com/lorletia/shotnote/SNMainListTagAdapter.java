/*
 * Binds a list of tag Rows to sn_main_listtagcell rows, each showing the row's title and how many
 * entries its "note" list has. Cells are reused through a holder, and remove and setItems change
 * the backing list and notify the list view. Two static helpers build and fill a header view that
 * uses the same text and number view ids as the cells.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.orm.core.Row;

import java.util.ArrayList;

public class SNMainListTagAdapter extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;
	protected ArrayList<Row> mObjects;

	public SNMainListTagAdapter(Context context, ArrayList<Row> objects) {
		mContext = context;	
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mObjects = objects;
	
	}
	

	public int getCount() {
		return mObjects.size();
	}

	public Row getItem(int position) {
		return mObjects.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they shift when a row is removed.
		return position;
	}
	
	static class ViewHolder { 
    	TextView text;
    	TextView num;
    }
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

        // The cell is inflated only when there is no recycled view, and its two text views are
        // cached in the holder.
        if( null == convertView ) {
            convertView = mInflater.inflate(R.layout.sn_main_listtagcell,parent, false);

        	holder = new ViewHolder();
        	holder.text = (TextView)convertView.findViewById(R.id.img_listcell_text);
        	holder.num = (TextView)convertView.findViewById(R.id.img_listcell_num);

            convertView.setTag(holder);
        } else
        	holder = (ViewHolder)convertView.getTag();
   
        Row row = getItem(position);
        
        holder.text.setText(row.getString("title"));
        ArrayList<Object> noteList = row.getList("note");
        // The count is the size of the note list, so a tag with no notes shows "0".
        holder.num.setText(String.format("%d", noteList.size()));
         
		return convertView;
	}

    public void remove(Row row) {
    	mObjects.remove(row);
    	notifyDataSetChanged();
    }

    /**
     * The given list is kept as is, not copied, so later changes to it show only after the next
     * notify.
     */
    public void setItems(ArrayList<Row> objectList) {
    	mObjects = objectList;
    	
    	notifyDataSetChanged();
    }
    
    public ArrayList<Row> getItems() {
    	return(mObjects);
    }
    

    public static View inflateHeader(Context c){
    	// Inflated without a parent, so the caller has to attach the view, for example as a list
    	// header.
    	return View.inflate(c, R.layout.sn_main_taglist_header, null);
    }
    
    /**
     * Expects a view from inflateHeader, or any view with the same two ids.
     */
    public static void setValueForHeader(View v, String text, int num){
    	TextView tv_root = (TextView)v.findViewById(R.id.img_listcell_text);
    	tv_root.setText(text);
    	TextView tv_num = (TextView)v.findViewById(R.id.img_listcell_num);
    	tv_num.setText(String.format("%d", num));
    }


}
