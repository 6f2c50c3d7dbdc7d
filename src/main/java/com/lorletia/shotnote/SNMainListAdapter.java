/*
 * Binds a list of ORM Row objects to sn_main_listcell rows, showing title, comma-joined tags,
 * assigned date or a placeholder text, number, take date and a thumbnail. Section headers come
 * from a map of position to label that refreshSectionMap builds from SNSectionInfo, and getView
 * shows a header above each row present in that map. remove and setItems rebuild the map before
 * notifying the list, so that headers stay aligned with positions. Thumbnails are read from
 * storage on every getView and fall back to a bundled default when missing or too large.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orm.core.Row;

import java.util.ArrayList;
import java.util.HashMap;

public class SNMainListAdapter extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;
	protected ArrayList<Row> mObjects;
	protected SNSectionInfo mSectionInfo;
	/**
	 * Keys are list positions; only positions for which getSectionLabel returned non-null are
	 * present.
	 */
	protected HashMap<Integer, String> mSectionMap;
	
	public SNMainListAdapter(Context context,
			ArrayList<Row> objects, SNSectionInfo sectionInfo) {
		mContext = context;	
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mObjects = objects;
		mSectionInfo = sectionInfo;	
		// The map has to exist before the first getView, which reads it without a null check.
		refreshSectionMap();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mObjects.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Row getItem(int position) {
		return mObjects.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when a row is removed.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

        // The cell is inflated only when there is no recycled view; its views are looked up once
        // and kept in the holder.
        if( null == convertView ) {
            convertView = mInflater.inflate(R.layout.sn_main_listcell,parent, false);

        	holder = new ViewHolder();
            holder.section_header = (TextView)convertView.findViewById(R.id.header_text);
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.info_thumbnail);
            holder.title = (TextView)convertView.findViewById(R.id.info_title);
            holder.tag = (TextView)convertView.findViewById(R.id.info_tag);
            holder.date = (TextView)convertView.findViewById(R.id.info_date);
            holder.number = (TextView)convertView.findViewById(R.id.info_number);
            holder.take_date = (TextView)convertView.findViewById(R.id.date_take);

            convertView.setTag(holder);
        } else
        	holder = (ViewHolder)convertView.getTag();

        // section header
        String label = mSectionMap.get(position);
        // A recycled cell may still show another position's header, so both branches set the
        // visibility.
        if(null != label) {

        	holder.section_header.setText(label);
        	holder.section_header.setVisibility(View.VISIBLE);
        	holder.section_header.setClickable(false);
            
        } else {

        	holder.section_header.setVisibility(View.GONE);
            
        }

        Row row = getItem(position);

        holder.title.setText(row.getString("title"));
        
        // The flag puts a comma only between tags: ["a","b","c"] becomes "a,b,c", and an empty
        // list gives "".
        ArrayList<Object> rowTags = row.getList("tag");
        String tagString = new String("");
        Boolean in = false;
        for(Object tag : rowTags) {
        	
        	if(in) tagString = tagString + ",";
        	in = true;
        	tagString = tagString + tag;
        }
        holder.tag.setText(tagString);
        
        String s = row.getString("date");
        // An empty date shows the partition_no_assign_date string instead of a converted date.
        s = (s.equals("")) ? mContext.getResources().getString(R.string.partition_no_assign_date):SNGlobal.dateI2D(s)
                ;
        holder.date.setText(s);
        
        holder.number.setText(row.getString("number"));
        // Only the first ten characters are converted; a take_date shorter than ten characters
        // makes substring throw.
        holder.take_date.setText(SNGlobal.dateI2D(row.getString("take_date").substring(0, 10)));

        holder.thumbnail.setImageBitmap(readThumbnail(row));

		return convertView;
	}
	
    static class ViewHolder { 
        TextView section_header;
    	ImageView thumbnail;
    	TextView title;
    	TextView tag;
    	TextView date;
    	TextView number;
    	TextView take_date;
    }

    public void remove(Row row) {
    	mObjects.remove(row);
    	// After a removal every later position moves down by one, so the map is rebuilt or headers
    	// would appear on the wrong rows.
    	mSectionInfo = new SNSectionInfo(mSectionInfo);
    	refreshSectionMap();
    	notifyDataSetChanged();
    }

    /**
     * The given list is kept as is, not copied; changes made to it elsewhere bypass the map
     * rebuild until setItems or remove is called.
     */
    public void setItems(ArrayList<Row> objectList, SNSectionInfo sectionInfo) {
    	mObjects = objectList;
        mSectionInfo = sectionInfo;
    	refreshSectionMap();
    	notifyDataSetChanged();
    }
    
    public ArrayList<Row> getItems() {
    	return(mObjects);
    }

    /**
     * Example: if rows 0, 1 and 2 give the labels "A", null and "B", the map is {0:"A", 2:"B"} and
     * headers appear on rows 0 and 2. With no SNSectionInfo the map stays empty and no headers are
     * shown.
     */
    private void refreshSectionMap() {
    	mSectionMap = new HashMap<Integer, String>();

    	// get section label
        if( null != mSectionInfo ) {
            int max = mObjects.size();
            for(int i =0; i<max; ++i) {
                Row row = mObjects.get(i);
                Object obj = row.getValue(mSectionInfo.getLabel());
                // A missing column value is passed on to getSectionLabel as null.
                String value = obj == null ? null : obj.toString();
                String label = mSectionInfo.getSectionLabel(value);

                if( null != label ) {
                	mSectionMap.put(i, label);
                }
            }
        }

    }


	/**
	 * Reads the thumbnail only when all of the row's images exist, and rejects one wider than 380
	 * or taller than 300 pixels. For example, a 400x200 bitmap is replaced by default_thumbnail,
	 * as is a failed read.
	 */
	protected Bitmap readThumbnail(Row row) {
        Bitmap bitmap = null;

        if( SNDataManager.isAllImageExists(mContext,row) ) {
            bitmap = SNDataManager.readThumbnail(mContext,row) ;

        }

        if( null != bitmap ) {
            // check size
            if( 380 < bitmap.getWidth() ) {
                // width over
                bitmap = null ;
            }
            if( null !=bitmap && 300 <bitmap.getHeight() ) {
                // height over
                bitmap = null ;
            }
        }

        if( null == bitmap ) {
            // get default image
            bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.default_thumbnail);
        }

        return bitmap ;
    }

}
