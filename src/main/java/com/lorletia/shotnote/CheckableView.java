/*
 * A list row that wraps an inflated check-item layout and implements Checkable so the list can
 * mark it. When it is unchecked it still shows a full, half or empty check, worked out from the
 * notes linked to its tag. It reads the adapter's inflater, notes table and selected notes, so the
 * adapter must be set up before a row is built.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.orm.core.Row;

import java.util.ArrayList;

class CheckableView extends FrameLayout implements Checkable {

	final SNMultipleSelectTagAdapter adapter;

	private Row mTag;
	private boolean mIsChecked;

	private View mRoot;
	private ImageView mCheck;

	public CheckableView(SNMultipleSelectTagAdapter multipleSelectTagAdapter,
			Context context, Row tag) {
		super(context);
		adapter = multipleSelectTagAdapter;
		mTag = tag;

		// List-specific layout params are needed because this view is returned from getView into
		// an AbsListView.
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));

		// Inflating without attaching keeps the layout's own params, and the root is added once
		// below.
		mRoot = adapter.mInflater.inflate(R.layout.sn_list_item_check, this, false);
		mCheck = (ImageView) mRoot.findViewById(R.id.SNListItemCheckBox);

		addView(mRoot);
	}

	/**
	 * Only the tag is swapped, and the image changes on the next setChecked call.
	 */
	public void setItem(Row tag) {
		mTag = tag;
	}

	@Override
	public void setChecked(boolean checked) {
		mIsChecked = checked;
		if (mIsChecked) {
			mCheck.setImageResource(R.drawable.check_on);
		} else {
			// Unchecked: show full, partial or empty state from the notes linked to this tag
			ArrayList<Row> list = adapter.mNotesTable.get(mTag
					.getInteger("id"));
			// Only the counts are compared: with 3 linked notes, 3 selected shows check_on and 2
			// selected shows check_half.
			if (list != null && !list.isEmpty()) {
				if (adapter.mSelectedNotes.size() == list.size()) {
					mCheck.setImageResource(R.drawable.check_on);
				} else {
					mCheck.setImageResource(R.drawable.check_half);
				}
			} else {
				mCheck.setImageResource(R.drawable.check_off);
			}
		}

	}

	@Override
	public boolean isChecked() {
		return this.mIsChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mIsChecked);
	}

}
