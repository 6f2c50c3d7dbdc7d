/*
 * Lets the user tag several notes at once. It loads the notes whose ids arrive in the intent's
 * "id_list" extra and lists every tag with a check box. On save it links each checked tag, plus an
 * optional typed new tag, to every loaded note through "resolve" rows. All edits go through the
 * shared UnitOfWork, so cancel and reset discard pending changes and save commits them.
 * setupNotesTable must run before refreshListView, because the adapter is built from the notes and
 * the tag-to-notes map it fills. Deleting a tag or importing tags changes the adapter's items, and
 * the check marks are then restored by tag title.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.orm.core.OrderClause;
import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;
import com.orm.core.WhereClause;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * メモ複数選択時の編集画面
 */
public class SNMultipleSelectTagViewActivity extends SNActivityBase {
    @SuppressWarnings("unused")
    private static final String TAG = "SNMultipleSelectTagViewActivity";
    /**
     * Maps each tag id to the selected notes whose "tag" list holds that tag's title; the adapter
     * receives it with the notes and tags.
     */
    private HashMap<Integer, ArrayList<Row>> mNotesTable;
    ArrayList<Row> mSelectedNotes;
    /**
     * Every tag ordered by title, as last read by refreshListView; the import task receives this
     * list.
     */
    ArrayList<Row> mTagObject;
    SNMultipleSelectTagAdapter mAdapter;
    /**
     * Tag chosen by a long press and waiting for the delete dialog's answer; either cancel path
     * sets it back to null.
     */
    Row mProbableDelete;

    View mHeader;
    ListView mListView;
    SNDataField mTextInput;
    Button mButtonCancel, mButtonReset, mButtonSave, mButtonEvernote;
    private final View.OnClickListener mClickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Drops every pending change, including tags marked deleted, before the screen closes
            // without setting a result.
            UnitOfWork.getInstance().discard();
            finish();
        }
    };
    private final View.OnClickListener mClickReset = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Discards pending changes, then reloads the notes and the map from the store and
            // hands them to the existing adapter instead of building a new one.
            UnitOfWork.getInstance().discard();
            setupNotesTable();
            refreshListView(false);

            int num = mListView.getCount();
            // Unchecks every position, including header and footer positions, so the list starts
            // with no tag selected.
            for (int i = 0; i < num; i++) {
                mListView.setItemChecked(i, false);
            }

        }
    };
    private final View.OnClickListener mClickSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Commits pending changes, such as tags marked deleted, before the checked tags and
            // resolve rows are read.
            UnitOfWork.getInstance().save();


            // チェックボックスが入れられているタグを抜き出す
            ArrayList<Row> checked = new ArrayList<Row>();
            SparseBooleanArray array = mListView.getCheckedItemPositions();
            // The sparse array can hold positions whose value is false, so only entries that are
            // true count as checked.
            for (int i = 0; i < array.size(); i++) {
                int key = array.keyAt(i);
                if (array.get(key)) {
                    Row tag = (Row) mListView.getItemAtPosition(key);
                    checked.add(tag);
                }
            }

            // 新タグがあれば処理する
            ArrayList<Row> current = mAdapter.getItems();
            String newTitle = SNGlobal.trim(mTextInput.getText());
            if (!"".equals(newTitle)) {
                Row newTag = null;
                // 新タグを探す
                for (Row tag : current) {
                    // An existing tag with the same title is reused, so typing a title that
                    // already exists never creates a duplicate tag.
                    if (newTitle.equals(tag.getValue("title"))) {
                        newTag = tag; // 既に存在する
                        break;
                    }
                }
                // 既に存在しなければ作成する
                if (newTag == null) {
                    UnitOfWork unit = UnitOfWork.getInstance();
                    Table tagTable = Table.find("tag");
                    newTag = new Row(tagTable, unit);
                    newTag.setValue("title", newTitle);
                    // The new tag is saved at once, before its id is read for the resolve pairs
                    // below.
                    UnitOfWork.getInstance().save();
                }
                // チェックされていなければ追加する
                if (!checked.contains(newTag)) {
                    checked.add(newTag);
                }
            }
            // 選択しているタグを全てのノートに追加する
            Table resolveTable = Table.find("resolve");
            Query query = new Query(resolveTable, null, null);
            ArrayList<Row> all = UnitOfWork.getInstance().query(query);
            // Holds the (note id, tag id) pair of every existing resolve row; Pair compares both
            // values, so lookups match by value.
            HashSet<Pair<Integer, Integer>> allmap = new HashSet<Pair<Integer, Integer>>();
            for (Row resolve : all) {
                allmap.add(new Pair<Integer, Integer>(resolve.getInteger("id_note"), resolve.getInteger("id_tag")));
            }
            for (Row note : mSelectedNotes) {
                for (Row tag : checked) {
                    Pair<Integer, Integer> pair = new Pair<Integer, Integer>(note.getInteger("id"), tag.getInteger("id"));
                    // Only missing links are created. For example, if note 5 already has resolve
                    // (5, 2) and tags 2 and 9 are checked, only (5, 9) is built.
                    if (!allmap.contains(pair)) {
                        // 存在しないresolve
                        Row resolved = new Row(resolveTable, UnitOfWork.getInstance());
                        resolved.setValue("id_note", note.getInteger("id"));
                        resolved.setValue("id_tag", tag.getInteger("id"));
                    }
                }
            }
            UnitOfWork.getInstance().save();
            setResult(RESULT_OK);
            finish();
        }
    };

    private final View.OnClickListener mClickEvernote = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes the current tag list and this activity's listener, which locks the screen
            // while the import runs.
            SNImportTagTask task = new SNImportTagTask(SNMultipleSelectTagViewActivity.this, mTagObject, false, mImportTagListener);
            task.execute();
        }
    };

    final SNImportTagTask.SNImportTagTaskListener mImportTagListener = new SNImportTagTask.SNImportTagTaskListener() {

        // Titles of the tags checked when the import starts; titles are kept because positions
        // change once imported tags are added.
        private HashSet<String> mCheckedMap;

        @Override
        public void onPreExecute() {
            mButtonCancel.setEnabled(false);
            mButtonReset.setEnabled(false);
            // The save button is made unclickable rather than disabled, and onPostExecute reverses
            // exactly this call.
            mButtonSave.setClickable(false);
            mListView.setEnabled(false);
            mTextInput.setEnabled(false);
            mHeader.setEnabled(false);
            mButtonEvernote.setEnabled(false);

            mCheckedMap = buildCheckedMap();
        }

        @Override
        public void onPostExecute(ArrayList<Row> result) {
            mButtonCancel.setEnabled(true);
            mButtonReset.setEnabled(true);
            mButtonSave.setClickable(true);
            mListView.setEnabled(true);
            mTextInput.setEnabled(true);
            mHeader.setEnabled(true);
            mButtonEvernote.setEnabled(true);

            // 取り込んだタグを追加する
            mAdapter.addItems(result);

            // Clears the checks and re-checks each tag whose title was checked before the import,
            // matching the new positions.
            refreshCheck(mCheckedMap);

            mListView.setSelection(0);
        }
    };
    private final View.OnClickListener mClickClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mTextInput.setText("");
        }
    };
    private final SNDataField.OnInputFinishListener mInputFinish = new SNDataField.OnInputFinishListener() {
        @Override
        public void onFinish(SNDataField v, boolean isChanged) {
            // Moving focus to the header takes it away from the text field, and mInputFocusChange
            // then turns the list back on.
            mHeader.requestFocus();

        }
    };
    private final View.OnFocusChangeListener mInputFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // While the field has focus the list is disabled; it is turned back on when focus
            // leaves, for example after input finishes.
            mListView.setEnabled(!hasFocus);   // テキストに入力時は選択を無効にする
        }
    };
    private AdapterView.OnItemLongClickListener mLongClick = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            mProbableDelete = (Row) mListView.getItemAtPosition(position);
            showDeleteDialog();

            // Returning true consumes the long press, so it does not also count as a click that
            // toggles the row's check.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_multiple_select_tag_view);
        // initView must come first, because refreshListView attaches the adapter to mListView,
        // which initView finds.
        initView();
        setupNotesTable();
        // Passing true builds a new adapter; later refreshes pass false and reuse it.
        refreshListView(true);
    }

    private void initView() {
        mButtonCancel = (Button) findViewById(R.id.button_cancel);
        mButtonReset = (Button) findViewById(R.id.button_reset);
        mButtonSave = (Button) findViewById(R.id.button_save);
        // Pads the save label with two full-width spaces on each side to widen the button.
        mButtonSave.setText(String.format("　　%s　　", mButtonSave.getText()));

        mButtonCancel.setOnClickListener(mClickCancel);
        mButtonReset.setOnClickListener(mClickReset);
        mButtonSave.setOnClickListener(mClickSave);

        mListView = (ListView) findViewById(R.id.editor_tag_list);
        // Multiple choice lets getCheckedItemPositions report every checked tag for save, delete
        // and import.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setFocusableInTouchMode(false);
        mListView.setOnItemLongClickListener(mLongClick);

        View header = View.inflate(this, R.layout.m_listview_multi_select_header, null);

        mTextInput = (SNDataField) header.findViewById(R.id.editor_tag_input);
        mTextInput.setOnClearButtonListener(mClickClear);
        mTextInput.setOnInputFinishListener(mInputFinish);
        mTextInput.setOnFocusChangeListener(mInputFocusChange);

        // The header carries no data and cannot be selected, so getItemAtPosition returns null at
        // its position, as refreshCheck expects.
        mListView.addHeaderView(header, null, false);

        View footer = View.inflate(this, R.layout.m_listview_multi_select_footer_last, null);
        SNEvernoteManager manager = new SNEvernoteManager(this);
        // The footer holding the import button is added only when the account manager reports an
        // enabled account.
        if (manager.isAcountEnable())
            mListView.addFooterView(footer, null, false);
        mButtonEvernote = (Button) footer.findViewById(R.id.multi_select_evernote);
        mButtonEvernote.setOnClickListener(mClickEvernote);
        mHeader = findViewById(R.id.multi_select_header);
        mHeader.requestFocus();

    }


    /**
     * Reads the selected notes and builds mNotesTable; refreshListView and the reset handler
     * depend on both being current.
     */
    final void setupNotesTable() {
        ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra("id_list");
        final WhereClause where;
        if (!ids.isEmpty()) {
            int num = ids.size();
            String where_query = "id IN(";
            // Despite its name, the flag is true once a placeholder has been written, so a
            // separator goes before every placeholder but the first; ids [3, 7] give "id IN(?,
            // ?)".
            boolean isFirst = false;
            for (int i = 0; i < num; i++) {
                if (isFirst) where_query += ", ";
                where_query += "?"; // ids[i]
                isFirst = true;
            }
            where_query += ")";
            where = WhereClause.create(where_query, ids.toArray());
        } else {
            where = null;
        }

        Table noteTable = Table.find("note");
        OrderClause[] noteOrders = new OrderClause[]{new OrderClause("title", true)};
        Query noteQuery = new Query(noteTable, where, noteOrders);
        mSelectedNotes = UnitOfWork.getInstance().query(noteQuery);
        mNotesTable = new HashMap<Integer, ArrayList<Row>>();
        Table tagTable = Table.find("tag");
        OrderClause[] tagOrders = new OrderClause[]{new OrderClause("title", true)};
        Query tagQuery = new Query(tagTable, null, tagOrders);
        ArrayList<Row> tags = UnitOfWork.getInstance().query(tagQuery);

        // Every tag gets an entry, so a tag on none of the selected notes maps to an empty list,
        // not to a missing key.
        for (Row tag : tags) {
            ArrayList<Row> noteOfTag = mNotesTable.get(tag.getInteger("id"));
            if (noteOfTag == null) {
                noteOfTag = new ArrayList<Row>();
                mNotesTable.put(tag.getInteger("id"), noteOfTag);
            }
            for (Row note : mSelectedNotes) {
                // A note matches a tag by title held in its "tag" list, not by a resolve row.
                if (note.getList("tag").contains(tag.getValue("title"))) {
                    noteOfTag.add(note);
                }
            }
        }
    }

    /**
     * With force false the existing mAdapter is updated, so the first call must pass true or
     * mAdapter is still null.
     */
    final void refreshListView(boolean force) {
        Table tagTable = Table.find("tag");
        OrderClause[] tagOrders = new OrderClause[]{new OrderClause("title", true)};
        Query tagQuery = new Query(tagTable, null, tagOrders);
        mTagObject = UnitOfWork.getInstance().query(tagQuery);
        if (force) {
            mAdapter = new SNMultipleSelectTagAdapter(this, mTagObject, mSelectedNotes, mNotesTable);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setItems(mTagObject, mSelectedNotes, mNotesTable);
        }
    }


    final void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.dialog_label_confirm));
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(
                R.layout.m_dialog_with_check_and_button,
                (ViewGroup) this.findViewById(android.R.id.content),
                false);

        TextView text = (TextView) layout.findViewById(R.id.dialog_txt_view);

        Button delete = (Button) layout.findViewById(R.id.dialog_button_delete);
        delete.setText(R.string.action_delete);
        LinearLayout buttonParent = (LinearLayout) layout.findViewById(R.id.dialog_button);
        Button cancel = (Button) layout.findViewById(R.id.dialog_button_cancel);

        cancel.setText(R.string.action_cancel);
        text.setText(getString(R.string.multi_select_edit_delete_tag));
        // Below API level 26 the builder's own positive and negative buttons are used, and the
        // layout's button row is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            builder.setCancelable(true);

            delete.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            buttonParent.setVisibility(View.GONE);

            builder.setPositiveButton(getString(R.string.action_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mProbableDelete != null) {
                        UnitOfWork.getInstance().markDeleted(mProbableDelete);
                        // Checked titles are captured before the adapter removes the row, because
                        // the removal shifts every later position.
                        HashSet<String> checkedMap = buildCheckedMap();
                        mAdapter.remove(mProbableDelete);
                        for (Row note : mSelectedNotes) {
                            List<String> tags = note.getList("tag");
                            // Removes the deleted title from each selected note's in-memory tag
                            // list, so the notes no longer list it.
                            tags.remove(mProbableDelete.getString("title"));
                        }
                        refreshCheck(checkedMap);
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mProbableDelete = null;
                }
            });


        } else {
            builder.setCancelable(false);
            delete.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);

            buttonParent.setVisibility(View.VISIBLE);
        }
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        showDialog(dialog);

        // The layout buttons get their handlers after the dialog is created, because the delete
        // handler must dismiss that dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (dialog != null) {
                        if (mProbableDelete != null) {
                            UnitOfWork.getInstance().markDeleted(mProbableDelete);
                            // Same steps as the older-API delete button: capture titles, remove
                            // the row, strip the title from the notes, then restore checks.
                            HashSet<String> checkedMap = buildCheckedMap();
                            mAdapter.remove(mProbableDelete);
                            for (Row note : mSelectedNotes) {
                                List<String> tags = note.getList("tag");
                                tags.remove(mProbableDelete.getString("title"));
                            }
                            refreshCheck(checkedMap);
                        }
                        dialog.dismiss();
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mProbableDelete = null;
                    dialog.dismiss();
                }
            });

            // The dialog's own positive and negative buttons are hidden, so only the layout's pair
            // is shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Collects the titles of the checked tags. Positions with a false value are skipped; the
     * header and footer can't be checked, so each position read here holds a tag row.
     */
    final HashSet<String> buildCheckedMap() {
        HashSet<String> checkedMap = new HashSet<String>();
        SparseBooleanArray array = mListView.getCheckedItemPositions();
        for (int i = 0; i < array.size(); i++) {
            int key = array.keyAt(i);
            if (array.get(key)) {
                Row tag = (Row) mListView.getItemAtPosition(key);
                // Titles are kept instead of positions, so the set remains valid after rows are
                // added or removed.
                checkedMap.add(tag.getString("title"));
            }
        }
        return checkedMap;
    }

    /**
     * Rebuilds the check state from a title set, so checks follow their tags after the positions
     * shift.
     */
    final void refreshCheck(HashSet<String> checkedMap) {
        // チェックをいったん解除する
        mListView.clearChoices();

        // もとにもどす
        int count = mListView.getCount();
        for (int i = 0; i < count; i++) {
            Row tag = (Row) mListView.getItemAtPosition(i);
            // The header and footer carry null data, so their positions are skipped rather than
            // cast and read.
            if (tag != null)
                mListView.setItemChecked(i, checkedMap.contains(tag.getString("title")));


        }
    }
}
