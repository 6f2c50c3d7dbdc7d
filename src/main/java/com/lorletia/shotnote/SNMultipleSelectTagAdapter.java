/*
 * Supplies tag rows for a multiple-choice list, building each row as a CheckableView and reusing
 * recycled rows. It holds the tag list, the selected notes and a map from tag id to linked notes,
 * which rows read when drawing their check state. setItems replaces all three at once. addItems
 * merges new tags by title and keeps the list sorted.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class SNMultipleSelectTagAdapter extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;

	protected ArrayList<Row> mObjects;
	protected ArrayList<Row> mSelectedNotes;
	protected HashMap<Integer, ArrayList<Row>> mNotesTable;

	public SNMultipleSelectTagAdapter(Context context,
			ArrayList<Row> objects, ArrayList<Row> selectedNotes,
			HashMap<Integer, ArrayList<Row>> hashMap) {

		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mObjects = objects;
		mSelectedNotes = selectedNotes;
		mNotesTable = hashMap;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public Row getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a row's id shifts after a removal or a sort.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Row tag = getItem(position);
		CheckableView view;
		ViewHolder holder;

		// A recycled view is assumed to be a CheckableView from this adapter, carrying its
		// ViewHolder as tag.
		if (convertView == null) {
			view = new CheckableView(this, mContext, tag);
			holder = new ViewHolder(this);
			// The title view is looked up once and cached in the holder for reuse.
			holder.text = (TextView) view.findViewById(R.id.SNListItemText);
			view.setTag(holder);

		} else {
			view = (CheckableView) convertView;
			view.setItem(tag);

			holder = (ViewHolder) view.getTag();
		}

		holder.text.setText(tag.getString("title"));

		return view;

	}

	public void remove(Row tag) {
		// Removes the first element equal to tag and refreshes the list.
		mObjects.remove(tag);
		notifyDataSetChanged();
	}

	public void setItems(ArrayList<Row> objects,
			ArrayList<Row> selectedNotes,
			HashMap<Integer, ArrayList<Row>> hashMap) {
		mObjects = objects;
		mSelectedNotes = selectedNotes;
		mNotesTable = hashMap;
		notifyDataSetChanged();
	}

	/**
	 * This changes the caller's tags list in place. For example, with "Work" present, incoming
	 * "Work" and "Home" add only "Home".
	 */
	public void addItems(ArrayList<Row> tags) {
		Iterator<Row> iterator = tags.iterator();

		// Drop incoming tags whose title is already present
		while (iterator.hasNext()) {
			Row tag = iterator.next();
			// Titles are checked only against existing rows, so two incoming tags with the same
			// title both stay.
			for (Row tagInObjects : mObjects) {
				if (tag.getString("title").equals(
						tagInObjects.getString("title"))) {
					iterator.remove();
					break;
				}
			}
		}
		mObjects.addAll(tags);

		// String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
		Collections.sort(mObjects, new Comparator<Row>() {

			@Override
			public int compare(Row o1, Row o2) {
				return o1.getString("title").compareTo(o2.getString("title"));
			}

		});

		notifyDataSetChanged();
	}

	public ArrayList<Row> getItems() {
		return mObjects;
	}
}
