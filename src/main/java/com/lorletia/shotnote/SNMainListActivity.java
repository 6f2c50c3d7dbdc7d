/*
 * Shows the notes list in one of two modes: notes ordered by the current sort setting, or a tag
 * list whose header counts untagged notes. Buttons, menu items and row taps start the camera,
 * search, multiple-select, settings, detail and per-tag screens, and the list is refreshed when
 * those screens return through onActivityResult, onNewIntent or onResume. mIdList mirrors the
 * adapter's row order and is handed to the detail screen. mKeptCurrentNoteId and mIsNeedRefresh
 * carry the top note across a trip to another screen, and mIsNeedHideDescription closes the
 * information panel on return. The panel is a WebView of bundled HTML whose links are intercepted
 * rather than followed.
 */
package com.lorletia.shotnote;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lorletia.shotnote.share.SNGoogleDrive;
import com.orm.core.OrderClause;
import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;
import com.orm.core.WhereClause;

import java.util.ArrayList;
import java.util.Locale;

/**
 * メイン画面
 *
 */
public class SNMainListActivity extends SNActivityBase {
	final static String TAG = SNMainListActivity.class.getSimpleName();

	// デバッグ用フラグ
	private final boolean DEBUG = false;

	/**
	 * Page width the information HTML is scaled against. A 1080-pixel-wide display gives 100 *
	 * 1080 / 800 = 135 percent initial scale, with integer division dropping any fraction.
	 */
	private final int INFORMATION_CONTENT_WIDTH = 800;

	// カメラ許可のリクエストコード
	private static final int MY_CAMERA_REQUEST_CODE = 9100;

	// ノートIDリスト
	ArrayList<Integer> mIdList = new ArrayList<>();

	/**
	 * Frame that holds both the information panel and the help view, so their stacking order can
	 * be changed with bringChildToFront.
	 */
	private FrameLayout mParentView;

	ListView mListView;
	/**
	 * Written by OnItemLongClick and read only when the delete confirmation is accepted, so it
	 * must still point at the same row when the user confirms.
	 */
	int mProbableDeletePosition; // 削除を認知した項目列位置

	/**
	 * Top-visible note id saved by keepCurrentNoteId before another screen opens; -1 means none,
	 * which is also what tag mode yields.
	 */
	private int mKeptCurrentNoteId = -1;
	/**
	 * Set by keepCurrentNoteId so onResume refreshes the list; only the normal-list path of
	 * refreshListView clears it.
	 */
	private boolean mIsNeedRefresh = false;
	/**
	 * Id of the note opened from the list, compared in onNewIntent with the id sent back, then
	 * reset to -1 after every new intent.
	 */
	int mKeptSelectedNoteId = -1;

	private TextView mFirstExplanation;

	private LinearLayout mDescription;
	private FrameLayout mHeader;
	/**
	 * Slider bound to mListView; its visibility is re-queried whenever the normal list changes and
	 * forced off in tag mode.
	 */
	private SNSlider mSlider;

	ImageView mDescriptionTriangle;
	private ObservableWebView mDescriptionImage;
	private SNHelpView mHelpView;
	/**
	 * True from initView until the window first gains focus, when onWindowFocusChanged hides the
	 * panel once and clears it.
	 */
	private boolean mIsCachingForWebView;

	/**
	 * Whether the first-run explanation text is shown; any launch of camera, search, settings or
	 * multiple select clears it.
	 */
	boolean mIsNeedFirstExplain;
	/**
	 * Raised when another screen is launched so the next onResume hides the information panel.
	 */
	boolean mIsNeedHideDescription;

	/**
	 * Adapter for the normal list, replaced when isCreateAdapter is true and otherwise refilled
	 * with setItems.
	 */
	private SNMainListAdapter mAdapter;

	private ListView mTagListView;
	private SNMainListTagAdapter mTagListAdapter;
	/**
	 * Header row of the tag list; it occupies position 0, which OnTagListItemClick treats as the
	 * untagged entry.
	 */
	private View mTagListHeader;
	private View mTagListBox;

	/**
	 * タグ一覧
	 */
	private ArrayList<Row> mTagObject;

	// ブラウザで開くURLのインテント
	Intent mBrowserIntent;

	// デフォルト値設定ダイアログのView
	View mDefaultBrightnessDialogView;

	/** ソートボタンの選択が変更された時のリスナ */
	private SNSortButton.SNSortButtonListener mSortButtonListener = new SNSortButton.SNSortButtonListener() {
		/* (non-Javadoc)
		 * @see com.lorletia.shotnote.SNSortButton.SNSortButtonListener#onSortMenuPressed(int, boolean)
		 */
		@Override
		public void onSortMenuPressed(int idx, boolean isTagListMode) {
			// Entering tag mode resets the sort index to 0, matching how OnClickSort leaves tag
			// mode at index 0.
			if (isTagListMode) {
				SNSortInfo.setSortInfoIdx(SNMainListActivity.this, 0);
				SNSortInfo.setTagListMode(SNMainListActivity.this, true);
				SNGlobal.toast(SNMainListActivity.this, getString(R.string.ListAsTagTitle));
			} else {
				SNSortInfo.setSortInfoIdx(SNMainListActivity.this, idx);
				SNSortInfo.setTagListMode(SNMainListActivity.this, false);
				SNGlobal.toast(SNMainListActivity.this, getString(SNSortInfo.getMessageId()));
			}

			// Both branches recreate the adapter, with -1 meaning no particular note to scroll to.
			refreshListView(-1, true, 0);
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sn_main_activity);

		// mIsNeedFirstExplain must be set here, before initHelpPopup reads it to decide whether
		// help pops up automatically.
		mIsNeedFirstExplain = SNGlobal.needFirstExplain(this);

		SNGlobal.initialize(this);
		SNES2Renderer.initColor(this);
		SNGlobal.checkUpgrade(this, new OnUpgrade(this));

		initView();
		initHelpPopup();

		initForDebug();

		// Restores the sort index and tag-list mode saved under "sort_idx" and "tag_list_mode",
		// since refreshListView picks its mode and order from SNSortInfo.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SNSortInfo.setSortInfoIdx(preferences.getInt("sort_idx", 0));
		SNSortInfo.setTagListMode(preferences.getBoolean("tag_list_mode", false));

		// isCreateAdapter is true because no adapter exists yet on first creation.
		refreshListView(-1, true, 0);

		// 特定バージョンではCloudのアカウントをリセット
		checkUpgradeVersion();
	}

	/**
	 * バージョンアップ時に、Cloudのアカウントをリセットするための処理
	 * バージョン18で一度だけCloudアカウント情報をリセットする。
	 */
	private void checkUpgradeVersion() {
		// Any exception, such as getPackageInfo failing, is only printed, so onCreate still
		// finishes.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int version = packageInfo.versionCode;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();

			// Runs only when versionCode is exactly 18 and "reset_cloud" is still unset; the flag
			// is committed at once, so later launches at the same version skip the reset.
			if (version == 18 && !preferences.getBoolean("reset_cloud", false)) {
				// Cloudのアカウントをリセット
				new SNDropboxManager(this).unlinkAccount();
				new SNGoogleDrive(this).clearMailAddress();
				// 再度実行しないように保存
				editor.putBoolean("reset_cloud", true);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-enables the controls that the launch listeners disabled for 5000 ms before opening
		// another screen.
		enableClickableCtrlView();

		refreshFirstExplain();

		// 端末の警告を表示
		showDeviceAlert();

		// Refreshes in place with isCreateAdapter false, so the existing adapter and scroll
		// position stay; the id argument is not used on that path.
		if (mIsNeedRefresh)
			refreshListView(mKeptCurrentNoteId, false, 0);

		// 他画面から戻った場合は説明文を隠す
		if (mIsNeedHideDescription) {
			hideDescription();
			mIsNeedHideDescription = false;
		}
	}

	/**
	 * インテントで起動された場合はここを経由する
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Both extras default to -1, which falls to the default cases, so an intent without them
		// changes nothing.
		int viewUpdateKind = intent.getIntExtra("LIST_VIEW_UPDATE_KIND", -1);
		int id = intent.getIntExtra("id", -1);

		switch (viewUpdateKind) {
			// Kind 0 refreshes in place when the returned id is the note opened from this list.
			// Otherwise the adapter is rebuilt with relative 1, so a note at index 10 is placed
			// with setSelectionFromTop(9, 0), one row below the top.
			case 0:
				// IDが記憶しているものと同じならアダプタを作り直さずに更新、異なれば作り直す
				if (mKeptSelectedNoteId == id) {
					refreshListView(id, false, 0);
				} else {
					refreshListView(id, true, 1);
				}
				break;

			case 1:
				refreshListView(id, false, 0);
				break;

			default:
				break;
		}

		// Cleared after every intent so the next comparison needs a fresh selection from
		// OnListItemClick.
		mKeptSelectedNoteId = -1;

		// Alert kinds 0, 1 and 2 map to the same storage messages as process_take_image; kind 2
		// has no title.
		switch (intent.getIntExtra("LIST_VIEW_ALERT_REQ", -1)) {
			case 0:
				showNotEnoughSpaceToTakePhotos(R.string.ST_Error_Alert_Title_Default,
						R.string.ST_Error_Message_InternalStrageFull);
				break;

			case 1:
				showNotEnoughSpaceToTakePhotos(R.string.ST_Error_Alert_Title_Default,
						R.string.ST_Error_Message_ExternalStrageFull);
				break;

			case 2:
				showNotEnoughSpaceToTakePhotos(-1, R.string.ST_Error_Message_ExternalStrageNotAvailable);
				break;

			default:
				break;
		}

		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match the startActivityForResult calls: 3 multiple select, 4 search, 14
		// settings, 15 tag list.
		switch (requestCode) {
			case 3: // 複数選択から戻った場合
				// Returns before super.onActivityResult when multiple select sends no data.
				if (data == null) return;
				refreshListView(data.getIntExtra("id", -1), true, 0);
				break;

			case 4: // 検索結果から戻った場合、編集内容が反映されていないので更新
				refreshListView(-1, false, 0);
				break;

			case 14: // 設定画面で複数選択が選ばれた場合
				// The result code is checked first, so data is read only when the settings screen
				// returned RESULT_OK.
				if (RESULT_OK == resultCode &&
						2 == data.getIntExtra("NOTEBOOK_SELECT_VIEW_MENU_KIND", -1)) {
					// onClick_ is called directly with a null View, which OnClickMultipleSelect
					// never reads.
					new OnClickMultipleSelect(this).onClick_(null);
				}

				break;

			case 15: // タグ別リストから戻った場合、要求があればカメラ画面へ移行
				if (RESULT_OK == resultCode && data.getBooleanExtra("camera", false)) {
					// The camera starts before the refresh, and the list is refreshed whether or
					// not the camera was requested.
					new OnClickCamera(this).onClick(null);
				}
				refreshListView(-1, false, 0);
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 戻るボタンの処理を変更するため、KeyDownイベントを取得する
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the help popup first, then the information panel, and exits only when
		// neither is showing. Returning true stops the default back handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isDescriptionVisible()) {
				// ヘルプ表示時はヘルプをクローズするだけ、メイン画面に掲載の説明文もある場合はそれをクローズ
				if (isHelpVisible()) {
					hideHelp();
				} else {
					hideDescription();
				}
			} else {
				// 終了
				SNMainActivity.exit();
				// The activity finishes with RESULT_OK after SNMainActivity.exit is called.
				setResult(RESULT_OK);
				finish();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * メニューを表示させる
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every preparation because its contents depend on the panel state.
		// While help is showing, the menu stays empty.
		menu.clear();

		MenuInflater inflater = getMenuInflater();

		if (isDescriptionVisible()) {
			if (!isHelpVisible())
				inflater.inflate(R.menu.sn_main_list_closedetail_menu, menu);
		} else {
			inflater.inflate(R.menu.sn_main_list_menu, menu);

			// In tag mode the sort item shows the history icon; otherwise it shows the icon for
			// the current sort.
			if (SNSortInfo.isTagListMode()) {
				menu.findItem(R.id.main_menu_sort).setIcon(R.drawable.history);
			} else {
				menu.findItem(R.id.main_menu_sort).setIcon(SNSortInfo.getMenuResourceId());
			}
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Each item reuses the same listener classes the on-screen buttons use; the information
		// and close-detail items both toggle the panel through OnClickInfomation.
		switch (item.getItemId()) {

			case R.id.main_menu_sort:
				new OnClickSort(this).onClick(null);
				break;

			case R.id.main_menu_search:
				new OnClickSearch(this).onClick(null);
				break;

			case R.id.main_menu_camera:
				new OnClickCamera(this).onClick(null);
				break;

			case R.id.main_menu_multipleselect:
				new OnClickMultipleSelect(this).onClick(null);
				break;

			case R.id.main_menu_information:
			case R.id.main_menu_closedetail:
				new OnClickInfomation(this).onClick(null);
				break;

			case R.id.main_menu_setting:
				new OnClickSettings(this).onClick(null);
				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * 画面転換後１回だけhtmlキャッシュを読み込ませるために作られた対処療法
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs once, on the first focus gain after initView. It hides the panel, puts it above the
		// help view and removes the help view's caching view, then clears the flag.
		if (mIsCachingForWebView && hasFocus) {
			mDescription.setVisibility(LinearLayout.GONE);
			mParentView.bringChildToFront(mDescription);
			mHelpView.removeViewForCaching();

			mIsCachingForWebView = false;
		}

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 画面を作る。
	 */
	private void initView() {
		mParentView = (FrameLayout) findViewById(R.id.main_parent_view);

		mListView = (ListView) findViewById(R.id.main_list);
		// Short taps open the detail screen and long presses ask to delete.
		mListView.setOnItemClickListener(new OnListItemClick(this));
		mListView.setOnItemLongClickListener(new OnItemLongClick(this));

		SNSortButton sortButton = (SNSortButton) findViewById(R.id.sn_sort_btn);
		sortButton.setOnClickListener(new OnClickSort(this));
		sortButton.setParentView(mParentView);
		sortButton.setIncludeTag(true);
		sortButton.setListener(mSortButtonListener);
		sortButton.setIconView((ImageView) findViewById(R.id.main_sort_icon));

		ImageButton cameraButton = (ImageButton) findViewById(R.id.main_cameraButton);
		cameraButton.setOnClickListener(new OnClickCamera(this));

		ImageButton searchButton = (ImageButton) findViewById(R.id.main_searchButton);
		searchButton.setOnClickListener(new OnClickSearch(this));

		ImageButton multipleSelectButton = (ImageButton) findViewById(R.id.main_multipleSelectButton);
		multipleSelectButton.setOnClickListener(new OnClickMultipleSelect(this));

		ImageButton informationButton = (ImageButton) findViewById(R.id.main_informationButton);
		informationButton.setOnClickListener(new OnClickInfomation(this));

		Button mySequenceButton = (Button) findViewById(R.id.main_mySequenceButton);
		mySequenceButton.setClickable(true);
		mySequenceButton.setOnClickListener(new OnClickSettings(this));

		mFirstExplanation = (TextView) findViewById(R.id.main_first_explanation);
		mFirstExplanation.setOnClickListener(new OnClickFirstExplain(this));

		mDescription = (LinearLayout) findViewById(R.id.main_description);
		mDescriptionImage = (ObservableWebView) findViewById(R.id.main_description_image);
		mDescriptionImage.setWebViewClient(mClient);
		mDescriptionImage.setWebChromeClient(mChromeClient);
		mDescriptionImage.setVerticalScrollBarEnabled(false);
		mDescriptionImage.setHorizontalScrollBarEnabled(false);
		mDescriptionImage.getSettings().setSupportZoom(false);
		// t is the vertical scroll offset of the information page.
		mDescriptionImage.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
			@Override
			public void onScroll(int l, int t, int oldl, int oldt) {
				// The triangle is shown only while the page is at its top.
				if (t > 0) {
					mDescriptionTriangle.setVisibility(View.INVISIBLE);
				} else {
					mDescriptionTriangle.setVisibility(View.VISIBLE);
				}
			}
		});
		mDescriptionTriangle = (ImageView) findViewById(R.id.main_description_triangle);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// The page scale comes from the display width; see INFORMATION_CONTENT_WIDTH for a worked
		// value.
		int scale = 100 * width / INFORMATION_CONTENT_WIDTH;
		mDescriptionImage.setInitialScale(scale);

		// Locale.JAPAN matches only language ja with country JP; every other default locale gets
		// the English page.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			mDescriptionImage.loadUrl("file:///android_asset/html/information_ja.html");
		} else {
			mDescriptionImage.loadUrl("file:///android_asset/html/information_en.html");
		}

		mHelpView = new SNHelpView(this, mParentView);
		// Set after the help view exists so onWindowFocusChanged can remove its caching view.
		mIsCachingForWebView = true;

		mHeader = (FrameLayout) findViewById(R.id.main_header);
		mHeader.setOnClickListener(new OnClickHeader(this));

		ImageButton histButton = (ImageButton) findViewById(R.id.main_histButton);
		histButton.setClickable(false);

		mSlider = (SNSlider) findViewById(R.id.main_slider);
		mSlider.setListView(mListView);

		mTagListView = (ListView) findViewById(R.id.main_tag_list);
		mTagListHeader = SNMainListTagAdapter.inflateHeader(this);
		// The header is added once, here, before refreshTagListView sets any adapter, so tag rows
		// start at position 1.
		mTagListView.addHeaderView(mTagListHeader);
		mTagListView.setOnItemClickListener(new OnTagListItemClick(this));
		mTagListBox = findViewById(R.id.main_tag_list_box);

		// Registers the controls that enableClickableCtrlView and disableClickableCtrlView act on
		// in onResume and in the launch listeners.
		registerClickableCtrlView(mListView);
		registerClickableCtrlView(sortButton);
		registerClickableCtrlView(cameraButton);
		registerClickableCtrlView(searchButton);
		registerClickableCtrlView(multipleSelectButton);
		registerClickableCtrlView(informationButton);
		registerClickableCtrlView(mySequenceButton);
		registerClickableCtrlView(mHeader);
		registerClickableCtrlView(mSlider);
		registerClickableCtrlView(mTagListView);
	}

	/**
	 * 表示モードに合わせたリスト表示
	 *
	 * @param id
	 * @param isCreateAdapter
	 * @param relative
	 */
	final void refreshListView(int id, boolean isCreateAdapter, int relative) {
		// Chooses the tag or normal path from SNSortInfo and sets the matching header icon. id and
		// relative are used only when the normal path recreates its adapter.
		ImageView iconView = (ImageView) findViewById(R.id.main_sort_icon);

		if (SNSortInfo.isTagListMode()) {
			iconView.setImageResource(R.drawable.tag);
			refreshTagListView(isCreateAdapter);
		} else {
			iconView.setImageResource(SNSortInfo.getResourceId());
			refreshNormalListView(id, isCreateAdapter, relative);
		}
	}

	/** 通常のリスト表示 */
	private void refreshNormalListView(int id, boolean isCreateAdapter, int relative) {
		// ノートをソート順に取得
		Table table = Table.find("note");
		// Loads every note, with no where clause, ordered by the current sort key and direction.
		OrderClause order = new OrderClause(SNSortInfo.getSortKey(), SNSortInfo.isAscend());
		Query query = new Query(table, null, new OrderClause[]{order});
		ArrayList<Row> list = UnitOfWork.getInstance().query(query);

		// ノートID順リストを作り直す
		mIdList.clear();
		for(Row row: list) {
			mIdList.add(row.getInteger("id"));
		}

		if (isCreateAdapter) {
			mAdapter = new SNMainListAdapter(this, list,
					new SNSectionInfo(SNSortInfo.getSortKey(), SNSortInfo.getLabelKind(), getString(R.string.ST_Unset)));
			mListView.setAdapter(mAdapter);
			// indexOf returns -1 when the id is not in the list, as with the -1 that callers pass
			// for no particular note.
			int idx = mIdList.indexOf(id);
			mListView.setSelectionFromTop(idx - relative, 0);
		} else {
			// Reusing the adapter keeps the current scroll position; the section info is rebuilt
			// in case the sort key changed.
			mAdapter.setItems(list,
					new SNSectionInfo(SNSortInfo.getSortKey(), SNSortInfo.getLabelKind(), getString(R.string.ST_Unset)));
		}

		mIsNeedRefresh = false;

		mListView.setVisibility(ListView.VISIBLE);
		// リスト表示モードではメインリストはVISIBLEなのでスライダーの可否を問い合わせ
		mSlider.refreshVisibility();

		// Hidden so only one of the two lists is visible at a time.
		mTagListBox.setVisibility(View.GONE);
	}

	/** タグリスト表示 */
	private void refreshTagListView(boolean isCreateAdapter) {
		// タグなしの件数を取得
		Table noteTable = Table.find("note");
		// Counts notes with zero tags; the count goes into the header row under the unset label.
		WhereClause whereClause = WhereClause.create("tag.@count = ?", new Integer(0));
		Query query = new Query(noteTable, whereClause, null);
		ArrayList<Row> noTagList = UnitOfWork.getInstance().query(query);

		SNMainListTagAdapter.setValueForHeader(mTagListHeader,
				getString(R.string.ST_TagListUnset), noTagList.size());

		Table tagTable = Table.find("tag");
		// Tags are listed by title in ascending order.
		OrderClause order = new OrderClause("title", true);
		query = new Query(tagTable, null, new OrderClause[]{order});
		mTagObject = UnitOfWork.getInstance().query(query);

		if (isCreateAdapter) {
			mTagListAdapter = new SNMainListTagAdapter(this, mTagObject);
			mTagListView.setAdapter(mTagListAdapter);
		} else {
			mTagListAdapter.setItems(mTagObject);
		}

		// Shows the tag box and hides both the note list and its slider.
		mTagListBox.setVisibility(View.VISIBLE);

		mListView.setVisibility(View.GONE);
		mSlider.setVisibility(View.GONE);
	}

	/**
	 * 初回の説明の表示を更新する
	 */
	final void refreshFirstExplain() {
		if (mIsNeedFirstExplain) {
			mFirstExplanation.setVisibility(View.VISIBLE);
		} else {
			mFirstExplanation.setVisibility(View.GONE);
		}
	}

	/**
	 * 端末の空き容量を確認して処理を分岐。
	 */
	final void process_take_image () {
		// Each storage problem shows a dialog and returns without launching the camera.
		switch (SNDataManager.checkStorageForPhoto(this)) {
			case INTERNAL_FULL:
				showNotEnoughSpaceToTakePhotos(R.string.ST_Error_Alert_Title_Default,
						R.string.ST_Error_Message_InternalStrageFull);
				break;

			case EXTERNAL_FULL:
				showNotEnoughSpaceToTakePhotos(R.string.ST_Error_Alert_Title_Default,
						R.string.ST_Error_Message_ExternalStrageFull);
				break;

			case EXTERNAL_NOT_AVAILABLE:
				showNotEnoughSpaceToTakePhotos(-1,
						R.string.ST_Error_Message_ExternalStrageNotAvailable);
				break;

			default:
				// Before the camera opens, the first-run text is dropped, the panel is set to hide
				// on return, the top note is kept and controls are disabled for 5000 ms.
				SNCameraViewActivity.launch(this);
				mIsNeedFirstExplain = false;
				mIsNeedHideDescription = true;

				keepCurrentNoteId();
				disableClickableCtrlView(5000L);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case MY_CAMERA_REQUEST_CODE: {
				// 要求が中断された場合は結果が空になる
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					process_take_image();
				}
			}
		}
	}

	/**
	 * 現在アイテム位置にあるJavaオブジェクトからノートIDを取得
	 */
	final int getCurrentNoteId() {
		// Tag mode has no note rows, so it returns -1. Otherwise it returns the id of the row at
		// the first visible position; an empty adapter also yields -1.
		if (SNSortInfo.isTagListMode()) return -1;

		int firstIdx = mListView.getFirstVisiblePosition();
		Row row = null;

		// No header is added to mListView here, so the visible position indexes the adapter
		// directly; first visible 3 with 10 items returns row 3's id.
		if (mAdapter.getCount() > firstIdx) {
			row = mAdapter.getItem(firstIdx);
			return row.getInteger("id");
		}

		return -1;
	}

	/**
	 * 一覧画面は１件表示後に再表示された場合、先頭に戻ってしまうため、
	 * ここで先頭行のIDを保持しておく。
	 */
	final void keepCurrentNoteId() {
		mKeptCurrentNoteId = getCurrentNoteId();
		// Makes the next onResume refresh the list.
		mIsNeedRefresh = true;
	}

	/**
	 * 端末の警告ダイアログを表示（対象外の端末を除く）
	 */
	private void showDeviceAlert() {
		// Shown only when SNMainActivity.isFirstCall is true, never on the listed models, and not
		// after the user turns it off through "show_device_alert".
		if (!SNMainActivity.isFirstCall()) return;

		// 警告の対象外とするデバイス
		final String version020OriginalList[] = {
				"SO-01B",
				"SC-02B",
				"SO-01C",
				"SC-02C",
				"SC-01D",
				"N-06C",
				"SO-02C",
				"SC-03D",
				"N-01D",
				"F-05D",
				"SH-01D",
				"SO-03D",
				"SC-06D",
				"SO-04D"
		};

		for (String versionTarget: version020OriginalList) {
			// An exact match on Build.MODEL skips the alert.
			if (Build.MODEL.equals(versionTarget)) return; // 一致するモデルがあった
		}

		// オプションでフラグがたっているかを確認
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if(!preferences.getBoolean("show_device_alert", true)) return;


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ST_Warning_Device_Title);

		// ボタンを配置したカスタムレイアウトを使う
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.sn_alert_dialog_view,
			(ViewGroup)findViewById(android.R.id.content), false);
		final TextView messageView = (TextView) view.findViewById(R.id.sst_alert_dialog_view_message_view);
		final Button positiveBtn = (Button) view.findViewById(R.id.sst_alert_dialog_view_positive_btn);
		positiveBtn.setText(R.string.ST_Yes);
		final LinearLayout bottomBtnContainer = (LinearLayout) view.findViewById(R.id.sst_alert_dialog_view_bottom_btn_container);
		final Button thirdBtn = (Button) view.findViewById(R.id.sst_alert_dialog_view_third_btn);
		thirdBtn.setText(R.string.ST_No_Show_After);
		messageView.setText(getResources().getString(R.string.ST_Warning_Device_Message));;

		// API 26未満はダイアログのボタンを利用、それ以降はカスタムレイアウトのボタンを使う
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			builder.setCancelable(true);
			positiveBtn.setVisibility(View.GONE);
			thirdBtn.setVisibility(View.GONE);
			bottomBtnContainer.setVisibility(View.GONE);

			builder.setPositiveButton(R.string.ST_Yes, null);
			builder.setNegativeButton(R.string.ST_No_Show_After, new OnClickNotShowAfter(this));
		} else {
			builder.setCancelable(false);
			positiveBtn.setVisibility(View.VISIBLE);
			thirdBtn.setVisibility(View.VISIBLE);
			bottomBtnContainer.setVisibility(View.VISIBLE);
		}

		builder.setView(view);

		AlertDialog dialog = builder.create();
		showDialog(dialog);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The custom buttons are wired after the dialog is created because their handlers
			// dismiss it.
			positiveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != dialog)
						dialog.dismiss();
				}
			});

			thirdBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Persists the opt-out before closing, the same way OnClickNotShowAfter does
					// below API 26.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SNMainListActivity.this).edit();
					editor.putBoolean("show_device_alert", false);
					editor.commit();

					dialog.dismiss();
				}
			});

			// Hides the dialog's built-in buttons so only the layout's buttons remain.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the row from the adapter, then rebuilds mIdList from the adapter's items so the
	 * detail screen gets the same order.
	 */
	final void removeObject(Row row) {
		mAdapter.remove(row);
		// 待避していたノートIDリストも更新
		mIdList.clear();
		for (Row obj: mAdapter.getItems()) {
			mIdList.add(obj.getInteger("id"));
		}
		mSlider.refreshVisibility();
	}

	/**
	 * 削除の警告ダイアログを表示
	 */
	final void showDeleteDialog() {
		// Both API branches run the same delete steps: read the row at mProbableDeletePosition,
		// mark it deleted, save the unit of work, delete its files, then update the list.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(getString(R.string.ST_Warning));

		// ボタンを配置したカスタムレイアウトを使う
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.sn_alert_dialog_view,
				(ViewGroup)findViewById(android.R.id.content), false);
		final TextView messageView = (TextView) view.findViewById(R.id.sst_alert_dialog_view_message_view);
		final Button positiveBtn = (Button) view.findViewById(R.id.sst_alert_dialog_view_positive_btn);
		positiveBtn.setText(R.string.ST_Yes);
		final LinearLayout bottomBtnContainer = (LinearLayout) view.findViewById(R.id.sst_alert_dialog_view_bottom_btn_container);
		final Button thirdBtn = (Button) view.findViewById(R.id.sst_alert_dialog_view_third_btn);
		thirdBtn.setText(R.string.ST_Cancel);
		messageView.setText(getResources().getString(R.string.ST_DeleteNote));

		// API 26未満はダイアログのボタンを利用、それ以降はカスタムレイアウトのボタンを使う
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			builder.setCancelable(true);
			positiveBtn.setVisibility(View.GONE);
			thirdBtn.setVisibility(View.GONE);
			bottomBtnContainer.setVisibility(View.GONE);

			builder.setPositiveButton(getString(R.string.ST_Yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// 削除対象を取得
					Row obj = (Row) mListView.getItemAtPosition(mProbableDeletePosition);

					// DBから削除
					UnitOfWork uow = UnitOfWork.getInstance();
					// markDeleted only queues the removal, and save writes it before the note's
					// files are removed.
					uow.markDeleted(obj);
					uow.save();

					// データ削除
					SNDataManager.deleteAllFiles(SNMainListActivity.this, obj);
					// UIへ反映
					removeObject(obj);
				}
			});

			builder.setNegativeButton(getString(R.string.ST_Cancel), null);
		} else {
			builder.setCancelable(false);
			positiveBtn.setVisibility(View.VISIBLE);
			thirdBtn.setVisibility(View.VISIBLE);
			bottomBtnContainer.setVisibility(View.VISIBLE);
		}

		builder.setView(view);

		AlertDialog dialog = builder.create();
		showDialog(dialog);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			positiveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != dialog) {
						// The row is read when the user confirms, not when the dialog opens.
						Row obj = (Row) mListView.getItemAtPosition(mProbableDeletePosition);

						// DBから削除
						UnitOfWork uow = UnitOfWork.getInstance();
						uow.markDeleted(obj);
						uow.save();

						// データ削除
						SNDataManager.deleteAllFiles(SNMainListActivity.this, obj);
						// UIへ反映
						removeObject(obj);

						dialog.dismiss();
					}
				}
			});

			thirdBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
		}
	}

	/**
	 * ブラウザで開くかを確認するダイアログを表示
	 */
	final void showOpenBrowserDialog() {
		// mBrowserIntent must already be set by mClient, because Yes starts whatever intent the
		// field holds.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(getString(R.string.ST_OpenBrowserTitle));
		builder.setMessage(getString(R.string.ST_OpenBrowserMessage));
		builder.setPositiveButton(getString(R.string.ST_Yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				startActivity(mBrowserIntent);
			}
		});
		builder.setNegativeButton(getString(R.string.ST_Cancel), null);
		showDialog(builder.create());
	}

	/**
	 * 空き容量不足などのエラーダイアログを表示。タイトルが-1の場合はタイトルなし
	 */
	public void showNotEnoughSpaceToTakePhotos(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		// A titleId of -1 leaves the title unset, as for the external-storage-unavailable message.
		if (-1 != titleId) {
			builder.setTitle(titleId);
		}
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.ST_Yes, null);
		showDialog(builder.create());
	}

	/**
	 * 端末の警告ダイアログの「以後表示しない」処理
	 */
	class OnClickNotShowAfter implements DialogInterface.OnClickListener {
		final SNMainListActivity activity;

		OnClickNotShowAfter(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.putBoolean("show_device_alert", false);
			editor.commit();
		}
	}

	/**
	 * Every navigation is intercepted and true is returned, so the WebView never leaves its page.
	 * A "help" scheme opens the help popup, and any other URL first asks whether to open it
	 * externally.
	 */
	private WebViewClient mClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!"help".equals(Uri.parse(url).getScheme())) {
				// ブラウザで開くかを確認する
				mBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				showOpenBrowserDialog();
			} else {
				SNMainListActivity.this.showHelp();
			}

			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// SSL errors go to SNGlobal.dialogConfirmSSL along with the handler, which decides
			// whether to proceed.
			SNGlobal.dialogConfirmSSL(view.getContext(), handler);
		}
	};

	private WebChromeClient mChromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Logs page alerts, then lets the default handling run.
			Log.i(TAG, "onJsAlert " + message);
			return super.onJsAlert(view, url, message, result);
		}
	};

	class OnItemLongClick implements AdapterView.OnItemLongClickListener {
		final SNMainListActivity activity;

		OnItemLongClick(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> adapetr, View v, int position, long id) {
			// Returning true after storing the position keeps the long press from also counting as
			// a tap.
			activity.mProbableDeletePosition = position;
			activity.showDeleteDialog();

			return true;
		}
	}

	class OnClickSort extends SNClickListener {
		final SNMainListActivity activity;

		OnClickSort(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick_(View v) {
			// Leaving tag mode goes back to sort index 0. Otherwise the index advances, and when
			// it wraps to the first one, tag mode is entered, so the tag list sits between the
			// last and first sort orders.
			if (SNSortInfo.isTagListMode()) {
				SNSortInfo.setTagListMode(activity, false);
				SNSortInfo.setSortInfoIdx(activity, 0);
				SNGlobal.toast(activity, activity.getString(SNSortInfo.getMessageId()));
			} else {
				SNSortInfo.toggleSortInfoIdx(activity);
				if (SNSortInfo.isFirst()) {
					SNSortInfo.setTagListMode(activity, true);
					SNGlobal.toast(activity, activity.getString(R.string.ListAsTagTitle));
				} else {
					SNGlobal.toast(activity, activity.getString(SNSortInfo.getMessageId()));
				}
			}

			// The adapter is recreated because the order or the mode has changed.
			activity.refreshListView(-1, true, 0);

			activity.hideDescription();
		}
	}

	class OnClickSearch extends SNClickListener {
		final SNMainListActivity activity;

		OnClickSearch(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick_(View v) {
			Intent intent = new Intent(activity, SNSearchViewActivity.class);
			// Request code 4, so the list is refreshed when search returns, because edits made
			// there are not reflected otherwise.
			activity.startActivityForResult(intent, 4);
			activity.mIsNeedFirstExplain = false;
			activity.mIsNeedHideDescription = true;

			activity.keepCurrentNoteId();
			activity.disableClickableCtrlView(5000);
		}
	}

	class OnClickCamera extends SNClickListener {
		final SNMainListActivity activity;

		OnClickCamera(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick_(View v) {
			// Without permission it only asks; onRequestPermissionsResult calls process_take_image
			// once permission is granted.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.CAMERA},
						MY_CAMERA_REQUEST_CODE);
				return;
			}

			activity.process_take_image();
		}
	}

	class OnClickMultipleSelect extends SNClickListener {
		final SNMainListActivity activity;

		OnClickMultipleSelect(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick_(View v) {
			Intent intent = new Intent(activity, SNMultipleSelectViewActivity.class);
			// Sends the current top note id so the multiple-select screen can start there; request
			// code 3 returns an id that onActivityResult scrolls to.
			intent.putExtra("id", activity.getCurrentNoteId());
			activity.startActivityForResult(intent, 3);
			activity.mIsNeedFirstExplain = false;
			activity.mIsNeedHideDescription = true;

			activity.keepCurrentNoteId();
			activity.disableClickableCtrlView(5000);

		}
	}

	class OnClickInfomation extends SNClickListener {
		final SNMainListActivity activity;

		OnClickInfomation(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick_(View v) {
			// Any use of the information button drops the first-run text before toggling the
			// panel.
			activity.mIsNeedFirstExplain = false;
			activity.refreshFirstExplain();

			if (!activity.isDescriptionVisible()) {
				activity.showDescription();
			} else {
				activity.hideDescription();
			}
		}

	}

	class OnClickSettings extends SNClickListener {
		final SNMainListActivity activity;

		OnClickSettings(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick_(View v) {
			Intent intent = new Intent(activity, SNSettingsActivity.class);
			// Request code 14 lets a multiple-select choice made in settings open that screen on
			// return.
			activity.startActivityForResult(intent, 14);
			activity.mIsNeedFirstExplain = false;
			activity.mIsNeedHideDescription = true;

			activity.keepCurrentNoteId();
			activity.disableClickableCtrlView(5000);
		}

	}

	class OnClickFirstExplain extends SNClickListener {
		final SNMainListActivity activity;

		OnClickFirstExplain(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick_(View v) {
			activity.mIsNeedFirstExplain = false;
			activity.refreshFirstExplain();
		}
	}

	class OnClickHeader extends SNClickListener {
		final SNMainListActivity activity;

		OnClickHeader(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick_(View v) {
			// Ignored while the panel is open; otherwise it scrolls the list to the first row.
			if (activity.isDescriptionVisible()) return;

			// リストの先頭へ移動
			activity.mListView.onFilterComplete(1);
			activity.mListView.setSelection(0);
		}
	}

	class OnListItemClick extends SNItemClickListener {
		final SNMainListActivity activity;

		OnListItemClick(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick_(AdapterView<?> parent, View view, int position, long id) {
			ListView listView = (ListView) parent;
			Row row = (Row) listView.getItemAtPosition(position);

			// Rows whose images are not all present only show a toast and do not open.
			if (!SNDataManager.isAllImageExists(activity, row)) {
				SNGlobal.toastSimple(activity, R.string.ST_ImageIsNotExist);
				return;
			}

			Intent intent = new Intent(activity, SNDetailAndEditViewActivity.class);
			intent.putExtra("DETAIL_AND_EDIT_VIEW_START_KIND", 0);
			intent.putExtra("id", row.getInteger("id"));
			// Passes the whole id list so the detail screen can page through it, and records the
			// chosen id for the comparison in onNewIntent.
			intent.putExtra("id_list", activity.mIdList);
			activity.mKeptSelectedNoteId = row.getInteger("id");
			activity.startActivity(intent);

			activity.disableClickableCtrlView(5000);
		}
	}

	class OnTagListItemClick extends SNItemClickListener {
		final SNMainListActivity activity;

		OnTagListItemClick(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick_(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(activity, SNMainTagListActivity.class);

			// Position 0 is the tag list header, which stands for untagged notes; later positions
			// give the tag row through getItemAtPosition.
			if (position == 0) {
				intent.putExtra("unset", true);
			} else {
				ListView listView = (ListView) parent;
				Row row = (Row) listView.getItemAtPosition(position);

				intent.putExtra("tag_name", row.getString("title"));
			}

			activity.startActivityForResult(intent, 15);

			activity.disableClickableCtrlView(5000);
		}
	}

	class OnUpgrade implements SNGlobal.OnUpgradeListener {

		final SNMainListActivity activity;

		OnUpgrade(SNMainListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onUpgrade(int oldVer, int newVer) {
			// Only logs the old and new versions.
			Log.v(TAG, "onUpgrade() oldVersion=" + oldVer + " newVersion=" + newVer);
		}
	}

	final boolean isDescriptionVisible() {
		// Used by the back key, the menu, the header and the help toggle to decide what the panel
		// is doing.
		return mDescription.getVisibility() == View.VISIBLE;
	}

	final void showDescription() {
		mDescription.setVisibility(LinearLayout.VISIBLE);

		// The triangle is shown because hideDescription always leaves the page scrolled to the
		// top.
		mDescriptionTriangle.setVisibility(View.VISIBLE);

		// まだ開いた事がない場合はヘルプを自動表示
		if (needShowHelp()) {
			// 説明画面の表示と少しずらす
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SNMainListActivity.this.showHelp();
				}
			}, 300); // 0.3秒

			// Cleared as soon as the help is scheduled, so it pops up only once. showHelp
			// re-checks the panel, so no help appears if the panel closes within the 300 ms delay.
			setShowHelp(false);
		}
	}

	final void hideDescription() {
		// Scrolls to the top and stops any fling, so the next opening starts at the top and
		// matches the visible triangle.
		mDescriptionImage.scrollTo(0, 0);
		mDescriptionImage.flingScroll(0, 0);

		mDescription.setVisibility(LinearLayout.GONE);
	}

	private boolean isHelpVisible() {
		return mHelpView.isVisible();
	}

	final void showHelp() {
		// Help is shown only over an open panel.
		if (isDescriptionVisible())
			mHelpView.show();
	}

	private void hideHelp() {
		mHelpView.hide();
	}

	private void initHelpPopup() {
		// On first run this arms "show_help", which showDescription uses and then clears.
		if (mIsNeedFirstExplain) {
			setShowHelp(true);
		}
	}

	private boolean needShowHelp() {
		// Defaults to false, so help pops up only after initHelpPopup has armed it.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_help", false);
	}

	private void setShowHelp(boolean visibility) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("show_help", visibility);
		editor.commit();
	}

	private void showDefaultBrightnessDialog() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Each field is filled from its saved value, or from the default shown when nothing has
		// been saved.
		Float brightness = pref.getFloat("brightness", 0.5f);
		Float contrast = pref.getFloat("contrast", 0.1f);

		Float rCurve = pref.getFloat("r_curve", 0.0f);
		Float gCurve = pref.getFloat("g_curve", 0.0f);
		Float bCurve = pref.getFloat("b_curve", 0.0f);

		Float factor = pref.getFloat("brightness_factor", 0.15f);

		View view = LayoutInflater.from(this).inflate(R.layout.sn_brightness_dialog, null);
		// Kept in a field so the Yes handler can read the edited values.
		mDefaultBrightnessDialogView = view;
		((EditText)view.findViewById(R.id.sn_bright_dlg_brightness_edit_text))
				.setText(brightness.toString());
		((EditText)view.findViewById(R.id.sn_bright_dlg_contrast_edit_text))
				.setText(contrast.toString());
		((EditText)view.findViewById(R.id.sn_bright_dlg_r_edit_text))
				.setText(rCurve.toString());
		((EditText)view.findViewById(R.id.sn_bright_dlg_g_edit_text))
				.setText(gCurve.toString());
		((EditText)view.findViewById(R.id.sn_bright_dlg_b_edit_text))
				.setText(bCurve.toString());
		((EditText)view.findViewById(R.id.sn_bright_dlg_brightness_factor))
				.setText(factor.toString());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("デフォルト値設定");
		builder.setView(view);
		builder.setPositiveButton(R.string.ST_Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(SNMainListActivity.this).edit();

				pref.putFloat("brightness", Float.valueOf(((EditText)mDefaultBrightnessDialogView
						.findViewById(R.id.sn_bright_dlg_brightness_edit_text)).getText().toString()));

				// Text that is not a number makes Float.valueOf throw before commit, so none of
				// the six values is saved.
				Float contrast = Float.valueOf(((EditText)mDefaultBrightnessDialogView
						.findViewById(R.id.sn_bright_dlg_contrast_edit_text)).getText().toString());

				// コントラストは-0.5～0.5の範囲に制限
				if (0.5f < contrast)
					contrast = 0.5f;
				else if (-0.5f > contrast)
					contrast = -0.5f;
				// Clamped first, so 0.8 is stored as 0.5 and -0.7 as -0.5.
				pref.putFloat("contrast", contrast);

				pref.putFloat("r_curve", Float.valueOf(((EditText)mDefaultBrightnessDialogView
						.findViewById(R.id.sn_bright_dlg_r_edit_text)).getText().toString()));
				pref.putFloat("g_curve", Float.valueOf(((EditText)mDefaultBrightnessDialogView
						.findViewById(R.id.sn_bright_dlg_g_edit_text)).getText().toString()));
				pref.putFloat("b_curve", Float.valueOf(((EditText)mDefaultBrightnessDialogView
						.findViewById(R.id.sn_bright_dlg_b_edit_text)).getText().toString()));

				pref.putFloat("brightness_factor", Float.valueOf(((EditText)mDefaultBrightnessDialogView
						.findViewById(R.id.sn_bright_dlg_brightness_factor)).getText().toString()));
				// Writes all six values at once.
				pref.commit();
			}
		});

		showDialog(builder.create());
	}

	/**
	 * デバッグ用の初期化
	 */
	private void initForDebug() {
	}
}
