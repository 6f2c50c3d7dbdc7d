/*
 * Holds a table of four sort modes and the process-wide current choice: an index into that table
 * plus a tag-list flag. The getters read fields of the entry at the current index, so every caller
 * sees the same mode. The Context overloads also write the value to the default shared preferences
 * under "sort_idx" or "tag_list_mode", using commit so the write finishes before returning. The
 * plain overloads change memory only.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SNSortInfo {

	public static final int LABEL_TAKE_DATE = 0;
	public static final int LABEL_TITLE = 1;
	public static final int LABEL_DATE = 2;
	public static final int LABEL_NUMBER = 3;
	/**
	 * Table order matches the menu ids 0 to 3 that SNSortButton reports, and each entry's icon is
	 * the one that menu entry shows.
	 */
	private static final SNSortInfo[] mSortInfo = new SNSortInfo[]{
		new SNSortInfo("take_date", LABEL_TAKE_DATE, false, R.drawable.icon_action_new, R.string.sort_take_date_desc, R.drawable.menu_sort_take_date),
		new SNSortInfo("title", LABEL_TITLE, true, R.drawable.icon_larow_title, R.string.sort_title_asc, R.drawable.menu_sort_title),
		new SNSortInfo("date", LABEL_DATE, false, R.drawable.icon_larow_date, R.string.sort_date_desc, R.drawable.selector_browser_forward),
		new SNSortInfo("number", LABEL_NUMBER, true, R.drawable.icon_larow_number, R.string.sort_number_asc, R.drawable.selector_browser_item),

	};
	public String mSortKey;
	public int mLabelKind;
	/**
	 * True for ascending; take_date and date sort descending, while title and number sort
	 * ascending.
	 */
	public boolean mIsAscend;
	public int mResId;
	public int mMsgId;
	public int mMenuResId;

	public SNSortInfo(String sortKey, int labelKind, boolean isAscend, int resId, int msgId, int menuResId) {
		mSortKey = sortKey;
		mLabelKind = labelKind;
		mIsAscend = isAscend;
		mResId = resId;
		mMsgId = msgId;
		mMenuResId = menuResId;
	}

	/**
	 * Starts at 0 when the class loads; nothing here reads the saved preference back, so restoring
	 * it is up to callers of setSortInfoIdx.
	 */
	private static int mSortInfoIdx = 0;
	private static boolean mIsTagListMode = false;
	
	public static int getSortInfoIdx() {
		return mSortInfoIdx;
	}
	
	public static void setSortInfoIdx(int sortInfoIdx) {
		mSortInfoIdx = sortInfoIdx;
		// Values at or beyond the table size fall back to 0; for example, 4 becomes 0.
		if(mSortInfo.length <= mSortInfoIdx) {
			mSortInfoIdx = 0;
		}
	}
	
	public static void setSortInfoIdx(Context context, int sortInfoIdx) {
		setSortInfoIdx(sortInfoIdx);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("sort_idx", mSortInfoIdx);
		editor.commit();
	}
	
	/**
	 * Cycles 0, 1, 2, 3 and back to 0, then saves the new index.
	 */
	public static void toggleSortInfoIdx(Context context) {
		++mSortInfoIdx;
		if(mSortInfo.length <= mSortInfoIdx) {
			mSortInfoIdx = 0;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("sort_idx", mSortInfoIdx);
		editor.commit();
	}

	public static void setTagListMode(boolean isTagListMode) {
		mIsTagListMode = isTagListMode;
	}
	
	public static void setTagListMode(Context context, boolean isTagListMode) {
		setTagListMode(isTagListMode);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("tag_list_mode", mIsTagListMode);
		editor.commit();
	}

	public static String getSortKey() {
		return mSortInfo[mSortInfoIdx].mSortKey;
	}

	public static boolean isAscend() {
		return mSortInfo[mSortInfoIdx].mIsAscend;
	}

	public static int getLabelKind() {
		return mSortInfo[mSortInfoIdx].mLabelKind;
	}

	public static int getResourceId() {
		return mSortInfo[mSortInfoIdx].mResId;
	}

	public static int getMessageId() {
		return mSortInfo[mSortInfoIdx].mMsgId;
	}

	public static int getMenuResourceId() {
		return mSortInfo[mSortInfoIdx].mMenuResId;
	}

	public static boolean isFirst() {
		return mSortInfoIdx == 0;
	}
	/**
	 * SNSortButton.calcIndex reads this to treat the tag entry as the current choice.
	 */
	public static boolean isTagListMode() {
		return mIsTagListMode;
	}
}
