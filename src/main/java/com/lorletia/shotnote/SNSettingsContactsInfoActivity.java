/*
 * Contact detail screen for picking an e-mail address: it reads the contact id from the "id"
 * intent extra, shows the contact's photo or a default icon, the name, and that contact's e-mail
 * addresses. Tapping a row finishes with RESULT_OK and the address in the "mail" extra; the cancel
 * button finishes without setting a result, leaving the default canceled one. Both lookups use
 * managedQuery, so the cursors' lifecycle is left to the activity.
 */
package com.lorletia.shotnote;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * [画面] 連絡先選択画面
 */
public class SNSettingsContactsInfoActivity extends SNActivityBase {

    /**
     * One list row: a display label for the address type and the address itself.
     */
    static class EmailElement {
        public String type;
        public String address;

        final SNSettingsContactsInfoActivity activity;

        EmailElement(SNSettingsContactsInfoActivity activity) {
            this.activity = activity;
        }
    }

    private Button mReturn;
    private ImageView mPhoto;
    private TextView mName;
    ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_contacts_info);

        Intent it = getIntent();

        // Must be a numeric contact id string; Long.parseLong below throws for a missing or
        // non-numeric value, ending onCreate.
        String id = it.getStringExtra("id");

        mReturn = (Button) findViewById(R.id.buttonCancel);
        mReturn.setOnClickListener(mClickReturn);
        // Integer.MAX_VALUE effectively lifts any maximum width on the button.
        mReturn.setMaxWidth(Integer.MAX_VALUE);

        mPhoto = (ImageView) findViewById(R.id.imageView1);
        mName = (TextView) findViewById(R.id.textView_str);
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setOnItemClickListener(mItemClickListener);

        // IDから連絡先の画像を取得してセット
        {
            long ins_id = Long.parseLong(id);
            Uri uri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, ins_id);

            InputStream in = ContactsContract.Contacts
                    .openContactPhotoInputStream(getContentResolver(),
                            uri);

            // openContactPhotoInputStream returns null when the contact has no photo, so the blue
            // contacts icon is shown instead.
            if (in == null) {
                mPhoto.setImageResource(R.drawable.ic_contacts_blue);
            } else {
                Bitmap b = BitmapFactory.decodeStream(in);
                mPhoto.setImageBitmap(b);
            }
        }

        // 名前の取得
        String _last = null;
        String _first = null;

        // Selects this contact's structured-name rows; if several exist, the loop keeps the given
        // and family names of the last row.
        Cursor c = managedQuery(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.MIMETYPE + " = ? AND "
                        + ContactsContract.Data.CONTACT_ID + " = ?",
                new String[]{
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        id}, null);
        while (c.moveToNext()) {
            _first = c.getString(c
                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            _last = c.getString(c
                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        }

        // Missing names become empty so the joins below never print "null".
        if (_first == null) {
            _first = "";
        }
        if (_last == null) {
            _last = "";
        }

        // Only the exact ja_JP locale puts the family name first. With family "B" and given "A"
        // this shows "B A" there and "A B" elsewhere; an empty leading part adds no space, so a
        // given name alone in Japan shows as "A".
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            //日本の場合はロケール設定
            mName.setText((_last.equals("") ? "" : (_last + " "))
                    + _first); // 姓、名の順
        } else {
            mName.setText((_first.equals("") ? "" : (_first + " "))
                    + _last); // 名、姓の順
        }

        // メールアドレスの取得
        ArrayList<EmailElement> elements = new ArrayList<>();

        // Same contact id as the name query; rows with a null or empty address are skipped below.
        c = managedQuery(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{id},
                null);

        while (c.moveToNext()) {
            String address = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            String type = null;

            if (address != null && !address.equals("")) {
                int type_no = c.getInt(c
                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                // Custom types show the user-entered LABEL column; work and mobile map to their
                // own strings, home uses MAIL_DEFAULT, and every other type falls back to
                // MAIL_OTHER.
                switch (type_no) {
                    case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                        type = c.getString(c
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                        type = getString(R.string.MAIL_WORK);
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                        type = getString(R.string.MAIL_DEFAULT);
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                        type = getString(R.string.MAIL_MOBILE);
                        break;
                    default:
                        type = getString(R.string.MAIL_OTHER);
                        break;
                }


                EmailElement data = new EmailElement(this);
                data.address = address;
                data.type = type;
                elements.add(data);
            }
        }

        EmailListAdapter adapter = new EmailListAdapter(this, elements);
        mListView.setAdapter(adapter);

        // With no usable address the list is hidden and the no-data text shown, so nothing can be
        // picked.
        if (elements.size() <= 0) {
            mListView.setVisibility(View.GONE);
            findViewById(R.id.textViewNoData).setVisibility(View.VISIBLE);
        }

    }

    private final View.OnClickListener mClickReturn = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            finish();
        }
    };

    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // getItemAtPosition goes through the adapter's getItem, so the tapped row's
            // EmailElement is returned.
            EmailElement data = (EmailElement) mListView.getItemAtPosition(position);

            Intent it = new Intent();
            it.putExtra("mail", data.address);
            setResult(RESULT_OK, it);
            finish();
        }
    };

    /**
     * The list is taken from a raw ArrayList, so it must hold only EmailElement objects for
     * getItem to work.
     */
    static class EmailListAdapter extends BaseAdapter {

        final SNSettingsContactsInfoActivity activity;
        private ArrayList<EmailElement> mElements;

        public EmailListAdapter(SNSettingsContactsInfoActivity activity, ArrayList elements) {
            this.activity = activity;
            mElements = elements;

        }

        /**
         * リストの要素数を返す
         */
        @Override
        public int getCount() {
            return mElements.size();
        }

        /**
         * リストの項目を返す
         */
        @Override
        public EmailElement getItem(int position) {
            return mElements.get(position);
        }


        /**
         * 一覧に表示されるセル内のViewを作成する.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each row is inflated from row_email and filled with its element's type label and
            // address.
            View view = View.inflate(activity, R.layout.row_email,
                    null);

            EmailElement data = getItem(position);

            // データセット
            TextView typeLabel = (TextView) view
                    .findViewById(R.id.typeLabel);
            typeLabel.setText(data.type);

            // データセット
            TextView address = (TextView) view
                    .findViewById(R.id.address);
            address.setText(data.address);


            return view;
        }

        /**
         * The id handed to onItemClick is therefore the row index.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

}
