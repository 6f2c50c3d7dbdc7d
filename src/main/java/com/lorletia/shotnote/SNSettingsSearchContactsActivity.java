/*
 * Builds a searchable contact list from the structured-name rows of the contacts provider.
 * initContactsList turns each named row into a ContactInfo with a sort key, a phonetic reading and
 * a section key, keeps them all in mContactAll, and shows a sorted copy. Each text change filters
 * mContactAll by word prefixes, re-sorts the result with sortContacts, and hands it to
 * ContactsAdapter.setItems, which rebuilds the map from positions to section headers. Tapping a
 * contact opens the details screen with request 13, and an OK result is passed back to this
 * activity's caller with its "mail" extra.
 */
package com.lorletia.shotnote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletia.shotnote.SNDataField.OnInputFinishListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SNSettingsSearchContactsActivity extends SNActivityBase {

	/**
	 * Tests whether the first character of a sort key is a letter.
	 */
	private static final String MATCH_ALPHA = "^[a-zA-Z]+$";
	/**
	 * Matches digits, space and ASCII punctuation; the comparator uses it to tell names that start
	 * with a letter from names that start with a digit or sign.
	 */
	private static final String MATCH_NUMBER_AND_SIGN = "^[0-9 -/:-@\\[-\\`\\{-\\~]+$";

	ListView mListView;

	ContactsAdapter mAdapter;

	/**
	 * Holds every named contact read at startup; filtering always starts from this list, never
	 * from the adapter's current subset.
	 */
	ArrayList<ContactInfo> mContactAll = new ArrayList<ContactInfo>();

	SNDataField mEditText;

	View mNoResults;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_contacts);

		mListView = (ListView) findViewById(R.id.contact_listview);
		mListView.setOnItemClickListener(mItemClickListener);

		View view = View.inflate(this, R.layout.search_contacts_header, null);
		mListView.setFocusableInTouchMode(false);
		// The search field sits in a list header, so list positions are shifted by one and
		// position 0 is the header.
		mListView.addHeaderView(view);

		mEditText = (SNDataField) view.findViewById(R.id.etext);
		mEditText.setOnClearButtonListener(mClickClear);
		mEditText.setOnInputFinishListener(mFinish);
		mEditText.addTextChangeListener(mTextChange);

		mNoResults = findViewById(R.id.search_contacts_no_results);
		initContactsList();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 13 is the contact details screen; on OK its mail extra becomes this activity's
		// result and the search closes.
		case 13:
			if (RESULT_OK == resultCode) {
				Intent intent = new Intent();
				intent.putExtra("mail", data.getStringExtra("mail"));
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	private void initContactsList() {
		ArrayList<ContactInfo> temp = new ArrayList<ContactInfo>();
		Uri contactUri = ContactsContract.Data.CONTENT_URI;
		String[] projection = null;
		String selection = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ?";
		String[] selectionArgs = {
			ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
		String sortOrder = null;

		Cursor contactIDCur = managedQuery(contactUri, projection, selection, selectionArgs, sortOrder);

		while (contactIDCur.moveToNext()) {
			ContactInfo ci = new ContactInfo(this);
			ci.id = contactIDCur.getString(contactIDCur
					.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID));
			ci.familyName = contactIDCur.getString(contactIDCur
					.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			ci.givenName = contactIDCur.getString(contactIDCur
					.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));

			// Missing name parts become empty strings, so later equals, concatenation and
			// regionMatches calls never receive null.
			if (ci.familyName == null) {
				ci.familyName = "";
			}
			if (ci.givenName == null) {
				ci.givenName = "";
			}

			if (ci.givenName.equals("") && ci.familyName.equals("")) {
				continue;
			}

			String phoneticFamilyName = contactIDCur
					.getString(contactIDCur
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
			String phoneticGivenName = contactIDCur.getString(contactIDCur
					.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));

			if (phoneticFamilyName == null) {
				phoneticFamilyName = "";
			}
			if (phoneticGivenName == null) {
				phoneticGivenName = "";
			}

			// The sort key is "family given", or the given name alone when the family name is
			// empty; for example, Ito and Ken give "Ito Ken". Either way the key is non-empty,
			// which the substring(0, 1) calls rely on.
			if (ci.familyName.equals("")) {
				ci.sort = ci.givenName;
			} else {
				ci.sort = ci.familyName + " " + ci.givenName;
			}

			ci.phonetic = phoneticFamilyName + phoneticGivenName;

			// A key that starts with a letter passes the whole key, upper-cased, as the section
			// input; any other key passes "#", the same label the adapter gives SNSectionInfo.
			ci.forSection = ci.sort.substring(0, 1).matches(MATCH_ALPHA)
					? ci.sort.toUpperCase()
					: "#";

			if (ci.familyName.equals("") && ci.givenName.equals("")) {
				continue;
			}
			mContactAll.add(ci);
			temp.add(ci);
		}

		// Only the displayed copy is sorted; mContactAll keeps reading order.
		sortContacts(temp);

		mAdapter = new ContactsAdapter(this, this, temp);
		mListView.setAdapter(mAdapter);

		if (mAdapter.getCount() > 0) {
			mNoResults.setVisibility(View.GONE);
		} else {
			mNoResults.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sorts in place by the sort key, ignoring case, with two overrides; used for the initial list
	 * and for each filtered list.
	 */
	final void sortContacts(ArrayList<ContactInfo> source) {
		Collections.sort(source, new Comparator<ContactInfo>() {

			public int compare(ContactInfo c1, ContactInfo c2) {
				int result = c1.sort.compareToIgnoreCase(c2.sort);
				String c1Section = c1.sort.substring(0, 1);
				String c2Section = c2.sort.substring(0, 1);
				// Letters come before digits and signs; names starting with neither are ordered by phonetic reading
				if ((c1Section.matches(MATCH_ALPHA) && c2Section.matches(MATCH_NUMBER_AND_SIGN))
						|| (c1Section.matches(MATCH_NUMBER_AND_SIGN) && c2Section.matches(MATCH_ALPHA))) {
					// Flipping the sign puts the name that starts with a letter first, although
					// digits and signs come before letters in character order; for example, "Abe"
					// against "3M" compares positive, becomes negative, and "Abe" sorts first.
					result *= -1;
				} else {
					// For two such keys the sort key is ignored: a contact with a phonetic reading
					// comes before one without, and two with readings compare by reading.
					if (!c1Section.matches(MATCH_ALPHA) && !c2Section.matches(MATCH_ALPHA)) {
						if (c1.phonetic.equals("") && !c2.phonetic.equals("")) {
							result = 1;
						} else if (!c1.phonetic.equals("") && c2.phonetic.equals("")) {
							result = -1;
						} else {
							result = c1.phonetic.compareToIgnoreCase(c2.phonetic);
						}
					}
				}
				return result;
			}
		});

	}

	/**
	 * Holds one contact row; initContactsList fills the fields directly, and the activity
	 * reference is not read here.
	 */
	static class ContactInfo {

		final SNSettingsSearchContactsActivity activity;

		public ContactInfo(SNSettingsSearchContactsActivity activity) {
			this.activity = activity;
		}

		public String forSection;
		public String sort;
		public String phonetic;
		public String id;
		public String familyName;
		public String givenName;
	}

	private final OnClickListener mClickClear = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mEditText.setText("");
		}
	};

	private final OnInputFinishListener mFinish = new OnInputFinishListener() {

		@Override
		public void onFinish(SNDataField mDataField, boolean isURIFocus) {
			if (!isURIFocus) {
				return;
			}
			mDataField.hideSoftInput();
		}

	};

	private final TextWatcher mTextChange = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String string = s.toString();
			// Splits on the same space and punctuation set as MATCH_NUMBER_AND_SIGN. An empty
			// query gives one empty word, which matches every contact because a zero-length
			// regionMatches is true; empty words from adjacent separators match in the same way.
			String[] words = string.split("[ -/:-@\\[-\\`\\{-\\~]");
			ArrayList<ContactInfo> temp = new ArrayList<ContactInfo>();
			for (ContactInfo eachContact : mContactAll) {
				boolean match = true;
				// A contact stays only if every word is a case-insensitive prefix of its family or
				// given name; for example, "ke it" keeps given Ken, family Ito, and a word longer
				// than both names fails.
				for (String eachWord : words) {
					if (!eachWord.regionMatches(true, 0, eachContact.familyName, 0, eachWord.length())
							&& !eachWord.regionMatches(true, 0, eachContact.givenName, 0, eachWord.length())) {
						match = false;
						break;
					}
				}
				if (match) {
					temp.add(eachContact);
				}
			}
			sortContacts(temp);
			// setItems replaces the list and rebuilds the header map, so headers follow the new
			// positions.
			mAdapter.setItems(temp);
			if (mAdapter.getCount() > 0) {
				mNoResults.setVisibility(View.GONE);
			} else {
				mNoResults.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	static class ContactsAdapter extends BaseAdapter {

		final SNSettingsSearchContactsActivity activity;

		private LayoutInflater mInflater;
		private List<ContactInfo> mList;

		private SNSectionInfo mSectionInfo;
		private HashMap<Integer, String> mSectionMap;

		@SuppressWarnings("deprecation")
		public ContactsAdapter(SNSettingsSearchContactsActivity activity, Context context, List data) {
			this.activity = activity;
			mList = data;

			mSectionInfo = new SNSectionInfo(null, 1, "#");

			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			refreshSectionMap();
		}

		public int getCount() {
			return mList.size();
		}

		public ContactInfo getItem(int position) {
			return mList.get(position);
		}

		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mVh;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.search_contacts_item, parent, false);
				mVh = new ViewHolder(this);
				mVh.section_header = (TextView) convertView.findViewById(R.id.sns_section_header);
				mVh.name = (TextView) convertView.findViewById(R.id.contact_name);
				convertView.setTag(mVh);
			} else {
				mVh = (ViewHolder) convertView.getTag();
			}

			// Positions with a label in mSectionMap show the header above the name, and all others
			// hide it, which also clears a header left on a recycled row.
			String header = mSectionMap.get(position);
			if (header != null) {
				mVh.section_header.setText(header);
				mVh.section_header.setVisibility(View.VISIBLE);
				mVh.section_header.setClickable(false);

			} else {
				mVh.section_header.setVisibility(View.GONE);
			}

			String givenName = getItem(position).givenName;
			String familyName = getItem(position).familyName;

			// The Japan locale shows the family name first and other locales the given name first;
			// a space is added only after a non-empty leading part.
			Locale locale = Locale.getDefault();
			if (locale.equals(Locale.JAPAN)) {
				if (!familyName.equals("")) {
					familyName += " ";
				}
				mVh.name.setText(familyName + givenName);
			} else {
				if (!givenName.equals("")) {
					givenName += " ";
				}
				mVh.name.setText(givenName + familyName);
			}
			return convertView;
		}

		static class ViewHolder {

			final ContactsAdapter adapter;

			ViewHolder(ContactsAdapter adapter) {
				this.adapter = adapter;
			}
			TextView section_header;
			TextView name;
		}

		/**
		 * Walks the list in order and records a header only at positions where getSectionLabel
		 * returns non-null; it must run after every change to mList.
		 */
		private void refreshSectionMap() {
			mSectionMap = new HashMap<Integer, String>();

			if (mSectionInfo == null) {
				return;
			}

			final int length = mList.size();
			for (int i = 0; i < length; i++) {
				String name = mList.get(i).forSection;
				String header = mSectionInfo.getSectionLabel(name);
				if (header != null) {
					mSectionMap.put(i, header);
				}
			}
		}

		public void setItems(ArrayList<ContactInfo> items) {
			mList = items;
			refreshSectionMap();
			notifyDataSetChanged();
		}
		/**
		 * Item ids are list positions, so they change whenever the filter changes.
		 */
		public long getItemId(int position) {
			return position;
		}
	}

	private final OnItemClickListener mItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition counts the header view, which has no data item and returns null,
			// so a tap on the search header opens nothing.
			ContactInfo con = (ContactInfo) mListView.getItemAtPosition(position);
			if (con == null) {
				return;
			}
			// Only the contact id is passed; the mail address comes back through onActivityResult
			// under request 13.
			Intent intent = new Intent(SNSettingsSearchContactsActivity.this, SNSettingsContactsInfoActivity.class);
			intent.putExtra("id", con.id);
			startActivityForResult(intent, 13);
		}
	};
}
