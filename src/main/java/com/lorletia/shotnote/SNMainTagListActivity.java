/*
 * Shows the notes that carry one tag, or the notes with no tag when the launching intent's "unset"
 * extra is true, and lets the user open, delete, search, multi-select or re-sort them. initView
 * turns the intent extras into a filter (mPredicateString and mBindArgs) before the first
 * refreshListView, which queries the note table with that filter and the current sort, then either
 * builds a new adapter or refills the existing one and rebuilds mIdList. The search and
 * multi-select screens are started for results 16 and 17 with the same filter, and
 * keepCurrentNoteId marks that onResume should refresh. The camera action does not open a camera
 * here; it finishes this screen with a "camera" extra in its result.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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

//**********************************************************************************************************************************************************************
// メイン画面クラス
//**********************************************************************************************************************************************************************
public class SNMainTagListActivity extends SNActivityBase {
    // タグ
    @SuppressWarnings("unused")
    private static final String TAG = SNMainTagListActivity.class.getSimpleName();


    /**
     * Created by the first refreshListView with isRebuildAdapter true; refreshes with false,
     * removeObject and getCurrentNoteId all assume it already exists.
     */
    private SNMainListAdapter mAdapter;
    private FrameLayout mHeader;


    ListView mListView;
    /**
     * Note ids in the order the list shows them, sent to the detail screen; rebuilt after every
     * refresh and delete so it matches the adapter.
     */
    ArrayList<Integer> mIdList = new ArrayList<>();
    /**
     * Id of the top visible note when search or multi-select was opened, or -1 if the list was
     * empty; onResume scrolls back to it.
     */
    private int mKeptCurrentNoteId = -1;
    /**
     * Set only by keepCurrentNoteId and cleared by every refreshListView, so if onActivityResult
     * (which Android runs before onResume) already refreshed, onResume does not refresh again.
     */
    private boolean mIsNeedRefresh = false;
    private SNSlider mSlider;

    /**
     * Id of the note opened in the detail screen; onNewIntent compares it with the returned id and
     * then resets it to -1.
     */
    int mKeptSelectedNoteId = -1;
    /**
     * Filter and its bind values, set once in initView and passed unchanged to the search and
     * multi-select screens.
     */
    String mPredicateString;
    ArrayList<String> mBindArgs = new ArrayList<>();

    /**
     * List position that was long-pressed; the delete dialog reads the row at this position only
     * when the user confirms.
     */
    int mProbableDeletePosition;
    private boolean mIsUnset;
    /**
     * Handles a sort chosen from the sort button's menu: stores the chosen index, shows its
     * message and rebuilds the list with no particular note kept in view.
     */
    private SNSortButton.SNSortButtonListener mSortButtonListener = new SNSortButton.SNSortButtonListener()
    {

        @Override
        public void onSortMenuPressed(int menuId, boolean isTagListMode) {
            SNSortInfo.setSortInfoIdx(SNMainTagListActivity.this, menuId);
            SNGlobal.toast(SNMainTagListActivity.this, getString(SNSortInfo.getMessageId()));
            refreshListView(-1, true, 0);
        }
    };


    //**********************************************************************************************************************************************************************
    // Lifecycle Methods
    //**********************************************************************************************************************************************************************
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_tag_list_view);

        initView();

		// Must follow initView, because the query uses the filter that initView builds, and
		// because the rebuild creates the adapter.
		refreshListView(-1, true, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableClickableCtrlView();

		// True only after search or multi-select was opened and no refresh has run since; the
		// refill keeps the adapter and its scroll position.
		if (mIsNeedRefresh) {
            refreshListView(mKeptCurrentNoteId, false, 0);
        }
    }

    protected void onNewIntent(Intent intent) {
        // Kind 0 reports a return from the detail screen with the note it ended on, and kind 1
        // asks for a plain refill; any other kind, including a missing extra (-1), refreshes
        // nothing.
        int kind = intent.getIntExtra("LIST_VIEW_UPDATE_KIND", -1);
        int noteId = intent.getIntExtra("id", -1);

        switch (kind) {
            case 0:
                // If the user moved to another note in the detail screen, the list is rebuilt with
                // that note one row below the top: for index 5 and top 1, row 4 becomes the first
                // visible row.
                if (mKeptSelectedNoteId != noteId) {
                    refreshListView(noteId, true, 1);
                } else {
                    refreshListView(noteId, false, 0);
                }
                break;

            case 1:
                refreshListView(noteId, false, 0);
                break;

            default:
                break;
        }
        // Reset so a later intent is not compared with a stale selection.
        mKeptSelectedNoteId = -1;

        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 16:
                // Returning from search refills the current adapter without moving the scroll
                // position.
                refreshListView(-1, false, 0);
                break;

            case 17:
                // Multi-select may return no intent; this return also skips
                // super.onActivityResult.
                if (intent == null)
                {
                    return;
                }
                // Rebuilds the list and scrolls to the note id that multi-select returned.
                refreshListView(intent.getIntExtra("id", -1), true, 0);
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Cleared and inflated again on every call so the sort item's icon follows the current
        // sort setting.
        menu.clear();
        getMenuInflater().inflate(R.menu.main_tag_list_menu, menu);
        menu.findItem(R.id.menu_sort_switch).setIcon(SNSortInfo.getMenuResourceId());

        return true;
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_search:
                new SNClickListener() {
                    @Override
                    protected void onClick_(View v) {
                        Intent intent = new Intent(SNMainTagListActivity.this, SNSearchViewActivity.class);
                        intent.putExtra("predicateString", mPredicateString);
                        intent.putExtra("bindArgs", mBindArgs);
                        startActivityForResult(intent, 16);
                        keepCurrentNoteId();
                        // Registered views stay unclickable until enableClickableCtrlView runs in
                        // onResume, or until the 5000 ms passed here run out.
                        disableClickableCtrlView(5000L);
                    }
                }.onClick(null);
                break;

            case R.id.menu_multiple_select:
                new SNClickListener() {
                    @Override
                    protected void onClick_(View v) {
                        Intent intent = new Intent(SNMainTagListActivity.this, SNMultipleSelectViewActivity.class);
                        intent.putExtra("predicateString", mPredicateString);
                        intent.putExtra("bindArgs", mBindArgs);
                        intent.putExtra("id", getCurrentNoteId());
                        startActivityForResult(intent, 17);
                        keepCurrentNoteId();
                        disableClickableCtrlView(5000L);
                    }
                }.onClick(null);
                break;

            case R.id.menu_sort_switch:
                new SNClickListener() {
                    @Override
                    protected void onClick_(View v) {
                        SNSortInfo.toggleSortInfoIdx(SNMainTagListActivity.this);
                        SNGlobal.toast(SNMainTagListActivity.this, getString(SNSortInfo.getMessageId()));
                        refreshListView(-1, true, 0);
                    }
                }.onClick(null);
                break;

            case R.id.menu_camera:
                new SNClickListener() {
                    @Override
                    protected void onClick_(View v) {
                        // A storage check comes first; the three not-enough-space cases show a
                        // dialog, and any other result finishes this screen with RESULT_OK and
                        // camera=true.
                        switch (SNDataManager.checkStorageForPhoto(SNMainTagListActivity.this)) {
                            case INTERNAL_FULL:
                                showNotEnoughSpaceToTakePhotos(R.string.dialog_title_internal_full, R.string.dialog_message_internal_full);
                                break;

                            case EXTERNAL_FULL:
                                showNotEnoughSpaceToTakePhotos(R.string.dialog_title_internal_full, R.string.dialog_message_external_full);
                                break;

                            case EXTERNAL_NOT_AVAILABLE:
                                // A title of -1 makes showNotEnoughSpaceToTakePhotos leave out the
                                // title.
                                showNotEnoughSpaceToTakePhotos(-1, R.string.dialog_message_external_not_available);
                                break;

                            default:
                                Intent intent = new Intent();
                                intent.putExtra("camera", true);
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                        }
                    }
                }.onClick(null);
                break;

        }
        return true;
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.main_list_view);
        mListView.setOnItemClickListener(new SNItemClickListener() {
            @Override
            public void onItemClick_(AdapterView<?> parent, View v, int position, long id) {

                ListView listview = (ListView)parent;
                Row item = (Row)listview.getItemAtPosition(position);

                // A note with a missing image file is not opened; the user sees a corrupt-data
                // message instead.
                if (!SNDataManager.isAllImageExists(SNMainTagListActivity.this, item)) {
                    SNGlobal.toastSimple(SNMainTagListActivity.this, R.string.message_corrupt_data);
                    return;
                }

                Intent intent = new Intent(SNMainTagListActivity.this, SNDetailAndEditViewActivity.class);
                intent.putExtra("DETAIL_AND_EDIT_VIEW_START_KIND", 3);
                intent.putExtra("id", item.getInteger("id"));
                // The id list lets the detail screen move through the notes in this list's order.
                intent.putExtra("id_list", mIdList);
                // Remembered so onNewIntent can tell whether the detail screen came back on a
                // different note.
                mKeptSelectedNoteId = item.getInteger("id");
                startActivity(intent);
                disableClickableCtrlView(5000L);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Stored here because the dialog reads the row later, when the user confirms.
                mProbableDeletePosition = position;
                showDeleteDialog();
                return true;
            }
        });


        SNSortButton sortButton = (SNSortButton)findViewById(R.id.sortButton);
        // A plain tap toggles between sort settings; choices from the button's menu go through
        // mSortButtonListener.
        sortButton.setOnClickListener(new SNClickListener() {
            @Override
            protected void onClick_(View v) {
                SNSortInfo.toggleSortInfoIdx(SNMainTagListActivity.this);
                SNGlobal.toast(SNMainTagListActivity.this, getString(SNSortInfo.getMessageId()));
                refreshListView(-1, true, 0);
            }
        });
        sortButton.setParentView((FrameLayout)findViewById(R.id.sort_switch_and_board));
        sortButton.setListener(mSortButtonListener);
        sortButton.setIconView((ImageView)findViewById(R.id.sort_icon));

        ImageButton createTakePictureButton = (ImageButton)findViewById(R.id.take_picture_button);
        createTakePictureButton.setOnClickListener(new SNClickListener() {
            @Override
            protected void onClick_(View v) {
                switch (SNDataManager.checkStorageForPhoto(SNMainTagListActivity.this)) {
                    case INTERNAL_FULL:
                        showNotEnoughSpaceToTakePhotos(R.string.dialog_title_internal_full, R.string.dialog_message_internal_full);
                        break;

                    case EXTERNAL_FULL:
                        showNotEnoughSpaceToTakePhotos(R.string.dialog_title_internal_full, R.string.dialog_message_external_full);
                        break;

                    case EXTERNAL_NOT_AVAILABLE:
                        showNotEnoughSpaceToTakePhotos(-1, R.string.dialog_message_external_not_available);
                        break;

                    default:
                        Intent intent = new Intent();
                        intent.putExtra("camera", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }
            }
        });

        ImageButton searchButton = (ImageButton)findViewById(R.id.search_button);
        searchButton.setOnClickListener(new SNClickListener() {
            @Override
            protected void onClick_(View v) {
                Intent intent = new Intent(SNMainTagListActivity.this, SNSearchViewActivity.class);
                intent.putExtra("predicateString", mPredicateString);
                intent.putExtra("bindArgs", mBindArgs);
                startActivityForResult(intent, 16);
                keepCurrentNoteId();
                disableClickableCtrlView(5000L);
            }
        });

        ImageButton multiple_selectButton = (ImageButton)findViewById(R.id.select_button);
        multiple_selectButton.setOnClickListener(new SNClickListener() {
            @Override
            protected void onClick_(View v) {
                Intent intent = new Intent(SNMainTagListActivity.this, SNMultipleSelectViewActivity.class);
                intent.putExtra("predicateString", mPredicateString);
                intent.putExtra("bindArgs", mBindArgs);
                intent.putExtra("id", getCurrentNoteId());
                startActivityForResult(intent, 17);
                keepCurrentNoteId();
                disableClickableCtrlView(5000L);
            }
        });

        Button backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(new SNClickListener() {

            @Override
            void onClick_(View v) {
                finish();
            }

        });


        mHeader = (FrameLayout) findViewById(R.id.header);
        mHeader.setOnClickListener(new SNClickListener() {

            @Override
            protected void onClick_(View view) {
                // Tapping the header scrolls the list back to its first row.
                mListView.onFilterComplete(1);
                mListView.setSelection(0);
            }

        });


        mSlider = (SNSlider)findViewById(R.id.slider);
        mSlider.setListView(mListView);


        // クリック可能なビューの登録
        registerClickableCtrlView(mListView);
        // All views registered here are disabled and re-enabled together while another screen is
        // being opened.
        registerClickableCtrlView(sortButton);
        registerClickableCtrlView(createTakePictureButton);
        registerClickableCtrlView(searchButton);
        registerClickableCtrlView(multiple_selectButton);
        registerClickableCtrlView(backButton);
        registerClickableCtrlView(mHeader);
        registerClickableCtrlView(mSlider);


        // With "unset", the filter "tag.@count = ?" bound to "0" matches notes with no tags;
        // otherwise "tag = ?" is bound to the tag_name extra, which is also the title.
        mIsUnset = getIntent().getBooleanExtra("unset", false);

        TextView textView = (TextView)findViewById(R.id.current_tag_label);
        if (mIsUnset) {
            textView.setText(R.string.tag_unset_label);
            mPredicateString = "tag.@count = ?";
            mBindArgs.add("0");
        } else {
            textView.setText(getIntent().getStringExtra("tag_name"));
            mPredicateString = "tag = ?";
            mBindArgs.add(getIntent().getStringExtra("tag_name"));
        }

        // Must run after the label text is set, since adjustTitle measures that text.
        adjustTitle();
    }

    /**
     * Sizes the tag label from the measured text widths. For a 720-pixel screen and a back button
     * 120 wide, half the screen is 360 and diff is 240; a 200-pixel label (half 100) gets width
     * 480, so it sits between two equal 120 gaps. A 600-pixel label (half 300) instead gets
     * min(720 - 144, 600) = 576.
     */
    private void adjustTitle() {
        TextView current_tag_label = (TextView)findViewById(R.id.current_tag_label);
        int window_width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

        Paint paint = new Paint();
        paint.setTypeface(current_tag_label.getTypeface());
        paint.setTextSize(current_tag_label.getTextSize());

        float tag_label_width = paint.measureText(current_tag_label.getText().toString());

        TextView backButton = (TextView)findViewById(R.id.back_button);
        paint.setTypeface(backButton.getTypeface());
        paint.setTextSize(backButton.getTextSize());

        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)backButton.getLayoutParams());

        // The back button's space counts its text plus both margins and both paddings.
        int back_width = (int)(paint.measureText(backButton.getText().toString()) + lp.leftMargin + lp.rightMargin + backButton.getPaddingLeft() + backButton.getPaddingRight());

        ViewGroup.LayoutParams current_tag_label_params = current_tag_label.getLayoutParams();
        float half_title_width = tag_label_width / 2;
        // window_width / 2 is integer division done before the float conversion, so an odd width
        // is rounded down.
        float half_screen_width = window_width / 2;

        int diff = (int)(half_screen_width - back_width);
        if (diff > half_title_width) {
            current_tag_label_params.width = diff * 2;
        } else {
            current_tag_label_params.width = Math.min((int)(window_width - 1.2f*back_width), (int)tag_label_width);
        }

        current_tag_label.setLayoutParams(current_tag_label_params);
    }



    // ノートリスト再構築
    final void refreshListView(int noteId, boolean isRebuildAdapter, int top)
    {
        // The sort icon is updated first so it matches the order used by the query below.
        ImageView icon = (ImageView)findViewById(R.id.sort_icon);
        icon.setImageResource(SNSortInfo.getResourceId());

        // データベース読み込み
        Table noteTable = Table.find("note");
        // A single order clause built from the current sort key and direction.
        OrderClause[] orderClauses = {new OrderClause(SNSortInfo.getSortKey(), SNSortInfo.isAscend())};
        // The filter from initView; every refresh queries only the notes of this tag, or the
        // untagged notes.
        WhereClause whereClause = WhereClause.create(mPredicateString, mBindArgs.toArray());
        Query query = new Query(noteTable, whereClause, orderClauses);
        ArrayList<Row> notes = UnitOfWork.getInstance().query(query);

        // Cleared and refilled in query order so indexes here match adapter positions.
        mIdList.clear();

        for (Row note : notes) {
            mIdList.add(note.getInteger("id"));
        }

        if (isRebuildAdapter) {
            // Rebuilding makes a new adapter with fresh section info, which is needed whenever the
            // sort changes, since sections follow the sort key and label kind.
            mAdapter = new SNMainListAdapter(this, notes, new SNSectionInfo(SNSortInfo.getSortKey(), SNSortInfo.getLabelKind(), getString(R.string.empty_section_label)));

            mListView.setAdapter(mAdapter);

            // indexOf gives -1 when noteId is -1 or not in the results, so no particular note is
            // brought into view; for an index of 7 and top 0, row 7 becomes the first visible row.
            int position = mIdList.indexOf(noteId);
            mListView.setSelectionFromTop(position - top, 0);
        } else {
            // Refilling keeps the same adapter, so the list keeps its scroll position.
            mAdapter.setItems(notes, new SNSectionInfo(SNSortInfo.getSortKey(), SNSortInfo.getLabelKind(), getString(R.string.empty_section_label)));
        }

        mIsNeedRefresh = false;

        mListView.setVisibility(View.VISIBLE);

        // Called after the list contents change, so the slider follows the new list.
        mSlider.refreshVisibility();

    }


    // 削除確認ダイアログ
    final void showDeleteDialog()
    {
        // On confirm, the note is deleted from the database and saved first, then its files are
        // deleted, then it is taken out of the list.
        AlertDialog.Builder dialog = new AlertDialog.Builder(SNMainTagListActivity.this);
        dialog.setCancelable(true);
        dialog.setTitle(getString(R.string.delete_dialog_title));
        dialog.setMessage(getString(R.string.delete_dialog_message));
        dialog.setPositiveButton(getString(R.string.delete_dialog_OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Reads the row at the long-pressed position at confirm time, not at press time.
                Row delete_item = (Row) mListView.getItemAtPosition(mProbableDeletePosition);

                UnitOfWork uow = UnitOfWork.getInstance();
                uow.markDeleted(delete_item);
                // markDeleted only marks the row; save commits the deletion.
                uow.save();

                SNDataManager.deleteAllFiles(SNMainTagListActivity.this, delete_item);

                removeObject(delete_item);
            }

        });

        dialog.setNegativeButton(getString(R.string.delete_dialog_NG), null);
        showDialog(dialog.create());
    }

    // ノート情報削除
    final void removeObject(Row o)
    {
        // The id list is rebuilt from the adapter's remaining items, so the deleted note's id is
        // not passed on to the detail screen.
        mAdapter.remove(o);

        mIdList.clear();

        for (Row item : mAdapter.getItems()) {
            mIdList.add(item.getInteger("id"));
        }

        mSlider.refreshVisibility();
    }

    public void showNotEnoughSpaceToTakePhotos(int titleResourceId, int messageResourceId) {
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
        dialog_builder.setCancelable(true);

        // ボタンの設定。閉じるだけ。
        if (-1 != titleResourceId) {
            dialog_builder.setTitle(titleResourceId);
        }

        dialog_builder.setMessage(messageResourceId);

        // Reuses the delete dialog's OK text; the null listener means the button only closes the
        // dialog.
        dialog_builder.setPositiveButton(R.string.delete_dialog_OK, null);

        showDialog(dialog_builder.create());
    }

    final int getCurrentNoteId()
    {
        // Returns the id of the first visible row, or -1 if the adapter has no item there; with an
        // empty list, a count of 0 is not greater than position 0, so the result is -1.
        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        if (mAdapter.getCount() > firstVisiblePosition) {
            return mAdapter.getItem(firstVisiblePosition).getInteger("id");
        } else {
            return -1;
        }

    }

    final void keepCurrentNoteId()
    {
        // Run after the other screen is started; with the flag set, onResume scrolls back to this
        // note unless onActivityResult refreshes first.
        mKeptCurrentNoteId = getCurrentNoteId();
        mIsNeedRefresh = true;
    }

}
