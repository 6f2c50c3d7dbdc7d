/*
 * Shows one note's photo full screen, lets the user swipe to the neighboring notes, edit the
 * note's fields, rotate, brighten, binarize and crop the image, and save a fresh camera shot as a
 * new note. mState picks which bars are visible, and stateChange moves between preview, create,
 * edit, trimming and trimming preview, hiding the old state's bars before showing the new ones.
 * Image changes are written into mNoteObject and rendered by mES2Renderer; mRenderState lets one
 * render run with at most one more queued, and each finished render's callback shows the bitmap,
 * writes the image files unless another render is queued, and posts NOTIFY_BRIGHTNESS_TIMER to
 * SNDetailViewHandler, which starts the queued render or re-enables the controls. Timer tasks only
 * post messages, so bar hiding, menu closing and delayed renders all run through that one handler.
 * onCreate must load the note id before the note and the note before the preview, because each
 * lookup reads what the step before set.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orm.core.OrderClause;
import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;
import com.orm.core.WhereClause;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class SNDetailAndEditViewActivity extends SNActivityBase implements View.OnTouchListener, SNGLImageRenderer.ImageRendererListener {
	static final String TAG = SNDetailAndEditViewActivity.class.getSimpleName();
	/**
	 * Render states held in mRenderState: STOP means no render runs, PROCECCING means one was
	 * requested and its callback is awaited, and RESERVED means one more render must start when
	 * the current one ends or when the brightness delay runs out.
	 */
	private final static int PROCECCING = 1;
	private final static int STOP = 0;
	private final static int RESERVED = 2;
	/**
	 * Starts as 0, which is STOP. updateImage moves STOP to PROCECCING and PROCECCING to RESERVED,
	 * setBrightnessTimer moves STOP straight to RESERVED, and the NOTIFY_BRIGHTNESS_TIMER handler
	 * moves either back to STOP, starting a new render when it was RESERVED.
	 */
	int mRenderState;
	/**
	 * A trimming save is PROCECCING from its tap: its trim-only render, queued behind a running one,
	 * writes the image file. It is then 3 until the next render writes the custom and thumbnail files.
	 */
	int mTrimmingSaveOverwriteState = STOP;
	/**
	 * Same steps as mTrimmingSaveOverwriteState, for a trimming save that stores the crop as a new
	 * note; while either of the two is not STOP, Back is ignored.
	 */
	int mTrimmingSaveNewState = STOP;
	/**
	 * True while the current state's bars are shown; the show and hide methods set it, and taps,
	 * the hide timer and the focus listeners read it to decide what to do.
	 */
	boolean mIsShowHeaderAndFooter = true;
	/**
	 * Replaced on each action tap; it also receives forwarded activity results and the camera-roll
	 * permission result, and is destroyed in onDestroy.
	 */
	SNActionDialog mActionDialog = null;
	SNCropImageViewer mCropImageViewer;
	/**
	 * Read from the intent, -1 when the extra is absent; -1 matches no case in the init switches.
	 */
	int mStartKind = -1;
	SNES2Renderer mES2Renderer;
	/**
	 * Id of the note shown in the center; it changes on a swipe, after a save gives a new note its
	 * id, and after a trimming save as a new note.
	 */
	int mNoteId;

	/**
	 * Note ids in list order, from the intent for list starts or built by createIdList when create
	 * mode is left; the left and right neighbors wrap around its ends.
	 */
	private ArrayList<Integer> mIdList;
	private GLSurfaceView mGLView;
	SNGLImageRenderer mImageRenderer;
	private int mNoteIdLeft;
	private int mNoteIdRight;
	/**
	 * Neighbor image views, placed at x -2 and 2 while off screen; they stay null in create mode
	 * until stateChange leaves STATE_CREATE.
	 */
	private SNGLImageView mImageL, mImageR;
	/**
	 * Center image view, the only one that takes pan and zoom; in create mode it holds the
	 * synchronously rendered shot.
	 */
	SNGLImageView mImageC;
	private final float INDEX_CHANGE_RATE = 0.25f;

	private TextView mDetailHeaderTitle;
	private Button mButtonEdit;
	private ImageButton mButtonRotate;
	private ImageButton mButtonTrimming;
	private ImageButton mButtonBrightnessDown;
	private ImageButton mButtonBrightnessUp;
	private ImageButton mButtonColorChange;
	private ImageButton mButtonAction;
	private Button mBtnDummy;
	private FrameLayout mDetailHeader;
	private LinearLayout mDetailFooter;
	private FrameLayout mTrimmingPreviewHeader;
	private FrameLayout mTrimmingSelectHeader;

	private LinearLayout mEditHeader;
	private FrameLayout mEditFooter;
	private LinearLayout mEditFooterForEdit;
	private LinearLayout mEditFooterForCreate;
	private ImageView mEditFooterBackground;
	private Button mBtnCancel;
	private Button mBtnSaveAndRetake;
	private Button mBtnSaveFooter;
	private Button mBtnTrimmingOk;
	Button mBtnTrimmingSave;
	private SNDataField mTitle;
	SNDataField mTag;
	private SNDataField mDate;
	private SNDataField mNumber;
	private SNDataField mTakeDate;
	Button mBtnSave;
	Button mBtnRetake;
	Button mBtnComplete;

	private final static int STATE_PREVIEW = 0;
	private final static int STATE_CREATE = 1;
	private final static int STATE_EDIT = 2;
	private final static int STATE_TRIMMING = 3;
	private final static int STATE_TRIMMING_PREVIEW = 4;
	/**
	 * Note edits stay pending here until save() commits them or discard() drops them, which is how
	 * Cancel, Retake and Back in create mode leave the store unchanged.
	 */
	UnitOfWork mManagedObjectContext = UnitOfWork.getInstance();
	/**
	 * Row of the shown note; every render copies rotation, crop, brightness and binarize from it,
	 * so these fields are where all image edits live.
	 */
	Row mNoteObject = null;
	/**
	 * One of the STATE_ constants; initViewState sets it directly, and every later change goes
	 * through stateChange.
	 */
	int mState = STATE_PREVIEW;
	/**
	 * Only backToList synchronizes on this object.
	 */
	Object lock = new Object();

	/**
	 * Delays a render by 300 or 50 ms; non-null only while that delay is pending, which
	 * invokeBrightnessTimerImmediately checks.
	 */
	private Timer mBrightnessTimer;
	private Timer mHideTimer;
	private final static int GENERATE_PREVIEW = 3;
	/**
	 * Message codes for SNDetailViewHandler; each timer task posts one of them.
	 */
	private final static int NOTIFY_BRIGHTNESS_TIMER = 1;
	private final static int NOTIFY_HIDE_HDR_AND_FTR_TIMER = 2;
	private final static int NOTIFY_MENU_CLOSE_TIMER = 3;
	/**
	 * Delay before a brightness render, and the shorter one used after a binarize toggle.
	 */
	private final static int BRIGHTNESS_INTERVAL_MILI = 300;
	private final static int BRIGHTNESS_INTERVAL_MILI_SHORT = 50;
	/**
	 * The bars hide 3000 ms after setHideTimer; a reopened menu closes 2000 ms after
	 * setCloseMenuTimer.
	 */
	private final static int HIDE_HDR_AND_FTR_INTERVAL_MILI = 3000;
	private final static int MENU_CLOSE_INTERVAL_MILI = 2000;
	private final static int TOAST_DURATION_MILI = 1000 * 10;
	private final static int BRIGHTNESS_MAX = 5;
	private final static int BRIGHTNESS_MIN = -5;
	/**
	 * Created last in onCreate; timer tasks, delayed UI restores and the render callback all post
	 * to it.
	 */
	Handler mHandler;
	Dialog mCropDialog = null;
	/**
	 * True while controls are blocked for a color change or an export; onResume leaves the
	 * controls disabled while it is set.
	 */
	private boolean mIsDisablingUI = false;
	/**
	 * True from an image-step tap until its render finishes; the Edit and Action menu items wait
	 * for it to clear.
	 */
	private boolean mIsChangingColor = false;
	/**
	 * True while openMenu has blocked the footer image buttons; touchBegin then keeps the menu
	 * open.
	 */
	private boolean mIsChangingColorByMenu = false;
	/**
	 * True between touchBegin and touchEnd; it hides the options menu, and if a render ends
	 * meanwhile the handler re-enables the menu-blocked buttons.
	 */
	private boolean mIsTouchingPreview = false;
	/**
	 * Set during an action dialog export; it hides the options menu and stops a focus change from
	 * restarting the hide timer.
	 */
	boolean mIsExporting = false;
	/**
	 * Set through setDeleteCurrentNoteFlag; when an export finishes with it set, the delete dialog
	 * opens.
	 */
	boolean mDeleteCurrentNoteFlag = false;

	/**
	 * Bitmap rendered from the temporary shot in create mode; save writes it as the custom and
	 * thumbnail files, then it is recycled.
	 */
	private SNBitmap mRenderedImageAfterShot;
	/**
	 * Created when openMenu reopens the menu but scheduled only by setCloseMenuTimer after the
	 * render; null means there is no menu to close.
	 */
	Timer mMenuTimer;

	/**
	 * initNoteObject needs mNoteId from initNoteId, and initPreview needs mNoteObject for a camera
	 * start and mIdList for a list start. mHandler is created after them, so none of these steps
	 * may post to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.v(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// 画面設定
		setContentView(R.layout.activity_detail_view);

		mStartKind = getIntent().getIntExtra("DETAIL_AND_EDIT_VIEW_START_KIND", -1);

		initView();

		initViewState();

		initNoteId();

		initNoteObject();

		initPreview();

		mHandler = new SNDetailViewHandler(this);

	}

	/**
	 * Returning false hides the menu while the image is touched, an export runs or a crop is
	 * chosen or previewed. Otherwise the menu is rebuilt on every call: preview items, text items
	 * when a field has focus, or the edit or create set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if(mIsTouchingPreview == true || mIsExporting == true || mState == STATE_TRIMMING || mState == STATE_TRIMMING_PREVIEW) {
			return false;
		}

		menu.clear();
		MenuInflater inflater = getMenuInflater();
		if (mState == STATE_PREVIEW) {
			inflater.inflate(R.menu.detail_view_activity_menu, menu);
		} else if (null != getFocusedInputFields()) {
				inflater.inflate(R.menu.detail_view_activity_menu_for_text, menu);
		} else {
			if (STATE_EDIT == mState) {
				inflater.inflate(R.menu.detail_view_activity_menu_for_edit, menu);
			} else {
				inflater.inflate(R.menu.detail_view_activity_menu_for_create, menu);
			}
		}

		return true;
	}

	/**
	 * Runs the listener once no image step is in progress, polling every 100 ms; a finishing
	 * activity stops the polling. The listener is called with a null view.
	 */
	final void waitChangeColorForMenuAction(final SNClickListener clickListener, final MenuItem item) {

		if(isFinishing() == true) {
			return;
		}

		if(mIsChangingColor == true) {
			mHandler.postDelayed(new Runnable(){
				@Override public void run() {
					waitChangeColorForMenuAction(clickListener, item);
				}
			}, 100);

		} else {
			clickListener.onClick(null);
		}


	}

	/**
	 * Menu items reuse the listeners of the on-screen buttons. Field items show the bars first so
	 * the clicked field is on screen; rotate, brightness and color items call openMenu so the menu
	 * comes back for another step. Every item counts as handled.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_id_edit:
			waitChangeColorForMenuAction(mClickEdit, item);
			break;
		case R.id.menu_id_action:
			waitChangeColorForMenuAction(mClickAction, item);
			break;
		case R.id.menu_id_edit_title:
			if (false == mIsShowHeaderAndFooter) {
				showHeaderAndFooter();
			}
			mTitle.performClick();
			break;
		case R.id.menu_id_edit_tag:
			if (false == mIsShowHeaderAndFooter) {
				showHeaderAndFooter();
			}
			mTag.performClick();
			break;
		case R.id.menu_id_edit_photo_number:
			if (false == mIsShowHeaderAndFooter) {
				showHeaderAndFooter();
			}
			mNumber.performClick();
			break;
		case R.id.menu_id_save_and_retake:
			mClickSaveAndRetake.onClick(null);
			break;
		case R.id.menu_id_retake:
			mClickRetake.onClick(null);
			break;
		case R.id.menu_id_save:
			mClickSave.onClick(mBtnSave);
			break;
		case R.id.menu_id_complete:
			mClickComplete.onClick(null);
			break;
		case R.id.menu_id_cancel:
			mClickCancel.onClick(null);
			break;
		case R.id.menu_id_rotate:
			mClickRotate.onClick(null);
			openMenu();
			break;
		case R.id.menu_id_trimming:
			mClickTrimming.onClick(null);
			break;
		case R.id.menu_id_brightness_down:
			mClickBrightnessDown.onClick(null);
			openMenu();
			break;
		case R.id.menu_id_brightness_up:
			mClickBrightnessUp.onClick(null);
			openMenu();
			break;
		case R.id.menu_id_color_change:
			mClickBinarize.onClick(null);
			openMenu();
			break;
		case R.id.menu_id_clear:
			// Clear acts on whichever field has focus and does nothing when none has.
			View focusedField = getFocusedInputFields();
			if (null != focusedField) {
				mClickDelete.onClick(focusedField);
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Checks the fields in a fixed order and returns the first focused one, or null;
	 * onPrepareOptionsMenu uses null to choose a menu without text items.
	 */
	private View getFocusedInputFields() {
		if (mTitle.hasFocus()) {
			return mTitle;
		} else if (mTag.hasFocus()) {
			return mTag;
		} else if (mDate.hasFocus()) {
			return mDate;
		} else if (mNumber.hasFocus()) {
			return mNumber;
		} else if (mTakeDate.hasFocus()) {
			return mTakeDate;
		}
		return null;
	}

	/**
	 * Finds the views, attaches listeners and starts the show animation on the static backgrounds
	 * and buttons. The image renderer is created here and set on the GL view with an 8-bit RGBA
	 * config on a translucent surface; onTouch forwards the GL view's touches to it.
	 */
	private void initView() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.show_linear);

		mDetailHeaderTitle = (TextView) findViewById(R.id.detail_header_title);

		// OpenGLビュー
		mGLView = (GLSurfaceView) this.findViewById(R.id.detail_view_gl_view);

		mImageRenderer = new SNGLImageRenderer();
		mImageRenderer.setListener(this);
		mGLView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		mGLView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		mGLView.setRenderer(mImageRenderer);
		mGLView.setOnTouchListener(this);

		mCropImageViewer = (SNCropImageViewer) findViewById(R.id.detail_view_crop_image_viewer);

		mButtonEdit = (Button) findViewById(R.id.detail_footer_button_edit);
		mButtonEdit.setOnClickListener(mClickEdit);
		mButtonRotate = (ImageButton) findViewById(R.id.detail_footer_button_rotate);
		mButtonRotate.setOnClickListener(mClickRotate);
		mButtonTrimming = (ImageButton) findViewById(R.id.detail_footer_button_trimming);
		mButtonTrimming.setOnClickListener(mClickTrimming);
		mButtonBrightnessDown = (ImageButton) findViewById(R.id.detail_footer_button_brightness_down);
		mButtonBrightnessDown.setOnClickListener(mClickBrightnessDown);
		mButtonBrightnessUp = (ImageButton) findViewById(R.id.detail_footer_button_brightness_up);
		mButtonBrightnessUp.setOnClickListener(mClickBrightnessUp);
		mButtonColorChange = (ImageButton) findViewById(R.id.detail_footer_button_color_chenge);
		mButtonColorChange.setOnClickListener(mClickBinarize);
		mButtonAction = (ImageButton) findViewById(R.id.detail_footer_button_action);
		mButtonAction.setOnClickListener(mClickAction);

		findViewById(R.id.detail_header_logo).startAnimation(animation);
		findViewById(R.id.detail_footer_layout_background).startAnimation(animation);
		findViewById(R.id.trimming_header_background).startAnimation(animation);
		mButtonRotate.startAnimation(animation);
		mButtonTrimming.startAnimation(animation);
		mButtonBrightnessDown.startAnimation(animation);
		mButtonBrightnessUp.startAnimation(animation);
		mButtonColorChange.startAnimation(animation);
		mButtonAction.startAnimation(animation);

		mDetailHeader = (FrameLayout) findViewById(R.id.detail_header);
		mDetailFooter = (LinearLayout) findViewById(R.id.detail_footer);

		// 自撮り編集画面
		mBtnCancel = (Button) findViewById(R.id.self_edit_button_cancel);
		mBtnCancel.setOnClickListener(mClickCancel);
		mBtnSaveAndRetake = (Button) findViewById(R.id.self_footer_button_save_and_retake);
		mBtnSaveAndRetake.setOnClickListener(mClickSaveAndRetake);
		mBtnSaveFooter = (Button) findViewById(R.id.self_footer_button_save);
		mBtnSaveFooter.setOnClickListener(mClickSave);
		mBtnDummy = (Button) findViewById(R.id.self_footer_button_dummy);
		mBtnTrimmingOk = (Button) findViewById(R.id.trimming_preview_header_ok);
		mBtnTrimmingOk.setOnClickListener(mClickTrimmingPreview);

		mBtnTrimmingSave = (Button) findViewById(R.id.trimming_header_save);
		mBtnTrimmingSave.setOnClickListener(mClickSave);

		mBtnSaveAndRetake.startAnimation(animation);
		mBtnSaveFooter.startAnimation(animation);
		mBtnDummy.startAnimation(animation);

		// 編集画面
		mBtnSave = (Button) findViewById(R.id.detail_edit_button_save);
		mBtnSave.setOnClickListener(mClickSave);
		mBtnSave.setOnFocusChangeListener(mSaveButtonFocusChange);
		mBtnRetake = (Button) findViewById(R.id.detail_edit_button_retake);
		mBtnRetake.setOnClickListener(mClickRetake);
		mBtnRetake.setOnFocusChangeListener(mRetakeFocusChange);
		mBtnComplete = (Button) findViewById(R.id.detail_edit_button_complete);
		mBtnComplete.setOnClickListener(mClickComplete);

		mTitle = (SNDataField) findViewById(R.id.detail_edit_dataField_title);
		mTag = (SNDataField) findViewById(R.id.detail_edit_dataField_tag);
		mDate = (SNDataField) findViewById(R.id.detail_edit_dataField_date);
		mNumber = (SNDataField) findViewById(R.id.detail_edit_dataField_number);
		mTakeDate = (SNDataField) findViewById(R.id.detail_edit_dataField_take_date);
		// The take date is read-only and gets no clear or input-finish listener.
		mTakeDate.setInputEnable(false);

		mTitle.setOnClearButtonListener(mClickDelete);
		mTitle.setOnExpanderButtonListener(mClickTitle);
		mTag.setOnClearButtonListener(mClickDelete);
		mTag.setOnExpanderButtonListener(mClickTag);
		mDate.setOnClearButtonListener(mClickDelete);
		mNumber.setOnClearButtonListener(mClickDelete);

		mTitle.setOnInputFinishListener(mInputFinish);
		mTag.setOnInputFinishListener(mInputFinish);
		mDate.setOnInputFinishListener(mInputFinish);
		mNumber.setOnInputFinishListener(mInputFinish);

		mTitle.setAutoSoftInputHidding(false);
		mTag.setAutoSoftInputHidding(false);
		mDate.setAutoSoftInputHidding(false);
		mNumber.setAutoSoftInputHidding(false);

		// Only the date field opens a dialog, and the keyboard is hidden before it appears.
		mDate.setDialogListener(mDialogListener);

		findViewById(R.id.detail_edit_layout_image_info_background).startAnimation(animation);
		mTitle.startAnimationForBackGround(animation);
		mTag.startAnimationForBackGround(animation);
		mDate.startAnimationForBackGround(animation);
		mNumber.startAnimationForBackGround(animation);
		mTakeDate.startAnimationForBackGround(animation);

		findViewById(R.id.detail_edit_image_title_image).startAnimation(animation);
		findViewById(R.id.detail_edit_image_tag_image).startAnimation(animation);
		findViewById(R.id.detail_edit_image_date_image).startAnimation(animation);
		findViewById(R.id.detail_edit_image_photo_num_image).startAnimation(animation);
		findViewById(R.id.detail_edit_image_take_date_image).startAnimation(animation);


		mTrimmingPreviewHeader = (FrameLayout) findViewById(R.id.trimming_header_layout);
		mTrimmingSelectHeader = (FrameLayout) findViewById(R.id.trimming_preview_header);
		mEditHeader = (LinearLayout) findViewById(R.id.detail_edit_header);
		mEditFooter = (FrameLayout) findViewById(R.id.detail_edit_footer);

		mEditFooterBackground = (ImageView) findViewById(R.id.detail_edit_background_image);
		mEditFooterBackground.startAnimation(animation);
		mEditFooterForEdit = (LinearLayout) findViewById(R.id.detail_edit_header_button_for_edit);
		mEditFooterForCreate = (LinearLayout) findViewById(R.id.detail_edit_header_button_for_create);

		registerClickableCtrlView(mGLView);
		registerClickableCtrlView(mButtonEdit);
		registerClickableCtrlView(mButtonRotate);
		registerClickableCtrlView(mButtonTrimming);
		registerClickableCtrlView(mButtonBrightnessDown);
		registerClickableCtrlView(mButtonBrightnessUp);
		registerClickableCtrlView(mButtonColorChange);
		registerClickableCtrlView(mButtonAction);
		registerClickableCtrlView(mBtnCancel);
		registerClickableCtrlView(mBtnComplete);
		registerClickableCtrlView(mBtnSave);
		registerClickableCtrlView(mBtnRetake);
		registerClickableCtrlView(mBtnSaveAndRetake);
		registerClickableCtrlView(mBtnSaveFooter);

	}

	// start kinds: 0 = from the main list, 1 = from search, 2 = new shot, 3 = from the tag list
	private void initViewState() {
		// A camera start opens in create mode with the list-only bars hidden and Retake focused.
		// List starts open in preview with the edit bars hidden. Any other kind changes nothing,
		// so mState stays STATE_PREVIEW.
		switch (mStartKind) {
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_CAMERA:
				mState = STATE_CREATE;
				mDetailHeader.setVisibility(View.GONE);
				mDetailFooter.setVisibility(View.GONE);
				mTrimmingPreviewHeader.setVisibility(View.GONE);
				mTrimmingSelectHeader.setVisibility(View.GONE);
				mEditFooterForEdit.setVisibility(View.GONE);
				mBtnCancel.setVisibility(View.GONE);
				mBtnComplete.setVisibility(View.GONE);
				mBtnSave.setVisibility(View.GONE);
				mBtnRetake.setFocusableInTouchMode(true);
				mBtnRetake.requestFocus();
				break;
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_MAIN:
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_SEARCH:
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_TAG_LIST:
				mState = STATE_PREVIEW;
				mEditFooterForCreate.setVisibility(View.GONE);
				mEditHeader.setVisibility(View.GONE);
				mEditFooter.setVisibility(View.GONE);
				mTrimmingPreviewHeader.setVisibility(View.GONE);
				mTrimmingSelectHeader.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	// 画面の状態遷移
	final void stateChange(int state) {

		// 前回状態のView制御
		switch (mState) {
			// Create mode is left only from Save, after the shot has been saved, so createIdList
			// includes the new note; the neighbor views are built here because create mode has
			// none.
			case STATE_CREATE:
				if (false != mIsShowHeaderAndFooter) {
					hideHeaderAndFooterFade();
				}
				mIdList = createIdList();
				refreshLeftAndRightIds();
				mImageL = createImageView(mNoteIdLeft);
				mImageR = createImageView(mNoteIdRight);
				mImageRenderer.addImage(mImageL);
				mImageRenderer.addImage(mImageR);

				break;
			// Preview's bars slide away at normal speed instead of fading.
			case STATE_PREVIEW:
				if (mIsShowHeaderAndFooter) {
					hideHeaderAndFooter(false);
				}
				break;
			case STATE_EDIT:
				if (false != mIsShowHeaderAndFooter) {
					hideHeaderAndFooterFade();
				}
				break;
			case STATE_TRIMMING:
				if (false != mIsShowHeaderAndFooter) {
					hideHeaderAndFooterFade();
				}
				// The crop viewer overlay is hidden whenever crop selection ends.
				mCropImageViewer.Hide();
				break;
			case STATE_TRIMMING_PREVIEW:
				if (false != mIsShowHeaderAndFooter) {
					hideHeaderAndFooterFade();
				}
				// Leaving the trimming preview turns the renderer's trim-and-rotate-only mode off
				// again.
				mES2Renderer.setTrimAndRotateOnly(false);
				break;
			default:
				break;
		}

		// mState changes between the two switches because the hide methods read the old state and
		// the show methods the new one.
		mState = state;

		// 遷移後の状態のView制御
		switch (state) {
			case STATE_PREVIEW:
				showHeaderAndFooter();
				// Entering preview reloads the note from the store and puts its title in the
				// header.
				refreshView();
				hideSoftInput();
				break;

			case STATE_EDIT:
				showHeaderAndFooterFade();
				refreshEditText();
				mEditFooterForCreate.setVisibility(View.GONE);
				mEditFooterForEdit.setVisibility(View.VISIBLE);
				mBtnCancel.setVisibility(View.VISIBLE);
				mBtnComplete.setVisibility(View.GONE);
				mBtnSave.setVisibility(View.VISIBLE);
				mBtnSave.setFocusableInTouchMode(true);
				mBtnSave.requestFocus();
				mBtnRetake.setVisibility(View.GONE);
				break;

			case STATE_TRIMMING:
				// Entering trimming clears the crop in the note and renders the full image, so the
				// crop viewer starts from the whole picture; the cleared values are not saved
				// here.
				mNoteObject.setValue("trimming_x_offset", 0);
				mNoteObject.setValue("trimming_y_offset", 0);
				mNoteObject.setValue("trimming_width", -1);
				mNoteObject.setValue("trimming_height", -1);

				mCropImageViewer.reset();
				mCropImageViewer.Show(mGLView, mNoteObject.getInteger("rotation"), mNoteId + ".jpg");
				updateImage();
				showHeaderAndFooterFade();
				break;

			case STATE_TRIMMING_PREVIEW:
				showHeaderAndFooterFade();
				break;
		}
	}

	/**
	 * Only list starts carry an id and an id list; a camera start leaves mNoteId at 0 and mIdList
	 * null until the note is saved.
	 */
	private void initNoteId() {
		switch (mStartKind) {
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_MAIN:
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_SEARCH:
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_TAG_LIST:
			{
				mNoteId = getIntent().getIntExtra("id", -1);
				mIdList = getIntent().getIntegerArrayListExtra("id_list");
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Finds mNoteId's position and takes its neighbors, wrapping at both ends. With [5, 8, 9] and
	 * mNoteId 5, position 0 gives left 9 and right 8; with a single id both neighbors are that id.
	 * mNoteId must be in mIdList.
	 */
	private void refreshLeftAndRightIds() {
		int currentId = mIdList.indexOf(mNoteId);
		if (0 == currentId) {
			mNoteIdLeft = mIdList.get(mIdList.size() - 1);
		} else {
			mNoteIdLeft = mIdList.get(currentId - 1);
		}
		if ((mIdList.size() - 1) == currentId) {
			mNoteIdRight = mIdList.get(0);
		} else {
			mNoteIdRight = mIdList.get(currentId + 1);
		}
	}

	/**
	 * Builds the three image views for a list start: the center one is created with the immediate
	 * flag and takes touches, and the neighbors start off screen at x -2 and 2 with scale 1.
	 */
	private void readBitmaps() {

		refreshLeftAndRightIds();

		mImageC = createImageView(mNoteId, true);
		mImageL = createImageView(mNoteIdLeft);
		mImageR = createImageView(mNoteIdRight);
		mImageRenderer.addImage(mImageC);
		mImageRenderer.addImage(mImageL);
		mImageRenderer.addImage(mImageR);
		mImageC.setUserInteractionEnable(true);
		mImageC.setAdjustEnable(true);
		mImageL.set(-2.0f, 0.0f, 1.0f);
		mImageR.set(2.0f, 0.0f, 1.0f);

	}

	/**
	 * Loads the row whose id is mNoteId and takes the first result, so that row must exist.
	 */
	private void selectNoteObject() {

		Table table = Table.find("note");
		WhereClause where = WhereClause.create("id = ?", mNoteId);
		Query query = new Query(table, where, null);
		mNoteObject = mManagedObjectContext.query(query).get(0);

	}

	/**
	 * Builds an unsaved note with defaults: the default title, brightness and rotation 0, no crop,
	 * binarize on only when the default color setting is display_binary, one tag from the default
	 * tag setting, and date, number and take date from the shot's metadata. A trimming save as new
	 * note also uses it and then overwrites several fields.
	 */
	private void createNoteObject() {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		Table table = Table.find("note");
		mNoteObject = new Row(table);
		mNoteObject.setValue("title", getString(R.string.default_self_title));
		mNoteObject.setValue("brightness", 0);
		mNoteObject.setValue("rotation", 0);
		mNoteObject.setValue("trimming_x_offset", 0);
		mNoteObject.setValue("trimming_y_offset", 0);
		mNoteObject.setValue("trimming_width", -1);
		mNoteObject.setValue("trimming_height", -1);
		String setting = pref.getString("default_color_setting", "");
		mNoteObject.setValue("binalized", (setting.equals("display_binary") ? 1 : 0));
		ArrayList<Object> tag = mNoteObject.getList("tag");
		tag.add(pref.getString("default_tag_setting", ""));
		mNoteObject.setValue("tag", tag);
		String[] photoInfo = SNPhotoTransformer.readMetaData(this);
		// Without the camera's tmp_extra.txt (no photo taken on this install) the fields start empty.
		if (null == photoInfo) photoInfo = new String[] {"", "", ""};
		mNoteObject.setValue("date", photoInfo[0]);
		mNoteObject.setValue("number", photoInfo[1]);
		mNoteObject.setValue("take_date", photoInfo[2]);

	}

	/**
	 * A camera start gets a new note whose fields are shown at once, since create mode opens with
	 * the edit bars visible; list starts load the stored note.
	 */
	private void initNoteObject() {
		switch (mStartKind) {
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_CAMERA:
				createNoteObject();
				refreshEditText();
				break;
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_MAIN:
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_SEARCH:
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_TAG_LIST:
				selectNoteObject();
				break;
			default:
				break;
		}
	}

	/**
	 * Copies the note's fields into the edit views. The take date shows only its first 10
	 * characters, so it must be at least that long. Tags are trimmed and joined with commas, so ["
	 * a", "b "] shows as "a,b"; a null tag list leaves the field null.
	 */
	private void refreshEditText() {
		mTitle.setText(mNoteObject.getString("title"));
		mDate.setText((SNGlobal.dateI2D(mNoteObject.getString("date"))));
		mNumber.setText(mNoteObject.getString("number"));
		mTakeDate.setText(SNGlobal.dateI2D((mNoteObject.getString("take_date").substring(0, 10))));
		ArrayList<Object> tag = mNoteObject.getList("tag");
		String strTag = null;
		if (null != tag) {
			strTag = new String("");
			boolean firstFlag = false;
			for(Object str : tag) {
				if(false != firstFlag) {
					strTag += ",";
				}
				firstFlag = true;
				strTag += SNGlobal.trim(str.toString());
			}
		}
		mTag.setText(strTag);
	}

	/**
	 * List starts point the renderer at the note's stored image and build three views. A camera
	 * start renders the temporary shot synchronously with the note's starting brightness and
	 * binarize and shows that bitmap as the only image, which takes no pan or zoom until the bars
	 * hide.
	 */
	private void initPreview() {
		switch (mStartKind) {
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_MAIN:
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_SEARCH:
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_TAG_LIST: {
				mES2Renderer = new SNES2Renderer(this, SNDataManager.filesDirectoryPath(this), mNoteId + ".jpg");
				readBitmaps();
				break;
			}
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_CAMERA: {
				int initBrightness = mNoteObject.getInteger("brightness");
				int initBinalize = mNoteObject.getInteger("binalized");
				mES2Renderer = new SNES2Renderer(this, SNDataManager.internalFilesDirectoryPath(this), "tmp_original.jpg");
				mES2Renderer.setBrightness(initBrightness);
				mES2Renderer.setBinalize(((1 == initBinalize) ? true : false));
				mRenderedImageAfterShot = mES2Renderer.requestRenderSync();
				mImageC = new SNGLImageView(mImageRenderer, mRenderedImageAfterShot);
				mImageC.setUserInteractionEnable(false);
				mImageRenderer.setClickTimeLong(false);
				mImageC.setAdjustEnable(true);
				mImageRenderer.addImage(mImageC);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Recycles the create-mode bitmap and clears the field, so a second call does nothing.
	 */
	private void destroyRenderedImage() {
		if(null != mRenderedImageAfterShot) {
			mRenderedImageAfterShot.recycle();
			mRenderedImageAfterShot = null;
		}
	}

	/**
	 * In preview only, replaces mNoteObject with a fresh query result and shows its title.
	 */
	private void refreshView() {

		if (STATE_PREVIEW == mState) {
			selectNoteObject();
			mDetailHeaderTitle.setText(mNoteObject.getString("title"));
		}
	}

	/**
	 * Controls are re-enabled unless an image step or an export still holds them; the GL view
	 * renders continuously while visible.
	 */
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();

		if(mIsDisablingUI == false) {
			enableClickableCtrlView();
		}

		refreshView();
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

	}

	/**
	 * Regaining focus in preview restarts the 3-second hide timer unless an export is running.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus == true && STATE_PREVIEW == mState && mIsExporting == false) {
			setHideTimer();
		}

	}

	/**
	 * A pending delayed render is started now instead of being lost. In the trimming states the
	 * crop is cleared and saved, so the stored note keeps no crop from an unfinished trim; then
	 * the progress indicator is hidden and rendering switches to on demand.
	 */
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause()");
		super.onPause();
		invokeBrightnessTimerImmediately();

		if (mState == STATE_TRIMMING || mState == STATE_TRIMMING_PREVIEW) {

			mNoteObject.setValue("trimming_x_offset", 0);
			mNoteObject.setValue("trimming_y_offset", 0);
			mNoteObject.setValue("trimming_width", -1);
			mNoteObject.setValue("trimming_height", -1);
			mManagedObjectContext.save();
		}

		cancelHideTimer();

		SNGlobal.hideProgressIndicator(this);
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Cancels both timers, hides the progress indicator and frees the create-mode bitmap, then
	 * destroys both renderers and any action dialog.
	 */
	@Override
	protected void onDestroy() {

		Log.v(TAG, "onDestroy()");

		cancelBrightnessTimer();
		cancelHideTimer();
		SNGlobal.hideProgressIndicator(this);

		destroyRenderedImage();

		mES2Renderer.destroy();
		mImageRenderer.destroy();

		if(null != mActionDialog) {
			mActionDialog.onDestroy();
		}

		super.onDestroy();
	}

	/**
	 * Back is consumed in every case. While a trimming save runs it does nothing; otherwise
	 * preview returns to the list, create drops the new note and closes, edit returns to preview,
	 * trimming clears and saves the crop and re-renders, and trimming preview returns to crop
	 * selection. The Menu key cancels a pending menu close.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK) {

			if(mTrimmingSaveNewState != STOP || mTrimmingSaveOverwriteState != STOP) {
				return true;
			}

			switch (mState) {
				case STATE_PREVIEW: {
					backToList(SNGlobal.LIST_VIEW_UPDATE_KIND_MOVE);
					break;
				}
				case STATE_CREATE: {
					mManagedObjectContext.discard();
					finish();
					break;
				}
				case STATE_EDIT:
					stateChange(STATE_PREVIEW);
					break;

				case STATE_TRIMMING:
					mNoteObject.setValue("trimming_x_offset", 0);
					mNoteObject.setValue("trimming_y_offset", 0);
					mNoteObject.setValue("trimming_width", -1);
					mNoteObject.setValue("trimming_height", -1);
					mManagedObjectContext.save();

					updateImage();
					stateChange(STATE_PREVIEW);
					break;

				case STATE_TRIMMING_PREVIEW:
					stateChange(STATE_TRIMMING);
					break;
			}

			return true;

		} else if(keyCode == KeyEvent.KEYCODE_MENU) {
			cancelCloseMenuTimer();
		}

		return super.onKeyDown(keyCode, event);
	}

	// Tells the list the screen was opened from how to update (0 after viewing or a trimming save,
	// 1 after a delete), then closes.
	final void backToList(int updateKind) {
		Intent intt = null;
		switch (mStartKind) {
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_SEARCH:
				intt = new Intent(this, SNSearchViewActivity.class);
				break;
			case SNGlobal.DETAIL_AND_EDIT_VIEW_START_KIND_FROM_TAG_LIST:
				intt = new Intent(this, SNMainTagListActivity.class);
				break;
			default:
				intt = new Intent(this, SNMainListActivity.class);
				break;
		}
		// REORDER_TO_FRONT brings an existing list activity forward instead of starting another
		// one; the update kind and note id go with it.
		intt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intt.putExtra("LIST_VIEW_UPDATE_KIND", updateKind);
		intt.putExtra("id", mNoteId);
		synchronized(lock) {
			startActivity(intt);
			finish();
		}
	}

	/**
	 * Request 0 is the tag picker started by mClickTag, and the title history request comes from
	 * mClickTitle; on OK the chosen text fills the field, and in either case the save button is
	 * shown again. Every result is also passed to the action dialog when one exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0:
				if (RESULT_OK == resultCode) {
					if (false == mIsShowHeaderAndFooter) {
						showHeaderAndFooter();
					}
					mTag.setText(data.getStringExtra("tag"));
				}
				showSaveButton();
				break;
			case SNGlobal.REQ_CODE_EDIT_VIEW_TO_TITLE_HISTORY:
				if (RESULT_OK == resultCode) {
					if (false == mIsShowHeaderAndFooter) {
						showHeaderAndFooter();
					}
					mTitle.setText(data.getStringExtra("title"));
				}
				showSaveButton();
				break;
		}

		if(mActionDialog != null) {
			mActionDialog.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Marks the row deleted and commits, then removes the note's files using the same row.
	 */
	final void delete() {

		mManagedObjectContext.markDeleted(mNoteObject);
		mManagedObjectContext.save();

		SNDataManager.deleteAllFiles(this, mNoteObject);

	}

	/**
	 * Builds the delete confirmation on a custom layout. Below Android O the dialog's own OK and
	 * Cancel buttons are used and the layout's are hidden; from O on, the layout's buttons are
	 * wired after the dialog is shown, the built-in ones are hidden, and the dialog cannot be
	 * cancelled. Either OK path deletes and returns to the list with the delete update kind;
	 * dismissing restarts the hide timer.
	 */
	final void showDeleteDialog() {

		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(getString(R.string.dialog_title_delete));


		LayoutInflater inflater = LayoutInflater.from(this);
		View root = inflater.inflate(R.layout.activity_popup_dialog, (ViewGroup) findViewById(android.R.id.content), false);

		TextView message = root.findViewById(R.id.dialog_popup_message);
		Button positiveButton = root.findViewById(R.id.dialog_popup_positive_button);
		positiveButton.setText(R.string.label_ok);
		LinearLayout negativeArea = root.findViewById(R.id.dialog_popup_negative_area);
		Button negativeButton = root.findViewById(R.id.dialog_popup_negative_button);
		negativeButton.setText(R.string.label_cancel);

		message.setText(getString(R.string.dialog_message_delete));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

			builder.setCancelable(true);
			positiveButton.setVisibility(View.GONE);
			negativeButton.setVisibility(View.GONE);
			negativeArea.setVisibility(View.GONE);

			builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					delete();
					backToList(SNGlobal.LIST_VIEW_UPDATE_KIND_DELETE);
				}
			});
			builder.setNegativeButton(getString(R.string.label_cancel), null);

		} else {

			builder.setCancelable(false);

			positiveButton.setVisibility(View.VISIBLE);
			negativeButton.setVisibility(View.VISIBLE);
			negativeArea.setVisibility(View.VISIBLE);

		}

		builder.setView(root);
		final AlertDialog _dialog = builder.create();
		_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialogInterface) {
				removeDialog(_dialog);
				setHideTimer();
			}
		});
		showDialog(_dialog);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					delete();
					backToList(SNGlobal.LIST_VIEW_UPDATE_KIND_DELETE);
					_dialog.dismiss();
				}
			});
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_dialog.dismiss();
				}
			});

			_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
			_dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
			_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
			_dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);

		}



	}

	/**
	 * Callers block the controls first, and the render started by the run function is what
	 * re-enables them through the handler.
	 */
	final void colorChange(Runnable function) {
		// The function runs only when the texture state is READED_JPEG, CHANGING or CHANGED.
		// INVALID shows a toast. In INVALID and any other state no render follows, so the controls
		// come back at once.
		switch (mES2Renderer.getChangeTextureState()) {
			case READED_JPEG:
			case CHANGING:
			case CHANGED:
				function.run();
				break;
			case INVALID:
				SNGlobal.toastSimple(this, R.string.error_image_color_change);
			default:
				enableUIForColorChange();
				break;
		}
	}
	/**
	 * Turns the image a quarter turn and renders at once, without the brightness delay.
	 */
	final Runnable mRotateFunction = new Runnable() {
		@Override
		public void run() {
			int currentRotate = mNoteObject.getInteger("rotation");
			// Steps rotation by 90 and wraps at 360, so 270 becomes 0.
			currentRotate = (currentRotate + 90) % 360;
			mNoteObject.setValue("rotation", currentRotate);
			updateImage();
		}
	};

	/**
	 * Starts a render when none runs and lowers the GL thread's priority meanwhile; during a
	 * render it only marks one more as RESERVED, and while RESERVED further calls add nothing, so
	 * a burst of taps costs at most one extra render. The handler restores normal priority when
	 * rendering ends.
	 */
	final void updateImage() {
		switch (mRenderState) {
			case STOP:
				requestRender();
				mRenderState = PROCECCING;
				setDrawThreadPriority(Thread.MIN_PRIORITY);
				break;
			case PROCECCING:
				mRenderState = RESERVED;
				break;
		}
	}

	/**
	 * Copies every image setting from the note into the renderer before each request, so a render
	 * always uses the note's current values; binalized counts as on only when it is 1. The result
	 * arrives in mReadRenderingImageCallback.
	 */
	final void requestRender() {
		int currentRotate = mNoteObject.getInteger("rotation");
		int trimmingXOffset = mNoteObject.getInteger("trimming_x_offset");
		int trimmingYOffset = mNoteObject.getInteger("trimming_y_offset");
		int trimmingWidth = mNoteObject.getInteger("trimming_width");
		int trimmingHeight = mNoteObject.getInteger("trimming_height");
		int brightness = mNoteObject.getInteger("brightness");
		int binalized = mNoteObject.getInteger("binalized");

		mES2Renderer.setRotation(currentRotate);
		mES2Renderer.setTrimmingXOffset(trimmingXOffset);
		mES2Renderer.setTrimmingYOffset(trimmingYOffset);
		mES2Renderer.setTrimmingWidth(trimmingWidth);
		mES2Renderer.setTrimmingHeight(trimmingHeight);
		mES2Renderer.setBrightness(brightness);
		mES2Renderer.setBinalize((1 == binalized ? true : false));
		mES2Renderer.requestRender(mReadRenderingImageCallback);
	}
	/**
	 * Writes the chosen crop into the note and renders it in trim-and-rotate-only mode; in preview
	 * it does nothing, and in any other state it just turns that mode off.
	 */
	final Runnable mTrimmingPreviewFunction = new Runnable() {

		@Override
		public void run() {
			if (STATE_PREVIEW == mState) {
				return;
			} else if (STATE_TRIMMING_PREVIEW == mState) {

				// Crop viewer values are in view pixels. Dividing by the image scale gives source
				// pixels, truncated: an offset of 100 at scale 0.5 gives 200. The crop goes into the
				// note, which every render copies, so a trimming save renders it too.
				mNoteObject.setValue("trimming_x_offset", Float.valueOf(mCropImageViewer.getSrcViewXOffset() / mCropImageViewer.getSrcImageScale()).intValue());
				mNoteObject.setValue("trimming_y_offset", Float.valueOf(mCropImageViewer.getSrcViewYOffset() / mCropImageViewer.getSrcImageScale()).intValue());
				mNoteObject.setValue("trimming_width", Float.valueOf(mCropImageViewer.getSrcViewWidth() / mCropImageViewer.getSrcImageScale()).intValue());
				mNoteObject.setValue("trimming_height", Float.valueOf(mCropImageViewer.getSrcViewHeight() / mCropImageViewer.getSrcImageScale()).intValue());

				mES2Renderer.setTrimAndRotateOnly(true);
				updateImage();
			} else {
				mES2Renderer.setTrimAndRotateOnly(false);
			}
		}
	};

	/**
	 * Blocks image touches, renderer clicks, Edit and Action for an image step; the handler's
	 * enableUIForColorChange undoes this after the render, and mIsChangingColor makes menu actions
	 * wait.
	 */
	final void disableUIForColorChange() {

		mImageRenderer.setClickEnable(false);
		mImageC.setUserInteractionEnable(false);
		mButtonEdit.setClickable(false);
		mButtonAction.setClickable(false);

		mIsDisablingUI = true;
		mIsChangingColor = true;
	}

	final void enableUIForColorChange() {

		mImageRenderer.setClickEnable(true);
		mImageC.setUserInteractionEnable(true);
		mButtonEdit.setClickable(true);
		mButtonAction.setClickable(true);

		mIsDisablingUI = false;
		mIsChangingColor = false;
	}

	/**
	 * Blocks the footer image buttons and image touches after a menu step;
	 * mEnableUIForMenuRunnable lifts this 500 ms later, or the handler does when a render ends
	 * during a touch or menu step.
	 */
	private void disableUIForColorChangeMenu() {

		mIsChangingColorByMenu = true;
		mImageRenderer.setClickEnable(false);
		mImageC.setUserInteractionEnable(false);

		mButtonRotate.setClickable(false);
		mButtonTrimming.setClickable(false);
		mButtonBrightnessDown.setClickable(false);
		mButtonBrightnessUp.setClickable(false);
		mButtonColorChange.setClickable(false);

	}

	/**
	 * Undoes disableUIForColorChangeMenu and clears the flag that keeps the menu open on touch.
	 */
	final void enableUIForImageUpdateMenu() {
		mIsChangingColorByMenu = false;
		mImageRenderer.setClickEnable(true);
		mImageC.setUserInteractionEnable(true);
		mButtonRotate.setClickable(true);
		mButtonTrimming.setClickable(true);
		mButtonBrightnessDown.setClickable(true);
		mButtonBrightnessUp.setClickable(true);
		mButtonColorChange.setClickable(true);
	}

	final Runnable mBrightnessDownFunction = new Runnable() {

		@Override
		public void run() {
			int currentBrightness = mNoteObject.getInteger("brightness");
			// Brightness stays within -5..5. At a limit the toast is shown and the value stays.
			if (BRIGHTNESS_MIN < currentBrightness) {

				mNoteObject.setValue("brightness", --currentBrightness);

			} else {
				SNGlobal.toastSimple(getApplicationContext(), R.string.error_brightness_limit_down, TOAST_DURATION_MILI);
			}
			// The toast shows the value after the step: 3 as "+3", -2 as "-2" and 0 as "±0". The
			// render then waits 300 ms, and the hide timer stays off until it is done.
			SNGlobal.toast(SNDetailAndEditViewActivity.this, getResources().getString(R.string.IDS_CAPTION_BRIGHTNESS) + String.format(currentBrightness == 0? " ±0" : " %+d", currentBrightness), TOAST_DURATION_MILI);
			setBrightnessTimer(false);
			cancelHideTimer();
		}
	};
	/**
	 * Mirror of mBrightnessDownFunction with the upper limit BRIGHTNESS_MAX. The render is
	 * requested even at the limit, and that render's end is what re-enables the controls.
	 */
	Runnable mBrightnessUpFunction = new Runnable() {

		@Override
		public void run() {
			int currentBrightness = mNoteObject.getInteger("brightness");
			if (SNDetailAndEditViewActivity.BRIGHTNESS_MAX > currentBrightness) {

				mNoteObject.setValue("brightness", ++currentBrightness);

			} else {
				SNGlobal.toastSimple(getApplicationContext(), R.string.error_brightness_limit_up, TOAST_DURATION_MILI);
			}
			SNGlobal.toast(SNDetailAndEditViewActivity.this, getResources().getString(R.string.IDS_CAPTION_BRIGHTNESS) + String.format(currentBrightness == 0? " ±0" : " %+d", currentBrightness), TOAST_DURATION_MILI);
			setBrightnessTimer(false);
			cancelHideTimer();
		}
	};
	/**
	 * Toggles binalized, so 1 becomes 0 and any other value becomes 1. The toast names the new
	 * mode, and the render waits only 50 ms.
	 */
	Runnable mBinalizeFunction = new Runnable() {

		@Override
		public void run() {
			int currentBinalize = mNoteObject.getInteger("binalized");
			mNoteObject.setValue("binalized", (currentBinalize == 1 ? 0 : 1));
			SNGlobal.toast(SNDetailAndEditViewActivity.this, currentBinalize == 1? getResources().getString(R.string.IDS_CAPTION_BINALIZE_REVERT_ON) : getResources().getString(R.string.IDS_CAPTION_BINALIZE_ON), TOAST_DURATION_MILI);
			setBrightnessTimer(true);
			cancelHideTimer();
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (mActionDialog != null) {
			// 9200: permission request for saving to the camera roll
			if(requestCode == SNActionDialog.MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
				// Only the first grant result is checked; a refusal does nothing here.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mActionDialog.processSaveCameraRoll();
				}
			}
		}

	}

	/**
	 * Used while an export runs: blocks every footer button and image touches, and clears pressed
	 * states so no button stays highlighted.
	 */
	final void disableUI() {
		mButtonEdit.setClickable(false);
		mButtonRotate.setClickable(false);
		mButtonTrimming.setClickable(false);
		mButtonBrightnessDown.setClickable(false);
		mButtonBrightnessUp.setClickable(false);
		mButtonColorChange.setClickable(false);
		mButtonAction.setClickable(false);
		mImageRenderer.setClickEnable(false);
		mImageC.setUserInteractionEnable(false);

		mButtonEdit.setPressed(false);
		mButtonRotate.setPressed(false);
		mButtonTrimming.setPressed(false);
		mButtonBrightnessDown.setPressed(false);
		mButtonBrightnessUp.setPressed(false);
		mButtonColorChange.setPressed(false);
		mButtonAction.setPressed(false);

		mIsDisablingUI = true;
	}

	/**
	 * Reverses disableUI except for the pressed states.
	 */
	final void enableUI() {
		mButtonEdit.setClickable(true);
		mButtonRotate.setClickable(true);
		mButtonTrimming.setClickable(true);
		mButtonBrightnessDown.setClickable(true);
		mButtonBrightnessUp.setClickable(true);
		mButtonColorChange.setClickable(true);
		mButtonAction.setClickable(true);
		mImageRenderer.setClickEnable(true);
		mImageC.setUserInteractionEnable(true);

		mIsDisablingUI = false;
	}

	/**
	 * Edit works only from preview.
	 */
	private final SNClickListener mClickEdit = new SNClickListener() {

		@Override
		public void onClick_(View v) {
			if (STATE_PREVIEW == mState) {
				stateChange(STATE_EDIT);
			}

		}
	};
	/**
	 * Reached only through the action dialog's delete request once an export finishes; it shows
	 * the bars, asks for confirmation and stops the hide timer.
	 */
	private final SNClickListener mClickTrash = new SNClickListener() {
		@Override
		public void onClick_(View v) {
			if (!mIsShowHeaderAndFooter) {
				showHeaderAndFooter();
			}
			showDeleteDialog();
			cancelHideTimer();
			disableClickableCtrlView(500);
		}
	};

	/**
	 * Like the other image buttons, this blocks the controls and then lets colorChange decide
	 * whether the step runs.
	 */
	private final SNClickListener mClickRotate = new SNClickListener() {

		@Override
		public void onClick_(View v) {

			disableUIForColorChange();

			colorChange(mRotateFunction);

		}
	};
	/**
	 * Opens crop selection and raises the GL thread's priority while the crop is chosen.
	 */
	private final SNClickListener mClickTrimming = new SNClickListener() {

		@Override
		public void onClick_(View v) {
			stateChange(STATE_TRIMMING);

			setDrawThreadPriority(Thread.MAX_PRIORITY);
		}

	};
	/**
	 * The state changes before the function runs, because mTrimmingPreviewFunction writes the crop
	 * only in STATE_TRIMMING_PREVIEW.
	 */
	private final SNClickListener mClickTrimmingPreview = new SNClickListener() {

		@Override
		public void onClick_(View v) {

			stateChange(STATE_TRIMMING_PREVIEW);

			setDrawThreadPriority(Thread.NORM_PRIORITY);

			disableUIForColorChange();

			colorChange(mTrimmingPreviewFunction);

		}
	};
	private final SNClickListener mClickBrightnessDown = new SNClickListener() {

		@Override
		public void onClick_(View v) {

			disableUIForColorChange();

			colorChange(mBrightnessDownFunction);

		}
	};
	private final SNClickListener mClickBrightnessUp = new SNClickListener() {

		@Override
		public void onClick_(View v) {
			disableUIForColorChange();

			colorChange(mBrightnessUpFunction);

		}
	};
	private final SNClickListener mClickBinarize = new SNClickListener() {

		@Override
		public void onClick_(View view) {
			disableUIForColorChange();

			colorChange(mBinalizeFunction);

		}
	};
	/**
	 * Posted 500 ms after a menu step to unblock the footer buttons; the handler removes any
	 * pending one when a render ends.
	 */
	private Runnable mEnableUIForMenuRunnable = new Runnable() {

		@Override
		public void run() {

			enableUIForImageUpdateMenu();

		}
	};
	private final SNClickListener mClickAction = new SNClickListener() {

		@Override
		public void onClick_(View view) {
			cancelHideTimer();
			// The action dialog acts on the shown note, with Delete offered.
			ArrayList<Row> notes = new ArrayList<Row>();
			notes.add(mNoteObject);
			// A new dialog is made for each tap and kept so activity and permission results can be
			// forwarded to it.
			mActionDialog = new SNActionDialog(SNDetailAndEditViewActivity.this, notes, TAG);
			mActionDialog.setOnProcessEventListener(mProcessEvent);
			mActionDialog.show();
			disableClickableCtrlView(500L);
		}
	};

	/**
	 * Asks for the delete dialog after the current export ends.
	 */
	public void setDeleteCurrentNoteFlag(boolean value) {
		mDeleteCurrentNoteFlag = value;
	}

	/**
	 * Hears the start and end of the action dialog's exports.
	 */
	private final SNActionDialog.OnProcessEventListener mProcessEvent = new SNActionDialog.OnProcessEventListener() {

		public void onStart() {
			cancelHideTimer();
			disableUI();
			mIsExporting = true;
			setDrawThreadPriority(Thread.MIN_PRIORITY);
		}

		public void onFinish() {
			setHideTimer();
			enableUI();
			mIsExporting = false;
			setDrawThreadPriority(Thread.NORM_PRIORITY);
			// The delete dialog waits until the export has finished and the controls are back.
			if (mDeleteCurrentNoteFlag) {
				mDeleteCurrentNoteFlag = false;
				mClickTrash.onClick(null);
			}
		}
	};

	private final SNES2Renderer.Callback mReadRenderingImageCallback = new SNES2Renderer.Callback() {

		@Override
		public void onReadRenderingImage(SNBitmap createdBitmap) {

			Log.v(TAG, "onReadRenderingImage()");

			// Once the activity is finishing, the image is recycled and dropped.
			if (isFinishing()) {
				createdBitmap.recycle();
				Log.v(TAG, "onReadRenderingImage() - finishing");
				return;
			}

			// The center image takes the new bitmap, except the trim-only one of a trimming save.
			if ((mTrimmingSaveOverwriteState != PROCECCING) && (mTrimmingSaveNewState != PROCECCING)) {
				mImageC.changeBitmap(createdBitmap);
			}

			// Files are written only when no further render is reserved, so only the last result
			// is stored.
			if (mRenderState != RESERVED) {

				// overwriteImageFiles writes the trimmed file and may switch to a new note during
				// a trimming save; in any other case it returns the id unchanged.
				final int noteId = overwriteImageFiles(createdBitmap, mNoteId);
				mNoteId = noteId;
				if (((mState != STATE_TRIMMING_PREVIEW) && (mState != STATE_TRIMMING)) ||
						(mTrimmingSaveNewState == 3) || (mTrimmingSaveOverwriteState == 3)) {
					saveCustomAndThumnailFile(createdBitmap, noteId);
				}
				// Edits are committed outside states 3 and 4.
				if ((mState != STATE_TRIMMING_PREVIEW) && (mState != STATE_TRIMMING)) {
					mManagedObjectContext.save();
				}
				if (mTrimmingSaveNewState == 3 || mTrimmingSaveOverwriteState == 3) {
					mTrimmingSaveOverwriteState = STOP;
					mTrimmingSaveNewState = STOP;

					final Runnable generatePreview = new Runnable() {

						@Override
						public void run() {
							SNGlobal.hideProgressIndicator(SNDetailAndEditViewActivity.this);
							backToList(SNGlobal.LIST_VIEW_UPDATE_KIND_MOVE);
						}
					};

					// The list comes back after 200 ms, and the progress indicator is hidden then.
					mHandler.postDelayed(generatePreview, 200);
				}
				// After the trim-only result is stored, state 3 and one more render produce the
				// full image for the custom and thumbnail files. mRenderState is still PROCECCING
				// here, so updateImage marks it RESERVED and the handler starts that render.
				if (mTrimmingSaveNewState == PROCECCING) {
					mTrimmingSaveNewState = 3;
					updateImage();
				}
				if (mTrimmingSaveOverwriteState == PROCECCING) {
					mTrimmingSaveOverwriteState = 3;
					updateImage();
				}
			}

			// a reserved render is restarted by the handler
			mHandler.sendEmptyMessage(NOTIFY_BRIGHTNESS_TIMER);

		}
	};

	/**
	 * Slides the current state's bars away; slow stretches both animations by 2.5, so 400 ms
	 * becomes 1000 ms. Each state hides its own bars and gives touches back to the image, and in
	 * preview the hide timer is cancelled because the bars are already going.
	 */
	final void hideHeaderAndFooter(boolean slow) {

		Animation actionBar = AnimationUtils.loadAnimation(this, R.anim.hide_linear_top);
		Animation tabMenu = AnimationUtils.loadAnimation(this, R.anim.hide_linear);
		if (slow) {
			actionBar.setDuration((long) (actionBar.getDuration() * 2.5f));
			tabMenu.setDuration((long) (tabMenu.getDuration() * 2.5f));
		}

		switch (mState) {
			case STATE_PREVIEW:
				actionBar.setAnimationListener(new SNHideAnimationListener(mDetailHeader));
				tabMenu.setAnimationListener(new SNHideAnimationListener(mDetailFooter));
				mDetailHeader.startAnimation(actionBar);
				mDetailFooter.startAnimation(tabMenu);

				cancelHideTimer();
				break;
			case STATE_CREATE:
			case STATE_EDIT:
				actionBar.setAnimationListener(new SNHideAnimationListener(mEditHeader));
				tabMenu.setAnimationListener(new SNHideAnimationListener(mEditFooter));
				mEditHeader.startAnimation(actionBar);
				mEditFooter.startAnimation(tabMenu);
				mImageC.setUserInteractionEnable(true);

				showSaveButton();

				break;

			case STATE_TRIMMING:
				actionBar.setAnimationListener(new SNHideAnimationListener(mTrimmingSelectHeader));
				mTrimmingSelectHeader.startAnimation(actionBar);
				mImageC.setUserInteractionEnable(true);
				mImageC.setAdjustEnable(true);
				break;

			case STATE_TRIMMING_PREVIEW:
				actionBar.setAnimationListener(new SNHideAnimationListener(mTrimmingPreviewHeader));
				mTrimmingPreviewHeader.startAnimation(actionBar);
				mImageC.setUserInteractionEnable(true);
				break;

		}

		mIsShowHeaderAndFooter = false;

		mImageRenderer.setClickTimeLong(true);
	}

	/**
	 * Shows the current state's bars and takes touches away from the image while they are up. In
	 * preview the hide timer is restarted after the flag is set, since setHideTimer does nothing
	 * while the bars count as hidden.
	 */
	private void showHeaderAndFooter() {

		Animation actionBar = AnimationUtils.loadAnimation(this, R.anim.actionbar_show);
		Animation tabMenu = AnimationUtils.loadAnimation(this, R.anim.tabmenu_show);

		switch (mState) {
			case STATE_PREVIEW:
				mDetailHeader.setVisibility(View.VISIBLE);
				mDetailFooter.setVisibility(View.VISIBLE);
				mDetailHeader.startAnimation(actionBar);
				mDetailFooter.startAnimation(tabMenu);
				mImageC.setUserInteractionEnable(true);
				mImageRenderer.setClickTimeLong(true);
				break;
			case STATE_CREATE:
			case STATE_EDIT:
				mEditHeader.setVisibility(View.VISIBLE);
				mEditFooter.setVisibility(View.VISIBLE);
				// In create and edit, renderer clicks stay off until 200 ms after the footer
				// animation ends, so a tap during the animation does not toggle the bars again.
				mImageRenderer.setClickEnable(false);
				tabMenu.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mImageRenderer.setClickEnable(true);
							}
						}, 200L);
					}
				});
				mEditHeader.startAnimation(actionBar);
				mEditFooter.startAnimation(tabMenu);

				showSaveButton();

				mImageC.setUserInteractionEnable(false);
				mImageRenderer.setClickTimeLong(false);

				break;

			case STATE_TRIMMING:
				mTrimmingSelectHeader.setVisibility(View.VISIBLE);
				mTrimmingSelectHeader.startAnimation(actionBar);
				mImageC.setUserInteractionEnable(false);
				mImageC.setAdjustEnable(false);
				mImageRenderer.setClickTimeLong(false);
				break;

			case STATE_TRIMMING_PREVIEW:
				mTrimmingPreviewHeader.setVisibility(View.VISIBLE);
				mTrimmingPreviewHeader.startAnimation(actionBar);
				mImageC.setUserInteractionEnable(false);
				mImageRenderer.setClickTimeLong(false);
				break;
		}

		mIsShowHeaderAndFooter = true;

		if (mState == STATE_PREVIEW) {
			setHideTimer();
		}
	}

	/**
	 * Fades out the bars when leaving a state, making their controls unclickable first so nothing
	 * fires during the fade. Create falls through to edit, disabling its own buttons and the
	 * shared ones. Preview has no case here; stateChange uses hideHeaderAndFooter for it.
	 */
	private void hideHeaderAndFooterFade() {

		Animation headerAnimation = AnimationUtils.loadAnimation(this, R.anim.nr_fast_anime_hide);
		Animation footerAnimation = AnimationUtils.loadAnimation(this, R.anim.nr_fast_anime_hide);
		switch (mState) {
			case STATE_CREATE:
				mBtnRetake.setClickable(false);
				mBtnSaveAndRetake.setClickable(false);
				mBtnSaveFooter.setClickable(false);
			case STATE_EDIT:
				mBtnCancel.setClickable(false);
				mBtnSave.setClickable(false);
				mTitle.setClickable(false);
				mTag.setClickable(false);
				mDate.setClickable(false);
				mNumber.setClickable(false);

				headerAnimation.setAnimationListener(new SNHideAnimationListener(mEditHeader));
				footerAnimation.setAnimationListener(new SNHideAnimationListener(mEditFooter));

				mEditHeader.startAnimation(headerAnimation);
				mEditFooter.startAnimation(footerAnimation);
				break;
			case STATE_TRIMMING:
				mBtnTrimmingOk.setClickable((false));
				headerAnimation.setAnimationListener(new SNHideAnimationListener(mTrimmingSelectHeader));
				mTrimmingSelectHeader.startAnimation(headerAnimation);
				mImageC.setUserInteractionEnable(true);
				mImageC.setAdjustEnable(true);
				break;
			case STATE_TRIMMING_PREVIEW:
				mBtnTrimmingSave.setClickable(false);
				headerAnimation.setAnimationListener(new SNHideAnimationListener(mTrimmingPreviewHeader));
				mTrimmingPreviewHeader.startAnimation(headerAnimation);
				mImageC.setUserInteractionEnable(true);
				break;

		}

		mIsShowHeaderAndFooter = false;

	}

	/**
	 * Fades in the bars of edit, trimming or trimming preview and re-enables the controls that
	 * hideHeaderAndFooterFade disabled. Other states have no case, yet the flag is still set to
	 * shown.
	 */
	private void showHeaderAndFooterFade() {

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.nr_fast_anime_show);

		switch (mState) {
			case STATE_EDIT:
				mBtnCancel.setClickable(true);
				mBtnSave.setClickable(true);
				mTitle.setClickable(true);
				mTag.setClickable(true);
				mDate.setClickable(true);
				mNumber.setClickable(true);

				mEditHeader.setVisibility(View.VISIBLE);
				mEditFooter.setVisibility(View.VISIBLE);

				mEditHeader.startAnimation(animation);
				mEditFooter.startAnimation(animation);

				showSaveButton();

				mImageC.setUserInteractionEnable(false);
				mImageRenderer.setClickTimeLong(false);
				break;

			case STATE_TRIMMING:
				mBtnTrimmingOk.setClickable((true));
				mTrimmingSelectHeader.setVisibility(View.VISIBLE);
				mTrimmingSelectHeader.startAnimation(animation);
				mImageC.setUserInteractionEnable(false);
				mImageC.setAdjustEnable(false);
				mImageRenderer.setClickTimeLong(false);
				break;
			case STATE_TRIMMING_PREVIEW:
				mBtnTrimmingSave.setClickable(true);
				mTrimmingPreviewHeader.setVisibility(View.VISIBLE);
				mTrimmingPreviewHeader.startAnimation(animation);

				mImageC.setUserInteractionEnable(false);
				mImageRenderer.setClickTimeLong(false);
				break;

		}

		mIsShowHeaderAndFooter = true;
	}

	/**
	 * Clears the field whose id matches the clicked view; used by the fields' clear buttons and
	 * the Clear menu item, and any other view is ignored.
	 */
	private final View.OnClickListener mClickDelete = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.detail_edit_dataField_title:
					mTitle.setText(null);
					break;
				case R.id.detail_edit_dataField_tag:
					mTag.setText(null);
					break;
				case R.id.detail_edit_dataField_date:
					mDate.setText(null);
					break;
				case R.id.detail_edit_dataField_number:
					mNumber.setText(null);
					break;

			}

		}
	};

	/**
	 * Reads GLSurfaceView's private mGLThread field by reflection and sets that thread's priority;
	 * if the field is missing or inaccessible, the exception is printed and the priority stays as
	 * it was.
	 */
	final void setDrawThreadPriority(int priority) {
		try {
			// スレッドクラスオブジェクトを求める
			Field mGLThread_Field = mGLView.getClass().getDeclaredField("mGLThread");
			// 変更を許可する
			mGLThread_Field.setAccessible(true);
			Thread mGLThread = (Thread) mGLThread_Field.get(mGLView);
			// スレッド優先度を設定する
			mGLThread.setPriority(priority);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public void setBrightnessTimer(boolean isOnceUpdateFinished) {
		// When idle, the render waits 50 ms after a finished update, otherwise 300 ms, reserved
		// until the timer starts it. While a render runs, the request is coalesced instead.
		if (STOP == mRenderState) {
			mRenderState = RESERVED;
			cancelBrightnessTimer();
			mBrightnessTimer = new Timer(false);
			mBrightnessTimer.schedule(new BrightnessTimer(), (isOnceUpdateFinished ? BRIGHTNESS_INTERVAL_MILI_SHORT : BRIGHTNESS_INTERVAL_MILI));
		} else {
			updateImage();
		}
	}

	public void cancelBrightnessTimer() {
		if (mBrightnessTimer != null) {
			mBrightnessTimer.cancel();
			mBrightnessTimer = null;
		}
	}

	/**
	 * Used on pause: a pending delayed render is sent to the handler at once; with no timer
	 * pending, nothing happens.
	 */
	public void invokeBrightnessTimerImmediately() {
		if (mBrightnessTimer != null) {
			mBrightnessTimer.cancel();
			mBrightnessTimer = null;
			mHandler.sendEmptyMessage(NOTIFY_BRIGHTNESS_TIMER);
		}
	}

	/**
	 * Runs all timer and render-end work on the thread that created it in onCreate; each case
	 * locks the activity while it runs.
	 */
	public class SNDetailViewHandler extends Handler {

		private SNDetailAndEditViewActivity mParent;

		public SNDetailViewHandler(SNDetailAndEditViewActivity parent) {
			mParent = parent;
		}

		@Override
		public void handleMessage(Message msg) {
			// Timers may still fire while the activity closes; their messages are dropped then.
			if (mParent.isFinishing()) {
				return;
			}
			switch (msg.what) {
				case NOTIFY_BRIGHTNESS_TIMER:
					synchronized (mParent) {
						// RESERVED means a step arrived during the last render or a delay just ran
						// out, so one more render starts; otherwise rendering is idle and
						// everything held for it is released.
						if (mRenderState == RESERVED) {

							mRenderState = STOP;
							updateImage();

						} else {

							mRenderState = STOP;
							setDrawThreadPriority(Thread.NORM_PRIORITY);
							enableUIForColorChange();
							// Outside states 3 and 4, the hide and menu timers restart.
							if ((mState != STATE_TRIMMING_PREVIEW) && (mState != STATE_TRIMMING)) {
								setHideTimer();
								setCloseMenuTimer();
							}
							// The toast of the finished change is dismissed.
							SNGlobal.toastFinish(mParent);
							if(mIsTouchingPreview == true || mIsChangingColorByMenu == true) {
								enableUIForImageUpdateMenu();
							}

							mHandler.removeCallbacks(mEnableUIForMenuRunnable);

						}
					}

					break;
				case NOTIFY_HIDE_HDR_AND_FTR_TIMER:
					synchronized (mParent) {
						// When the 3-second timer fires, the bars hide slowly; if they are already
						// hidden, the timer is just cleared.
						if (mIsShowHeaderAndFooter) {
							hideHeaderAndFooter(true);
						} else {
							cancelHideTimer();
						}
					}
					break;
				case NOTIFY_MENU_CLOSE_TIMER:
					synchronized (mParent) {

						// Clearing both flags lets onPrepareOptionsMenu build the menu again.
						mIsExporting = false;
						mIsTouchingPreview = false;

						invalidateOptionsMenu(); // メニューを有効化
						// The menu reopened by openMenu is closed only while mMenuTimer is set.
						if (mMenuTimer != null) {
							closeOptionsMenu();
						}
						cancelCloseMenuTimer();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Restarts the 3000 ms hide countdown and replaces any running timer; does nothing while the
	 * bars are hidden.
	 */
	public void setHideTimer() {
		if (false == mIsShowHeaderAndFooter) {
			return;
		}
		cancelHideTimer();
		mHideTimer = new Timer(false);
		mHideTimer.schedule(new HideHdrAndFtrTimer(), HIDE_HDR_AND_FTR_INTERVAL_MILI);
	}

	/**
	 * Schedules the menu close only when openMenu left a timer; with none, the menu stays as it
	 * is.
	 */
	final void setCloseMenuTimer() {
		if (mMenuTimer != null) {
			mMenuTimer.schedule(new MenuCloseTimer(), MENU_CLOSE_INTERVAL_MILI);
		}
	}

	final void cancelCloseMenuTimer() {
		if (mMenuTimer != null) {
			mMenuTimer.cancel();
			mMenuTimer = null;
		}
	}

	public void cancelHideTimer() {
		if (mHideTimer != null) {
			mHideTimer.cancel();
			mHideTimer = null;
		}

	}

	// / ボタンが押された
	private final SNClickListener mClickCancel = new SNClickListener() {

		@Override
		public void onClick_(View v) {
			// Edit drops pending changes and returns to preview, which reloads the note; create
			// drops the new note and closes. Other states ignore the tap.
			switch (mState) {
				case STATE_EDIT: {
					mManagedObjectContext.discard();
					stateChange(STATE_PREVIEW);
					break;
				}
				case STATE_CREATE: {
					mManagedObjectContext.discard();
					finish();
					break;
				}
				default:
					break;
			}
		}
	};
	private final SNClickListener mClickRetake = new SNClickListener() {

		@Override
		public void onClick_(View v) {

			// Retake closes without saving and opens the camera again.
			mManagedObjectContext.discard();
			// The result tells the caller that a retake was asked for.
			setResult(SNGlobal.Result.RETAKE_PHOTO, null);
			SNCameraViewActivity.launch(SNDetailAndEditViewActivity.this);
			finish();
			disableClickableCtrlView(5000L);

		}
	};
	private final SNClickListener mClickSaveAndRetake = new SNClickListener() {

		@Override
		public void onClick_(View v) {
			// The number must be empty or all digits: "007" and "" pass, while "12a" shows an
			// error and nothing is saved. Then the note is saved and the camera opens again.
			if(null != mNumber.getText() && 0 < mNumber.getText().length() && !Pattern.matches("[0-9]+", mNumber.getText())) {
				SNGlobal.toastMessage(SNDetailAndEditViewActivity.this, R.string.error_edit_number_limit);
				return;
			}
			save();
			setResult(SNGlobal.Result.SAVE_AND_RETAKE, null);
			SNCameraViewActivity.launch(SNDetailAndEditViewActivity.this);
			finish();
			disableClickableCtrlView(5000L);
		}
	};
	private final SNDataField.DialogListener mDialogListener = new SNDataField.DialogListener() {

		@Override
		public void willShowDialog(SNDataField dataField) {
			hideSoftInput();
		}
	};
	private final SNClickListener mClickSave = new SNClickListener() {

		@Override
		public void onClick_(View v) {
			// In the trimming preview the save asks how to store the crop. The edit fields are not
			// saved there.
			if (STATE_TRIMMING_PREVIEW == mState) {
				hideSoftInput();
				cancelHideTimer();
				showCropDialog();
				disableClickableCtrlView(500L);
				return;
			}
			if(null != mNumber.getText() && 0 < mNumber.getText().length() && !Pattern.matches("[0-9]+", mNumber.getText())) {
				SNGlobal.toastMessage(SNDetailAndEditViewActivity.this, R.string.error_edit_number_limit);
				return;
			}
			// In create mode the activity finishes with the SAVE result. In both modes the screen
			// then moves to preview, which for create builds the id list that now includes the
			// saved note.
			boolean createFlag = false;
			if (STATE_CREATE == mState) {
				createFlag = true;
			}
			save();

			if (!createFlag) {
			} else {
				setResult(SNGlobal.Result.SAVE, null);
				finish();
			}

			stateChange(STATE_PREVIEW);

		}
	};
	/**
	 * Gives image views the path of a note's custom file to load; param is the note id passed when
	 * the view was created.
	 */
	private final SNGLImageView.UnreadImageProvider mUnreadImageProvider = new SNGLImageView.UnreadImageProvider() {
		@Override
		public String provide(Object param, SNBitmap inBitmap) {
			final int noteId = (int)param;
			return SNDataManager.customFilePath(SNDetailAndEditViewActivity.this, noteId);
		}
	};


	/**
	 * Saves with the edit fields copied in.
	 */
	final void save() {
		save(true);
	}

	/**
	 * A detached row is rebuilt with mManagedObjectContext before writing. With isViewUpdate the
	 * edit fields are copied in: a blank title becomes the default title, tags are split on commas
	 * with blanks dropped, so " a, ,b" gives [a, b], and the title goes into the history. In
	 * create mode the temporary file is then renamed to the new id and the shot bitmap is written
	 * as the custom and thumbnail files.
	 */
	private void save(boolean isViewUpdate) {
		if (mNoteObject.isDetached()) {
			mNoteObject = new Row(mNoteObject, mManagedObjectContext);
		}
		if (isViewUpdate) {
			String title = mTitle.getText();
			if (SNGlobal.trim(title).length() == 0) {
				title = getString(R.string.default_self_title);
			}
			mNoteObject.setValue("title", SNGlobal.trim(title));
			mNoteObject.setValue("number", mNumber.getText());
			mNoteObject.setValue("date", SNGlobal.dateD2I(mDate.getText()));
			ArrayList<Object> tag = mNoteObject.getList("tag");
			tag.clear();
			for(String s : mTag.getText().split(",")) {
				if(!SNGlobal.trim(s).equals("")) {
					tag.add(SNGlobal.trim(s));
				}
			}
			mNoteObject.setValue("tag", tag);
			SNGlobal.saveHistory(this, title);
		}

		mManagedObjectContext.save();

		// The id is read after the commit, so a new note's id is known here.
		mNoteId = mNoteObject.getInteger("id");
		if (STATE_CREATE == mState) {
			SNPhotoTransformer.renameTmpFileToOutputFile(SNDetailAndEditViewActivity.this, mNoteId);
			saveCustomAndThumnailFile(mRenderedImageAfterShot, mNoteId);
			destroyRenderedImage();
		}
	}

	/**
	 * Used by the render callback during a trimming save. Overwrite writes the trimmed bitmap over
	 * the note's own file, resets its rotation and crop, saves without the edit fields and points
	 * the renderer at that file. Save as new resets the old note's crop and saves it, builds a new
	 * note with the same brightness and binarize, empty number, date and tags and the current time
	 * as take date, commits to get its id and writes the bitmap as that note's file.
	 */
	final int overwriteImageFiles(SNBitmap trimmedBitmap, int noteIdBeforeTrim) {
		if (mTrimmingSaveOverwriteState == PROCECCING) {

			trimmedBitmap.writeJPEG(SNDataManager.filesDirectoryPath(this) + "/" + noteIdBeforeTrim + ".jpg", SNGlobal.JPEG_QUALITY);

			mNoteObject.setValue("rotation", 0);
			mNoteObject.setValue("trimming_x_offset", 0);
			mNoteObject.setValue("trimming_y_offset", 0);
			mNoteObject.setValue("trimming_width", -1);
			mNoteObject.setValue("trimming_height", -1);

			save(false);

			mES2Renderer.setTrimAndRotateOnly(false);
			mES2Renderer.setImageSource(SNDataManager.filesDirectoryPath(this), noteIdBeforeTrim + ".jpg");

			return noteIdBeforeTrim;

		} else if (mTrimmingSaveNewState == PROCECCING) {

			mNoteObject.setValue("trimming_x_offset", 0);
			mNoteObject.setValue("trimming_y_offset", 0);
			mNoteObject.setValue("trimming_width", -1);
			mNoteObject.setValue("trimming_height", -1);

			int brightness = mNoteObject.getInteger("brightness");
			int binalized = mNoteObject.getInteger("binalized");

			save(false);

			createNoteObject();
			if (mNoteObject.isDetached()) {
				mNoteObject = new Row(mNoteObject, mManagedObjectContext);
			}
			mNoteObject.setValue("brightness", brightness);
			mNoteObject.setValue("binalized", binalized);
			mNoteObject.setValue("number", "");
			mNoteObject.setValue("date", "");
			// refreshEditText shows the first 10 characters of this value, the yyyy/MM/dd part.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date(System.currentTimeMillis());
			mNoteObject.setValue("take_date", sdf.format(date));
			ArrayList<Object> tag = mNoteObject.getList("tag");
			tag.clear();
			mNoteObject.setValue("tag", tag);

			mManagedObjectContext.save();

			mNoteId = mNoteObject.getInteger("id");


			trimmedBitmap.writeJPEG(SNDataManager.filesDirectoryPath(this) + "/" + mNoteId + ".jpg", SNGlobal.JPEG_QUALITY);

			mES2Renderer.setTrimAndRotateOnly(false);
			mES2Renderer.setImageSource(SNDataManager.filesDirectoryPath(this), mNoteId + ".jpg");

			return mNoteId;
		} else {
			return noteIdBeforeTrim;
		}
	}

	/**
	 * Writes the bitmap full size as the custom file, then a center crop at thumbnail size. A
	 * bitmap relatively taller than the thumbnail, such as 1000×2000, is scaled to
	 * THUMBNAIL_IMAGE_WIDTH by twice that height, and the crop starts (scaled height −
	 * THUMBNAIL_IMAGE_HEIGHT)/2 rows down. Otherwise it is scaled to the thumbnail height and
	 * trimmed evenly left and right. Only the two intermediate bitmaps are recycled; the caller
	 * keeps the input.
	 */
	final void saveCustomAndThumnailFile(SNBitmap bitmap, int noteId) {

		bitmap.writeJPEG(SNDataManager.customFilePath(this, noteId),SNGlobal.JPEG_QUALITY);

		final float thumbnailAspectRatio = (float)SNGlobal.THUMBNAIL_IMAGE_HEIGHT/SNGlobal.THUMBNAIL_IMAGE_WIDTH;
		final float bitmapAspectRatio = (float)bitmap.getHeight()/bitmap.getWidth();

		SNBitmap bitmapResized, bitmapCroppedRect;

		if (bitmapAspectRatio > thumbnailAspectRatio) {

			final int heightResized = (int)(SNGlobal.THUMBNAIL_IMAGE_WIDTH*(float)bitmap.getHeight()/bitmap.getWidth());
			final int thumbHeight = SNGlobal.THUMBNAIL_IMAGE_HEIGHT;
			final int offsetHeight = (heightResized-thumbHeight)/2;

			bitmapResized = bitmap.createScaledBitmap(SNGlobal.THUMBNAIL_IMAGE_WIDTH, heightResized, false);
			bitmapCroppedRect = bitmapResized.createCroppedBitmap(0, offsetHeight, SNGlobal.THUMBNAIL_IMAGE_WIDTH, thumbHeight);

		} else {

			final int widthResized = (int)(SNGlobal.THUMBNAIL_IMAGE_HEIGHT*(float)bitmap.getWidth()/bitmap.getHeight());
			final int thumbWidth = SNGlobal.THUMBNAIL_IMAGE_WIDTH;
			final int offsetWidth = (widthResized-thumbWidth)/2;

			bitmapResized = bitmap.createScaledBitmap(widthResized, SNGlobal.THUMBNAIL_IMAGE_HEIGHT, false);
			bitmapCroppedRect = bitmapResized.createCroppedBitmap(offsetWidth, 0, SNGlobal.THUMBNAIL_IMAGE_WIDTH, SNGlobal.THUMBNAIL_IMAGE_HEIGHT);

		}

		bitmapResized.recycle();
		bitmapResized = null;

		bitmapCroppedRect.writeJPEG(SNDataManager.thumbnailFilePath(this, noteId), SNGlobal.JPEG_QUALITY);
		bitmapCroppedRect.recycle();

	}

	private SNGLImageView createImageView(int noteId) {
		return createImageView(noteId, false);
	}

	/**
	 * Every image view loads through mUnreadImageProvider, keyed by note id.
	 */
	private SNGLImageView createImageView(int noteId, boolean immediateFlag) {
		return new SNGLImageView(mImageRenderer, noteId, immediateFlag, mUnreadImageProvider) ;
	}

	/**
	 * When Save loses focus while the bars are up, Complete takes its place; showSaveButton swaps
	 * them back.
	 */
	private final View.OnFocusChangeListener mSaveButtonFocusChange = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if ((!hasFocus) && (mIsShowHeaderAndFooter)) {
				mBtnSave.setVisibility(View.GONE);
				mBtnComplete.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Hides the keyboard and gives Save in edit mode, or Retake in create mode, its place and
	 * focus back from Complete.
	 */
	final void showSaveButton() {

		hideSoftInput();

		switch (mState) {
			case STATE_EDIT:
				mBtnSave.setVisibility(View.VISIBLE);
				mBtnSave.requestFocus();
				mBtnComplete.setVisibility(View.GONE);
				break;
			case STATE_CREATE:

				mBtnRetake.setVisibility(View.VISIBLE);
				mBtnRetake.requestFocus();
				mBtnComplete.setVisibility(View.GONE);
				break;

			default:
				break;
		}
	}

	/**
	 * Create-mode counterpart of mSaveButtonFocusChange, for Retake.
	 */
	private final View.OnFocusChangeListener mRetakeFocusChange = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if ((!hasFocus) && (mIsShowHeaderAndFooter)) {
				mBtnRetake.setVisibility(View.GONE);
				mBtnComplete.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Hides the keyboard through the focused field; when none of the three text fields has focus,
	 * it asks all three.
	 */
	final void hideSoftInput() {
		if (mTitle.hasFocus()) {
			mTitle.hideSoftInput();
		} else if (mTag.hasFocus()) {
			mTag.hideSoftInput();
		} else if (mNumber.hasFocus()) {
			mNumber.hideSoftInput();
		} else {
			mTitle.hideSoftInput();
			mTag.hideSoftInput();
			mNumber.hideSoftInput();
		}
	}

	private final SNClickListener mClickComplete = new SNClickListener() {
		@Override
		public void onClick_(View v) {
			// Validates the number as Save does, then hides the keyboard, saves the fields and
			// sets the SAVE result.
			if(null != mNumber.getText() && 0 < mNumber.getText().length() && !Pattern.matches("[0-9]+", mNumber.getText())) {
				SNGlobal.toastMessage(SNDetailAndEditViewActivity.this, R.string.error_edit_number_limit);
				return;
			}
			hideSoftInput();
			save();
			setResult(SNGlobal.Result.SAVE, null);
			// Opened from a list, that list is told to show the saved values, as Back does.
			if (STATE_CREATE == mState) finish(); else backToList(SNGlobal.LIST_VIEW_UPDATE_KIND_MOVE);
		}
	};

	private final SNDataField.OnInputFinishListener mInputFinish = new SNDataField.OnInputFinishListener() {
		@Override
		public void onFinish(SNDataField dataField, boolean isChanged) {
			// A cancelled date pick leaves the buttons as they are.
			if (isChanged || mDate != dataField) showSaveButton();
		}
	};

	/**
	 * Offers save as new, overwrite or cancel for the previewed crop; each button dismisses and
	 * removes the dialog.
	 */
	final void showCropDialog() {

		View view = getLayoutInflater().inflate(R.layout.activity_crop_save, null);

		Button saveNew = (Button) view.findViewById(R.id.crop_save_new);
		saveNew.setOnClickListener(new OnClickTrimmingSaveNew());
		Button saveOverwrite = (Button) view.findViewById(R.id.crop_save_overwrite);
		saveOverwrite.setOnClickListener(new OnClickTrimmingSaveOverwrite());
		Button cancel = (Button) view.findViewById(R.id.crop_cancel);
		cancel.setOnClickListener(new OnClickTrimmingCancel());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		mCropDialog = builder.create();
		showDialog(mCropDialog);
	}

	// reopens the options menu and blocks the image controls for a short time
	private void openMenu() {
		// The reopen runs later on the handler, and its fresh mMenuTimer lets setCloseMenuTimer
		// close the menu 2 seconds after the render ends.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				openOptionsMenu();
				cancelCloseMenuTimer();
				mMenuTimer = new Timer(false);
			}
		});
		disableUIForColorChangeMenu();
		mHandler.removeCallbacks(mEnableUIForMenuRunnable);
		mHandler.postDelayed(mEnableUIForMenuRunnable, 500);
	}

	private final View.OnClickListener mClickTag = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			hideSoftInput();
			// Every known tag is offered, and the field's current tags come preselected.
			Intent intt = new Intent(SNDetailAndEditViewActivity.this, SNTagViewActivity.class);
			intt.putExtra("TAG_VIEW_START_KIND", SNGlobal.TAG_VIEW_START_KIND_FROM_EDIT);
			intt.putExtra("title", mNoteObject.getString("title"));
			intt.putExtra("tag", mTag.getText());
			// Request code 0 routes the picked tags back through onActivityResult.
			startActivityForResult(intt, 0);
			disableClickableCtrlView(5000);
		}
	};

	private final View.OnClickListener mClickTitle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSoftInput();
			// The title history is offered.
			Intent intToTitleInput = new Intent(SNDetailAndEditViewActivity.this, SNTitleHistoryViewActivity.class);
			intToTitleInput.putExtra("TITLE_HISTORY_VIEW_START_KIND", SNGlobal.TITLE_HISTORY_VIEW_START_KIND_FROM_EDIT);
			intToTitleInput.putExtra("title", mNoteObject.getString("title"));
			startActivityForResult(intToTitleInput, SNGlobal.REQ_CODE_EDIT_VIEW_TO_TITLE_HISTORY);
			disableClickableCtrlView(5000);
		}
	};

	/**
	 * Closes the crop dialog and stays in the trimming preview.
	 */
	private final class OnClickTrimmingCancel implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mCropDialog.dismiss();

			removeDialog(mCropDialog);
		}
	}

	private final class OnClickTrimmingSaveOverwrite implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The progress indicator stays up until the save's final render posts the return to
			// the list, or until onPause.
			SNGlobal.showProgressIndicator(SNDetailAndEditViewActivity.this);
			mES2Renderer.setTrimAndRotateOnly(true);
			mCropDialog.dismiss();
			removeDialog(mCropDialog);

			// The screen stays in the trimming preview, whose note holds the crop. The save's render
			// runs after one that is running, and its callback writes the files.
			mTrimmingSaveOverwriteState = PROCECCING;

			updateImage();

		}
	}

	/**
	 * Same flow as overwrite, but the callback stores the crop as a new note and leaves the
	 * original note uncropped.
	 */
	private final class OnClickTrimmingSaveNew implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SNGlobal.showProgressIndicator(SNDetailAndEditViewActivity.this);
			mES2Renderer.setTrimAndRotateOnly(true);
			mCropDialog.dismiss();
			removeDialog(mCropDialog);

			mTrimmingSaveNewState = PROCECCING;

			updateImage();

		}
	}

	/**
	 * All touches on the GL view go to the image renderer and are always consumed; the listener
	 * methods below are this activity's side of SNGLImageRenderer.ImageRendererListener.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		mImageRenderer.dispatchTouchEvent(event);
		return true;
	}

	/**
	 * Timer tasks run on the timer's own thread, so each one only posts its code to mHandler.
	 */
	private class HideHdrAndFtrTimer extends TimerTask {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(NOTIFY_HIDE_HDR_AND_FTR_TIMER);
		}

	}

	private class MenuCloseTimer extends TimerTask {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(NOTIFY_MENU_CLOSE_TIMER);
		}

	}

	private class BrightnessTimer extends TimerTask {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(NOTIFY_BRIGHTNESS_TIMER);
		}

	}

	/**
	 * Ids of all notes in the current sort order from SNSortInfo, used as the swipe order after a
	 * camera note is saved.
	 */
	private ArrayList<Integer> createIdList() {
		Table table = Table.find("note");


		OrderClause order = new OrderClause(SNSortInfo.getSortKey(), SNSortInfo.isAscend());

		Query query = new Query(table, null, new OrderClause[] {order});

		ArrayList<Row> results = mManagedObjectContext.query(query);

		ArrayList<Integer> idList = new ArrayList<Integer>();
		for(Row row : results) {
			idList.add(row.getInteger("id"));
		}
		return idList;
	}

	/**
	 * Before each frame in preview, the neighbors are placed half their width beyond the center
	 * image's edges, so they follow a drag; during a scale animation they are parked at -2 and 2.
	 * In edit they stay parked, and in trimming the center image follows the crop viewer's offset
	 * and scale.
	 */
	@Override
	public void willDrawFrame() {
		switch (mState) {
			case STATE_PREVIEW:
				if (!mImageC.isScaleAnimating()) {
					RectF rect = mImageC.getFrame();
					mImageL.setX(rect.left - mImageL.getWidth() / 2.0f);
					mImageR.setX(rect.right + mImageR.getWidth() / 2.0f);
				} else {
					mImageL.setX(-2.0f);
					mImageR.setX(2.0f);
				}
				break;
			case STATE_EDIT:
				mImageL.setX(-2.0f);
				mImageR.setX(2.0f);
				break;

			case STATE_TRIMMING:
				if (mCropImageViewer.isImageViewSet()) {
					mImageC.setWithAnimation(0.0f, mCropImageViewer.getYTranslate(), mCropImageViewer.getImageScale(), null);
				}
				break;

		}

	}

	@Override
	public void didDrawFrame() {
	}

	/**
	 * Closes the options menu when a touch starts, unless openMenu has just reopened it.
	 */
	@Override
	public void touchBegin() {

		mIsTouchingPreview = true;

		if(mIsChangingColorByMenu == false) {
			closeOptionsMenu();
		}

	}

	/**
	 * In preview, once no scale animation runs, a center image dragged so its left edge lies right
	 * of -0.5 switches to the left note, and one whose right edge lies left of 0.5 switches to the
	 * right note; otherwise nothing changes.
	 */
	@Override
	public void touchEnd() {

		mIsTouchingPreview = false;

		if (mState != STATE_PREVIEW) {
			return;
		}

		if (mImageC.isScaleAnimating()) {
			return;
		}

		RectF rect = mImageC.getFrame();
		if (-0.5f < rect.left) {
			indexChangeToLeft();
		} else if (0.5f > rect.right) {
			indexChangeToRight();
		}

	}

	/**
	 * A single tap toggles the bars and hides the keyboard first; the trimming states ignore it.
	 */
	@Override
	public void click() {
		if (STATE_TRIMMING == mState || STATE_TRIMMING_PREVIEW == mState) {
			return;
		}

		if (mIsShowHeaderAndFooter) {
			hideSoftInput();
			hideHeaderAndFooter(false);
		} else {
			showHeaderAndFooter();
		}
	}

	/**
	 * In preview a double tap only restarts the hide timer.
	 */
	@Override
	public void doubleClick() {
		if (STATE_PREVIEW == mState) {
			setHideTimer();
		}
	}

	/**
	 * Ignored until both neighbors are ready. The views rotate: with [5, 8, 9] at 8, moving left
	 * centers 5, the old center 8 slides to the right slot, the old right view 9 is removed and a
	 * new left view for 9 is created off screen. The renderer then reads the new note's image, and
	 * refreshView loads its row and title.
	 */
	private void indexChangeToLeft() {

		if (!mImageL.isReadyForDrawing() || !mImageR.isReadyForDrawing()) {
			return;
		}

		mNoteId = mNoteIdLeft;

		refreshLeftAndRightIds();

		mImageRenderer.removeImage(mImageR);
		mImageR = mImageC;
		mImageR.setUserInteractionEnable(false);
		mImageR.setAdjustEnable(false);
		mImageR.setWithAnimation(2.0f, 0.0f, 1.0f, null);

		mImageC = mImageL;
		mImageC.setUserInteractionEnable(true);
		mImageC.setAdjustEnable(true);
		mImageC.setWithAnimation(0.0f, 0.0f, 1.0f, null);

		mImageL = createImageView(mNoteIdLeft);
		mImageL.set(-2.0f, 0.0f, 1.0f);
		mImageRenderer.addImage(mImageL);

		mES2Renderer.setImageSource(SNDataManager.filesDirectoryPath(this), mNoteId + ".jpg");
		refreshView();
	}

	/**
	 * Mirror of indexChangeToLeft: with [5, 8, 9] at 8, moving right centers 9, the old center
	 * goes to the left slot, the old left view 5 is removed and a new right view for 5, by
	 * wrapping, is created.
	 */
	private void indexChangeToRight() {

		if (!mImageL.isReadyForDrawing() || !mImageR.isReadyForDrawing()) {
			return;
		}

		mNoteId = mNoteIdRight;

		refreshLeftAndRightIds();

		mImageRenderer.removeImage(mImageL);
		mImageL = mImageC;
		mImageL.setUserInteractionEnable(false);
		mImageL.setAdjustEnable(false);
		mImageL.setWithAnimation(-2.0f, 0.0f, 1.0f, null);

		mImageC = mImageR;
		mImageC.setUserInteractionEnable(true);
		mImageC.setAdjustEnable(true);
		mImageC.setWithAnimation(0.0f, 0.0f, 1.0f, null);

		mImageR = createImageView(mNoteIdRight);
		mImageR.set(2.0f, 0.0f, 1.0f);
		mImageRenderer.addImage(mImageR);

		mES2Renderer.setImageSource(SNDataManager.filesDirectoryPath(this), mNoteId + ".jpg");
		refreshView();
	}


}
