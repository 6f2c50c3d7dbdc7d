/*
 * Shows a searchable list of notes whose filter fields sit in a non-selectable header at the top
 * of a ListView. Editing a field, pressing search, clearing, picking a sort order or returning
 * from the tag, title-history or multiple-select screens all end in refreshListView. That method
 * calls buildPredicateInfo to turn the fields, plus any predicate passed in by the caller, into a
 * SQL condition with positional bind arguments, queries the note table through UnitOfWork and
 * rebuilds mIdList. mFocusState, assigned only in stateChange, records which field is being edited
 * and decides which buttons show, which fields stay clickable, what Clear empties and which
 * options menu is inflated. Long-pressing a row deletes its note, its image files and its list
 * entry after a confirmation dialog.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * ListView positions here are one more than indexes into mIdList and the adapter's items, because
 * the search fields are added as a header view at position 0.
 */
public class SNSearchViewActivity extends SNActivityBase {

    //------------------------------------------------------------
    // クラス変数
    //------------------------------------------------------------
    /** フォーカス状態。 */
    private final int FOCUSED_NONE           = 0;
    /**
     * Values 1 to 7 each name one search field; the value lives in mFocusState and is matched in
     * stateChange, mClickClear and onPrepareOptionsMenu.
     */
    private final int FOCUSED_TITLE          = 1;
    private final int FOCUSED_TAG            = 2;
    private final int FOCUSED_DATE_FROM      = 3;
    private final int FOCUSED_DATE_TO        = 4;
    private final int FOCUSED_NUMBER         = 5;
    private final int FOCUSED_TAKE_DATE_FROM = 6;
    private final int FOCUSED_TAKE_DATE_TO   = 7;

    /**
     * Tells refreshListView what to do with the list after requerying: NORMAL rebuilds the adapter
     * and scrolls to a given note, SORT rebuilds and scrolls to the first note, FROM_MULTIPLE_LIST
     * rebuilds and scrolls only when the note is off screen, and NONE swaps the items in the
     * existing adapter.
     */
    enum MoveKind {
        NORMAL, SORT, FROM_MULTIPLE_LIST, NONE
    }


    //------------------------------------------------------------
    // インスタンス変数
    //------------------------------------------------------------
    /** ListView */
    ListView        mListView;
    /** adapter */
    private SNMainListAdapter mAdapter;
    /** id(NOTE) リスト */
    ArrayList<Integer> mIdList = new ArrayList<Integer>();
    /** バインド引数 */
    ArrayList<String> mBindArgs = new ArrayList<String>();
    /** 検索条件 */
    private WhereClause mPredicate = null;
    /** 検索条件文字列 */
    String        mPredicateString;
    /** 削除予定の位置 */
    int           mProbableDeletePosition;
    /** フォーカス状態 */
    int           mFocusState;

    // ヘッダー関係
    /** タイトル検索フィールド */
    SNDataField      mTitle;
    /** タグ検索フィールド */
    SNDataField      mTag;
    /** 日付(From)フィールド */
    SNDataField      mDateFrom;
    /** 日付(To)フィールド */
    SNDataField      mDateTo;
    /** 番号フィールド */
    SNDataField      mNumber;
    /** 期間(From)フィールド */
    SNDataField      mTakeDateFrom;
    /** 期間(To)フィールド */
    SNDataField      mTakeDateTo;

    // 下段の自作コントローラ関係
    /** 背景オブジェクト */
    private ImageView mBackGround;
    /** 何もない時に表時されるテキスト */
    private TextView  mNoteNotFound;
    /** ヘッダー */
    private FrameLayout mHeader;
    /** リストビューの一番上 */
    private View mListTop;
    /** 「すべてクリア」ボタン */
    private Button    mClearAllButton;
    /** 「クリア」ボタン */
    private Button    mClearButton;
    /** 「検索」ボタン */
    private Button    mSearchButton;

    /** リストヘッダ */
    private LinearLayout mSearchTable;

    /** ソートボタン 処理 */
    private final SNClickListener mClickSort = new SNClickListener() {
        /*
         * (非 Javadoc)
         * @see com.lorletia.shotnote.SNClickListener#onClick_(android.view.View)
         */
        @Override
        public void onClick_(View v) {
            // The sort index is changed before refreshListView so the query's ORDER BY and the
            // section labels read the new SNSortInfo values.
            hideSoftInput();
            // ソート情報を変える
            SNSortInfo.toggleSortInfoIdx(SNSearchViewActivity.this);
            // Toast表示
            SNGlobal.toast(SNSearchViewActivity.this, getResources().getString(SNSortInfo.getMessageId()));
            // フォーカス状態を変える
            stateChange(FOCUSED_NONE);
            // リストビュー更新（一番上に移動）
            refreshListView(-1, MoveKind.SORT);
            // スクロール位置も一番上に移す
            mListView.setSelectionFromTop(1,0);
        }
    };

    /**
     * ソートボタン用のリスナ。
     */
    private SNSortButton.SNSortButtonListener mSortButtonListener = new SNSortButton.SNSortButtonListener() {

        @Override
        public void onSortMenuPressed(int idx, boolean isTagListMode) {
            // idx is the entry chosen from the sort button's menu and is stored before the requery
            // so the new order applies; isTagListMode is not read here.
            hideSoftInput();
            // ソート情報を変える
            SNSortInfo.setSortInfoIdx(SNSearchViewActivity.this, idx);
            // Toast表示
            SNGlobal.toast(SNSearchViewActivity.this, getString(SNSortInfo.getMessageId()));
            // フォーカス状態を変える
            stateChange(FOCUSED_NONE);
            // リストビュー更新（一番上に移動）
            refreshListView(-1, MoveKind.SORT);
        }

    };

    /** 「表示順選択」ボタン 処理 */
    private final SNClickListener mClickMultiSelect = new SNClickListener() {
        @Override
        public void onClick_(View v) {
            hideSoftInput();
            // The predicate string and bind arguments from the last refreshListView are handed on
            // so the next screen can run the same query; they match because both come from one
            // buildPredicateInfo call.
            Intent intent = new Intent(SNSearchViewActivity.this, SNMultipleSelectViewActivity.class);
            // 検索条件を受け渡し
            intent.putExtra("predicateString", mPredicateString);
            intent.putExtra("bindArgs", mBindArgs);
            // 現在表示中のアイテムのIDを渡す
            intent.putExtra("id", getCurrentNoteId());
            // Request code 5 is matched in onActivityResult, which reads the returned id and
            // refreshes with FROM_MULTIPLE_LIST. The id passed out is -1 while the header is the
            // first visible row.
            startActivityForResult(intent,5);
            // タップ不可に設定（自動的に復帰）
            disableClickableCtrlView(5000L);
        }
    };

    /** 「クリア」ボタン 処理 */
    private final SNClickListener mClickClear = new SNClickListener() {
        @Override
        public void onClick_(View v) {
            // Only the field recorded in mFocusState is emptied; with FOCUSED_NONE nothing is
            // cleared, yet focus is still reset and the list requeried.
            switch (mFocusState) {
            case FOCUSED_TITLE:
                mTitle.setText("");
                break;
            case FOCUSED_TAG:
                mTag.setText("");
                break;
            case FOCUSED_DATE_FROM:
                mDateFrom.setText("");
                break;
            case FOCUSED_DATE_TO:
                mDateTo.setText("");
                break;
            case FOCUSED_NUMBER:
                mNumber.setText("");
                break;
            case FOCUSED_TAKE_DATE_FROM:
                mTakeDateFrom.setText("");
                break;
            case FOCUSED_TAKE_DATE_TO:
                mTakeDateTo.setText("");
                break;
            default:
                break;
            }
            // フォーカス状態を変える
            stateChange(FOCUSED_NONE);
            // リストビュー更新
            refreshListView(-1, MoveKind.NONE);
        }
    };

    /** 「すべてクリア」ボタン 処理 */
    private final SNClickListener mClickClearAll = new SNClickListener() {
        // No stateChange call is made here; its button is visible only in the FOCUSED_NONE layout.
        // All seven fields are emptied before a single requery.
        @Override
        public void onClick_(View v) {
            // すべてのSNDataFieldTextの内容を空に
            mTitle.setText("");
            mTag.setText("");
            mDateFrom.setText("");
            mDateTo.setText("");
            mNumber.setText("");
            mTakeDateFrom.setText("");
            mTakeDateTo.setText("");
            // リストビュー更新
            refreshListView(-1, MoveKind.NONE);
        }
    };

    /** 「検索」ボタン 処理 */
    private final SNClickListener mClickSearch = new SNClickListener() {
        @Override
        public void onClick_(View v) {
            // キーボードのとじるボタンと同じ処理を行う（タイトルフォーカス時のみ）
            if (FOCUSED_TITLE == mFocusState) {
                // Whitespace-only text counts as empty through SNGlobal.trim, and the default
                // title then takes part in the search as a title term.
                if (SNGlobal.trim(mTitle.getText()).equals("")) {
                    mTitle.setText(getString(R.string.default_self_title));
                }
            }
            // フォーカス状態を変える
            stateChange(FOCUSED_NONE);
            // リストビュー更新
            refreshListView(-1, MoveKind.NONE);
        }
    };

    /** 「タグ」フィールド 処理 */
    private final View.OnClickListener mClickTag = new View.OnClickListener() {
        /*
         * (非 Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View view) {
            hideSoftInput();
            // インテント起動
            Intent intent = new Intent(SNSearchViewActivity.this, SNTagViewActivity.class);
            // タグ情報を返し値として
            intent.putExtra("TAG_VIEW_START_KIND", 1);
            intent.putExtra("title", "TEST");
            intent.putExtra("tag", mTag.getText());
            // Request code 1; onActivityResult copies the returned "tag" extra into mTag and
            // requeries. The current tag text goes out so the tag screen can start from it.
            startActivityForResult(intent, 1);
        }
    };

    /** 「タイトル」フィールド 処理 */
    private final View.OnClickListener mClickTitle = new View.OnClickListener() {
        /*
         * (非 Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View view) {
            hideSoftInput();
            // インテント起動
            Intent intent = new Intent(SNSearchViewActivity.this, SNTitleHistoryViewActivity.class);
            // タイトル情報を返し値として
            intent.putExtra("TITLE_HISTORY_VIEW_START_KIND", 1);
            // Request code 7; onActivityResult puts the returned "title" extra into mTitle and
            // requeries.
            startActivityForResult(intent, 7);
        }
    };

    /** 入力終了 処理 */
    private final SNDataField.OnInputFinishListener mInputFinish = new SNDataField.OnInputFinishListener() {
        // キーボードのとじるボタンが押されたとき
        @Override
        public void onFinish(SNDataField edit, boolean isChanged) {
            // Focus state is reset first, so the buttons and menu return to the FOCUSED_NONE
            // layout before the title default is applied and the list requeried.
            stateChange(FOCUSED_NONE);
            // タイトルフィールドであれば何もなければデフォルトを入れる
            if (mTitle == edit) {
                if (SNGlobal.trim(mTitle.getText()).equals("")) {
                    // The default title is filled in only when input ended with Enter. Closing
                    // the keyboard with the back key leaves an empty title empty.
                    if (isChanged) mTitle.setText(getString(R.string.default_self_title));
                }
            }
            refreshListView(-1, MoveKind.NONE);
        }
    };

    /** 入力フィールドフォーカス変更 処理 */
    private final View.OnFocusChangeListener mFocusChange = new View.OnFocusChangeListener() {
        /*
         * (非 Javadoc)
         * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // キーボード表示中はリストビューのリスナを無効にする
            mListView.setEnabled(!hasFocus);
            // Losing focus only re-enables the list; mFocusState goes back to FOCUSED_NONE through
            // explicit stateChange calls. On gaining focus the checks run in field order and the
            // first field that holds focus sets the state.
            if (!hasFocus) return;
            if      (mTitle.hasFocus()         ) stateChange(FOCUSED_TITLE         );
            else if (mTag.hasFocus()           ) stateChange(FOCUSED_TAG           );
            else if (mDateFrom.hasFocus()      ) stateChange(FOCUSED_DATE_FROM     );
            else if (mDateTo.hasFocus()        ) stateChange(FOCUSED_DATE_TO       );
            else if (mNumber.hasFocus()        ) stateChange(FOCUSED_NUMBER        );
            else if (mTakeDateFrom.hasFocus()  ) stateChange(FOCUSED_TAKE_DATE_FROM);
            else if (mTakeDateTo.hasFocus()    ) stateChange(FOCUSED_TAKE_DATE_TO  );
        }
    };

    /** ヘッダー クリック 処理（リストの先頭へ移動） */
    private final View.OnClickListener mClickHeader = new View.OnClickListener() {
        /*
         * (非 Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View view) {
            // Position 0 is the search header, so this scrolls back to the filter fields; the edit
            // menu items call it first so the field they click is on screen.
            mListView.onFilterComplete(1);
            mListView.setSelection(0);
        }
    };

    /** 入力フィールド用リスナ */
    private final SNDataField.DialogListener mDialogListener = new SNDataField.DialogListener() {
        // ダイアログ表示時
        @Override
        public void willShowDialog(SNDataField field) {
            // Registered only on the four date fields in initView, so an open keyboard is closed
            // before a date dialog appears.
            hideSoftInput();
        }
    };

    //------------------------------------------------------------
    // インスタンス メソッド
    //------------------------------------------------------------
    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initPredicate must set mPredicate before the first query, initView must
        // create the fields and list before refreshListView reads them, and this NORMAL refresh
        // creates mAdapter, which later NONE refreshes rely on.
        setContentView(R.layout.sn_search_view);
        // 検索条件を初期化
        initPredicate();
        // 画面を初期化
        initView();
        // リストビュー初期化
        refreshListView(-1, MoveKind.NORMAL);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the disableClickableCtrlView calls made when another screen is started, so
        // the registered controls are usable again on return.
        enableClickableCtrlView();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes match the starters: 1 tag screen, 5 multiple-select screen, 7 title
        // history. A result other than RESULT_OK changes no field. Case 7 runs on into default,
        // which only breaks.
        switch (requestCode) {
        // タグ画面からの復帰
        case 1:
            if (RESULT_OK == resultCode) {
                mTag.setText(intent.getStringExtra("tag"));
                refreshListView(-1, MoveKind.NONE);
            }
            break;
        // 戻り先：「表示順選択」画面
        case 5:
            if (RESULT_OK == resultCode) {
                // The returned id names the note to position on, -1 when the extra is absent;
                // FROM_MULTIPLE_LIST keeps the scroll if that note is already on screen.
                refreshListView(intent.getIntExtra("id", -1), MoveKind.FROM_MULTIPLE_LIST);
            }
            break;
        // タイトル履歴画面からの復帰
        case 7:
            if (RESULT_OK == resultCode) {
                mTitle.setText(intent.getStringExtra("title"));
                refreshListView(-1, MoveKind.NONE);
            }
        default:
            break;
        }
        // Runs for every result, cancelled ones included, so returning from any screen leaves no
        // field in edit mode.
        stateChange(FOCUSED_NONE);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Both extras default to -1, and a missing or unknown kind does nothing. Kind 0 rebuilds
        // the adapter and scrolls to the note with the given id; kind 1 refreshes the rows in
        // place, a path that does not use the id.
        int kind = intent.getIntExtra("LIST_VIEW_UPDATE_KIND", -1);
        int id   = intent.getIntExtra("id", -1);
        switch (kind) {
        // リストビューの位置を変える
        case 0:
            refreshListView(id, MoveKind.NORMAL);
            break;
        // リストビューの全リロード
        case 1:
            // リストビュー更新
            refreshListView(id, MoveKind.NONE);
            break;
        default:
            break;
        }
        super.onNewIntent(intent);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ユーザがbackkeyを押した場合
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back finishes with RESULT_OK instead of the default cancelled result, whatever state
            // the screen is in, and the key is consumed.
            setResult(RESULT_OK);
            finish();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared: the browsing menu with the current sort
        // icon when no field is being edited, otherwise the editing menu.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (mFocusState == FOCUSED_NONE) {
        	inflater.inflate(R.menu.sn_search_menu, menu);
        	menu.findItem(R.id.menu_sort).setIcon(SNSortInfo.getMenuResourceId());
        }
        else {
        	inflater.inflate(R.menu.sn_search_menu_editing, menu);
        }
        return true;
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// Items reuse the button listeners with a null view, which their bodies here do not read.
    	// The edit items scroll to the header first, then click the field. true is returned for
    	// every item, handled or not.
    	switch (item.getItemId()) {
        case R.id.menu_search:
        	mClickSearch.onClick(null);
            break;
		case R.id.menu_edit:
			//　タイトル編集
				mClickHeader.onClick(null);
				mTitle.performClick();
			break;
		case R.id.menu_edit_tag:
			//　タグ編集
				mClickHeader.onClick(null);
				mTag.performClick();
			break;
		case R.id.menu_edit_number:
			//　番号編集
			mClickHeader.onClick(null);
				mNumber.performClick();
			break;
		case R.id.menu_clear:
			mClickClear.onClick(null);
			break;
		case R.id.menu_clear_all:
			mClickClearAll.onClick(null);
			break;
		case R.id.menu_link:
			mClickMultiSelect.onClick(null);
			break;
		case R.id.menu_sort:
			mClickSort.onClick(null);
			break;
    	}
        return true;
    }

    // -----------------------------------------------------------------
    //  Initializer
    // -----------------------------------------------------------------
    /** 検索条件を初期化します。 */
    private void initPredicate() {
        // 検索条件受け取り
        String predicate = getIntent().getStringExtra("predicateString");
        // Both extras must be present; otherwise mPredicate stays null and only this screen's own
        // fields filter the notes. The arguments are turned back into strings in
        // buildPredicateInfo.
        ArrayList<String> bindArgs = getIntent().getStringArrayListExtra("bindArgs");
        if (null != predicate && null != bindArgs){
            // predicate 作成
            mPredicate = WhereClause.create(predicate, bindArgs.toArray());
        }
    }

    /** View 初期化 */
    private void initView() {
        // コントローラ ：リストビュー
        mListView = (ListView) findViewById(R.id.list);
        // 項目クリック
        mListView.setOnItemClickListener(new SNItemClickListener()
        {
            @Override
            public void onItemClick_(AdapterView<?> parent, View view, int position, long id) {
            	// The row comes from getItemAtPosition, which accounts for the header. The whole
            	// mIdList goes to the detail screen so it can step through notes in the same
            	// search order.
            	hideSoftInput();

                // リストアイテム
                Row secItem = (Row) ((ListView)parent).getItemAtPosition(position);
                // 画像が全て存在するかチェック
                if (!SNDataManager.isAllImageExists(SNSearchViewActivity.this, secItem) ) {
                    SNGlobal.toastSimple(SNSearchViewActivity.this, R.string.ST_ImageIsNotExist);
                } else {
                    Intent intent = new Intent(SNSearchViewActivity.this, SNDetailAndEditViewActivity.class);
                    // 詳細画面表示用
                    intent.putExtra("DETAIL_AND_EDIT_VIEW_START_KIND", 1);
                    // ノートID
                    intent.putExtra("id", secItem.getInteger("id"));
                    // idリストを渡す
                    intent.putExtra("id_list", mIdList);
                    startActivity(intent);
                    // タップ不可に設定（自動的に復帰）
                    disableClickableCtrlView(5000L);
                }


            }
        });
        // 項目ロングクリック
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
        			long id) {
            	// Position 0 is the header and is not consumed. The position is saved for the
            	// dialog's OK handler, which reads the row only once deletion is confirmed.
            	if (1 > position) return false;
        	    mProbableDeletePosition = position;
    	        showDeleteDialog();
    	        return true;
        	}
        });

        // コントローラ ：ソートボタン
        SNSortButton sortButton = (SNSortButton) findViewById(R.id.sort_button);
        sortButton.setOnClickListener(mClickSort);
        // The sort button gets a parent frame and an icon view; refreshListView sets that icon's
        // image from SNSortInfo on every refresh.
        sortButton.setParentView((FrameLayout)findViewById(R.id.search_scroll_up));
        sortButton.setListener(mSortButtonListener);
        sortButton.setIconView((ImageView) findViewById(R.id.sort_image));

        // コントローラ ：「表示順選択」ボタン
        final ImageButton multiSelectButton = (ImageButton) findViewById(R.id.multi_select);
        multiSelectButton.setOnClickListener(mClickMultiSelect);

        // コントローラ ：「クリア」ボタン
        mClearButton = (Button) findViewById(R.id.clear);
        mClearButton.setClickable(true);
        mClearButton.setOnClickListener(mClickClear);

        // コントローラ ：「すべてクリア」ボタン
        mClearAllButton = (Button) findViewById(R.id.clear_all);
        mClearAllButton.setClickable(true);
        mClearAllButton.setOnClickListener(mClickClearAll);
        mClearAllButton.setVisibility(View.INVISIBLE);

        // コントローラ ：「検索」ボタン
        mSearchButton = (Button) findViewById(R.id.search);
        mSearchButton.setClickable(true);
        mSearchButton.setOnClickListener(mClickSearch);

        // ヘッダーの作成
        mSearchTable = (LinearLayout) View.inflate(this, R.layout.sn_search_header, null);
        mListView.setFocusableInTouchMode(false);
        // Adding the search fields as a non-selectable header puts them at list position 0, which
        // is why positions elsewhere are offset by one.
        mListView.addHeaderView(mSearchTable,null,false);
        // 背景色を設定
        mListView.setBackgroundColor(getResources().getColor(R.color.search_list_bg));

        // 入力フィールドの初期化
        mTitle           = (SNDataField) mSearchTable.findViewById(R.id.search_title);
        mTag             = (SNDataField)  mSearchTable.findViewById(R.id.search_tag);
        mDateFrom        = (SNDataField)  mSearchTable.findViewById(R.id.search_date_from);
        mDateTo          = (SNDataField)  mSearchTable.findViewById(R.id.search_date_to);
        mNumber          = (SNDataField)  mSearchTable.findViewById(R.id.search_number);
        mTakeDateFrom    = (SNDataField)  mSearchTable.findViewById(R.id.search_take_date_from);
        mTakeDateTo      = (SNDataField)  mSearchTable.findViewById(R.id.search_take_date_to);
        // 入力フィールドのリスナ登録
        mTitle.setOnInputFinishListener(mInputFinish);
        mTag.setOnInputFinishListener(mInputFinish);
        mDateFrom.setOnInputFinishListener(mInputFinish);
        mDateTo.setOnInputFinishListener(mInputFinish);
        mNumber.setOnInputFinishListener(mInputFinish);
        mTakeDateFrom.setOnInputFinishListener(mInputFinish);
        mTakeDateTo.setOnInputFinishListener(mInputFinish);
        // テキストを編集するためのフィールドのリスナ登録
        mTitle.setOnExpanderButtonListener(mClickTitle);
        mTag.setOnExpanderButtonListener(mClickTag);
        // フォーカス変更
        mTitle.setOnFocusChangeListener(mFocusChange);
        mTag.setOnFocusChangeListener(mFocusChange);
        mDateFrom.setOnFocusChangeListener(mFocusChange);
        mDateTo.setOnFocusChangeListener(mFocusChange);
        mNumber.setOnFocusChangeListener(mFocusChange);
        mTakeDateFrom.setOnFocusChangeListener(mFocusChange);
        mTakeDateTo.setOnFocusChangeListener(mFocusChange);
        // ダイアログリスナ
        mDateFrom.setDialogListener(mDialogListener);
        mDateTo.setDialogListener(mDialogListener);
        mTakeDateFrom.setDialogListener(mDialogListener);
        mTakeDateTo.setDialogListener(mDialogListener);

        // 背景
        mBackGround = ((ImageView)findViewById(R.id.image_background));
        // 下段中央の何もない時に表時されるテキスト
        mNoteNotFound = (TextView)findViewById(R.id.message_main_list);
        // ヘッダー
        mHeader = ((FrameLayout)findViewById(R.id.search_header));
        // Tapping the header frame or the list-top view scrolls back to the search fields.
        mHeader.setOnClickListener(mClickHeader);

        mListTop = findViewById(R.id.main_list_top);
        mListTop.setOnClickListener(mClickHeader);

        // フォーカス状態を初期化
        stateChange(FOCUSED_NONE);

        // タップ可能なCtrlViewとして登録
        registerClickableCtrlView(mClearButton);
        // These views form the set that disableClickableCtrlView and enableClickableCtrlView act
        // on when other screens are started and left.
        registerClickableCtrlView(mClearAllButton);
        registerClickableCtrlView(mSearchButton);
        registerClickableCtrlView(mListView);
        registerClickableCtrlView(multiSelectButton);
        registerClickableCtrlView(sortButton);

    }

    /** リストビュー更新 */
    final void refreshListView(int id, MoveKind moveKind) {
    	((ImageView) findViewById(R.id.sort_image)).setImageResource(SNSortInfo.getResourceId());
        // データベーステーブル取得
        Table table = Table.find("note");
        // predicate作成
        mPredicateString = buildPredicateInfo(mBindArgs);
        // predicate 作成
        WhereClause where = WhereClause.create(mPredicateString, mBindArgs.toArray());
        // mBindArgs is refilled in place by buildPredicateInfo, so the string and arguments handed
        // to the multiple-select screen match the last query.
        final OrderClause[] orders = new OrderClause[1];
        // ORDER BY句作成
        orders[0] = new OrderClause(SNSortInfo.getSortKey(), SNSortInfo.isAscend());
        // query作成 並び替えも行う
        Query query = new Query(table, where, orders);
        // The whole result is loaded at once; mIdList is rebuilt in query order, so an id's index
        // plus one is its row's list position.
        ArrayList<Row> noteList = UnitOfWork.getInstance().query(query);
        // id リストを作成 ＞ 詳細画面へ渡して前後移動するために使う
        mIdList.clear();
        for (Row note : noteList) {
            mIdList.add(note.getInteger("id"));
        }

        // NORMAL and SORT build a new adapter, FROM_MULTIPLE_LIST builds one only when needed, and
        // NONE updates the existing adapter, so it needs an earlier refresh to have created one.
        switch (moveKind) {
        case NORMAL:
            // アダプタ
            mAdapter = new SNMainListAdapter(this, noteList,
                    new SNSectionInfo(SNSortInfo.getSortKey(), SNSortInfo.getLabelKind(), getString(R.string.ST_Unset))
                    );
            mListView.setAdapter(mAdapter);
            // リストビューを現在選択位置へ移動
            int listPos = mIdList.indexOf(id);
            // Example: an id found at index 3 gives list position 4; an id not found gives indexOf
            // -1 and position 0, so the header shows at the top.
            mListView.setSelectionFromTop(listPos + 1, 0);
            break;
        case SORT:
            // アダプタ
            mAdapter = new SNMainListAdapter(this, noteList,
                    new SNSectionInfo(SNSortInfo.getSortKey(), SNSortInfo.getLabelKind(), getString(R.string.ST_Unset))
                    );
            mListView.setAdapter(mAdapter);
            // リストビューを一番上へ移動
            mListView.setSelectionFromTop(1, 0);
            break;
        case FROM_MULTIPLE_LIST:
            // 表示されていれば、アダプタを作り直さない
            int pos = mIdList.indexOf(id);
            // Example: pos 3 is row 4; with rows 2 to 6 visible the adapter only receives the new
            // items and the scroll stays. If the note is off screen the adapter is rebuilt and
            // scrolled to it. A missing id yields row 0, the header.
            if (pos + 1 < mListView.getFirstVisiblePosition() || mListView.getLastVisiblePosition() < pos + 1) {
            	// アダプタ
            	mAdapter = new SNMainListAdapter(this, noteList,
            			new SNSectionInfo(SNSortInfo.getSortKey(), SNSortInfo.getLabelKind(), getString(R.string.ST_Unset))
            			);
            	mListView.setAdapter(mAdapter);
            	mListView.setSelectionFromTop(pos + 1, 0);
            } else {
            	mAdapter.setItems(noteList, new SNSectionInfo(SNSortInfo.getSortKey(), SNSortInfo.getLabelKind(), getString(R.string.ST_Unset))
            		);
            }
        	break;
        case NONE:
        default:
            mAdapter.setItems(noteList, new SNSectionInfo(SNSortInfo.getSortKey(), SNSortInfo.getLabelKind(), getString(R.string.ST_Unset))
                    );
            break;
        }

        // The empty-result text follows the row count on every refresh, whichever move kind was
        // used.
        if (noteList.size() > 0) {
            mNoteNotFound.setVisibility(View.GONE);
        } else {
            mNoteNotFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears bindArgs and fills it with one value per ? in the returned condition, in the order
     * they are appended, so both stay aligned. Starting from "1 = 1" lets every filter be added as
     * " AND ..."; with all fields empty and no caller predicate every note matches.
     */
    private String buildPredicateInfo(ArrayList<String> bindArgs) {
        bindArgs.clear();
        String predicateString = new String("1 = 1");
        String title = mTitle.getText();
        String dateFrom = SNGlobal.dateD2I(mDateFrom.getText());
        String dateTo = SNGlobal.dateD2I(mDateTo.getText());
        String number = mNumber.getText();
        String takeDateFrom = SNGlobal.dateD2I(mTakeDateFrom.getText());
        String takeDateTo = SNGlobal.dateD2I(mTakeDateTo.getText());
        String[] tagArray = (mTag.getText().toString()).split(",");
        // どこから呼ばれたかで処理を変える
        if (null != mPredicate) {
            // 中に空白が必要
            predicateString += " AND " + mPredicate.getCondition();
            // The caller's predicate comes first, so its arguments fill the first placeholders.
            Object[] args = mPredicate.getArguments();
            for (Object o : args) {
                bindArgs.add(o.toString());
            }
        }
        if (!title.equals("")) {
            // 中に空白が必要
            predicateString += " AND title LIKE ?";
            // Example: title "trip" binds "%trip%", matching any title containing it; a % or _
            // typed in the field acts as a LIKE wildcard.
            bindArgs.add("%" + title + "%");
        }
        // Each non-empty comma-separated piece adds its own condition, trimmed as stored tags are.
        // Blank pieces, such as those from "a,,b" or a trailing comma, are skipped.
        for (String tag : tagArray) {
            if (!(SNGlobal.trim(tag)).equals("")) {
                // 中に空白が必要
                predicateString += " AND tag = ?";
                bindArgs.add(SNGlobal.trim(tag));
            }
        }
        // Both date bounds pass through SNGlobal.dateD2I first, and either may be set without the
        // other.
        if (!dateFrom.equals("")) {
            // 中に空白が必要
            predicateString += " AND date >= ?";
            bindArgs.add(dateFrom);
        }
        if (!dateTo.equals("")) {
            // 中に空白が必要
            predicateString += " AND date <= ?";
            bindArgs.add(dateTo);
        }
        // Once any date bound is set, rows with an empty date are left out; compared as text, an
        // empty string sorts before any date and would otherwise pass date <= ?.
        if (!dateFrom.equals("") || !dateTo.equals("")) {
            // 中に空白が必要
            predicateString += " AND date <> ''";
        }
        if (!number.equals("")) {
        	// The field takes digits only. BigInteger reads them at any length, where an int
        	// would overflow.
        	BigInteger num = new BigInteger(number, 10);
        	// Leading zeros are dropped on both sides: "007" binds "7" and matches a stored
        	// "0007", which LTRIM(number, '0') turns into "7". A zero value binds "", matching
        	// stored "0" or "000", which LTRIM reduces to an empty string.
        	String num_s =  (0 == num.signum())?(""):(num.toString());
            // 中に空白が必要
            predicateString += " AND LTRIM(number, '0') = ?";
            bindArgs.add(num_s);
        }
        if (!takeDateFrom.equals("")) {
            // 中に空白が必要
            predicateString += " AND take_date >= ?";
            bindArgs.add(takeDateFrom);
        }
        if (!takeDateTo.equals("")) {
            // 中に空白が必要
            predicateString += " AND take_date <= ?";
            // Compared as text, a stored value that starts with the end date and goes on with a
            // time sorts above the bare date, so " 99:99:99" is appended to keep such values
            // within the bound; the lower bound needs no suffix since they already compare
            // greater.
            bindArgs.add(takeDateTo + " 99:99:99");
        }
        return predicateString;
    }

    /** フォーカス変更時の処理
     * @param focusState フォーカス状態
     */
    final void stateChange(int focusState) {
        // Entering a field: every field is made unclickable, then only the edited one, or both
        // ends of its date range, is made clickable again, and Clear and Search replace Clear All.
        if (FOCUSED_NONE != focusState) {
            mTitle          .setClickable(false);
            mTag            .setClickable(false);
            mDateFrom       .setClickable(false);
            mDateTo         .setClickable(false);
            mNumber         .setClickable(false);
            mTakeDateFrom   .setClickable(false);
            mTakeDateTo     .setClickable(false);
            mClearAllButton     .setVisibility(View.INVISIBLE);
            mClearButton        .setVisibility(View.VISIBLE);
            mSearchButton       .setVisibility(View.VISIBLE);
            // フォーカスがあるところのみクリック可能にする
            switch (focusState) {
            case FOCUSED_TITLE          : mTitle       .setClickable(true); break;
            case FOCUSED_TAG            : mTag         .setClickable(true); break;
            case FOCUSED_NUMBER         : mNumber      .setClickable(true); break;
            case FOCUSED_DATE_FROM      :
            case FOCUSED_DATE_TO        :
                mDateFrom      .setClickable(true);
                mDateTo        .setClickable(true);
                break;
            case FOCUSED_TAKE_DATE_FROM :
            case FOCUSED_TAKE_DATE_TO   :
                mTakeDateFrom  .setClickable(true);
                mTakeDateTo    .setClickable(true);
                break;
            default: break;
            }
        } else {
            // Leaving edit mode: focus is requested on the background image to draw it away from
            // the fields, all fields become clickable and Clear All returns.
            mBackGround.requestFocus();
            mTitle          .setClickable(true);
            mTag            .setClickable(true);
            mDateFrom       .setClickable(true);
            mDateTo         .setClickable(true);
            mNumber         .setClickable(true);
            mTakeDateFrom   .setClickable(true);
            mTakeDateTo     .setClickable(true);
            mClearButton        .setVisibility(View.INVISIBLE);
            mSearchButton       .setVisibility(View.INVISIBLE);
            mClearAllButton     .setVisibility(View.VISIBLE);
        }
        // Stored after the views match the new state; mClickClear and onPrepareOptionsMenu read
        // it.
        mFocusState = focusState;
    }

    /**
     * @param rowToRemove 削除するリストアイテム
     *
     * リストから指定されたアイテムを削除しリスト情報を保持
     */
    final void removeObject(Row rowToRemove) {
        // mIdList is rebuilt from the adapter's remaining items so the ids given to the detail
        // screen drop the removed note and keep the displayed order.
        mAdapter.remove(rowToRemove);
        // mIdList も再構築
        mIdList.clear();
        for (Row secItem : mAdapter.getItems()) {
            mIdList.add(secItem.getInteger("id"));
        }
    }

    /** 削除ダイアログ表示 */
    final void showDeleteDialog() {

        // ダイアログの作成
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        // Cancelable, so back dismisses it without deleting; the negative button has no listener
        // and only closes the dialog.
        dlg.setCancelable(true);

        // タイトルとメッセージ
        dlg.setTitle(getString(R.string.delete_dialog_title)).setMessage(getString(R.string.delete_dialog_message));
        // The row is read when OK is pressed, from the position saved at long-press; the database
        // delete is saved before the image files are removed and the row leaves the list.
        dlg.setPositiveButton(getString(R.string.delete_dialog_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// 選択されたノートを削除
            	Row targetItem = (Row) mListView.getItemAtPosition(mProbableDeletePosition);
            	UnitOfWork uow = UnitOfWork.getInstance();
            	uow.markDeleted(targetItem);
            	uow.save();
            	// 画像もすべて削除
            	SNDataManager.deleteAllFiles(SNSearchViewActivity.this, targetItem);
            	// リストから削除
                removeObject(targetItem);
              }
        });
        dlg.setNegativeButton(getString(R.string.delete_dialog_NG), null);
        showDialog(dlg.create());
	}

    /** 現在表示されているノートのIDを取得します
     * @return 現在表示されているノートのID
     */
    final int getCurrentNoteId() {
    	// The first visible position minus one for the header: with the header on screen pos is
    	// -1, and -1 is returned, as it is for a position past the adapter's items. Example: first
    	// visible 5 gives item 4.
    	int pos = mListView.getFirstVisiblePosition() - 1;
    	if ((0 > pos) || (pos >= mAdapter.getCount())) return -1;
    	return mAdapter.getItem(pos).getInteger("id");
    }

    final void hideSoftInput() {
        // Only title, tag and number are checked; if none of them holds focus, all three are asked
        // to hide their keyboard.
        if      (mTitle.hasFocus())  mTitle.hideSoftInput();
        else if (mTag.hasFocus())    mTag.hideSoftInput();
        else if (mNumber.hasFocus()) mNumber.hideSoftInput();
        else {
            mTitle.hideSoftInput();
            mTag.hideSoftInput();
            mNumber.hideSoftInput();
        }
    }

}
