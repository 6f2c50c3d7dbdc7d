/*
 * A compound input field that stacks a background view under a horizontal row holding an optional
 * left icon, a hidden input view, a display TextView, and optional clear and expander buttons.
 * Tapping the display view reveals the input view and requests focus. The resulting focus change
 * swaps which of the two views is visible, copies the typed text into the display, shows or hides
 * the soft keyboard and clear button, then forwards to an outside focus listener. For the "date"
 * input type the input view is a plain TextView, and a tap opens a date picker through
 * DialogInput, whose callbacks write the text back and report to OnInputFinishListener. The
 * context must be an SNActivityBase, because construction and clicks cast it to register views.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SNDataField extends FrameLayout implements View.OnFocusChangeListener, TextWatcher {

	/**
	 * Children are added in constructor order, so the row reads left icon, input view, display
	 * view, clear button, expander button.
	 */
	private LinearLayout mLinearLayout;
	/**
	 * Input view and source of getText: an SNEditText for "text" or "number", a plain TextView
	 * otherwise; kept GONE except while focused.
	 */
	TextView mEditText;
	/**
	 * Display view shown while not editing; it receives a copy of mEditText's text each time focus
	 * is lost.
	 */
	TextView mTextView;
	private ImageButton mClearButton;
	private ImageButton mExpanderButton;
	private ImageView mLeftIcon;
	/**
	 * Held here instead of registered on the view, because setOnFocusChangeListener is overridden;
	 * notified with this field as the source after internal state is updated.
	 */
	private View.OnFocusChangeListener mOnFocusChangeListener;
	View.OnClickListener mClearButtonListener;
	View.OnClickListener mExpanderButtonListener;
	Context mContext;

	/**
	 * Non-null only for the "date" input type; its presence routes clicks and focus to the dialog
	 * instead of the soft keyboard.
	 */
	DialogInput mDialogInput;
	DialogListener mDialogListener;

	/**
	 * Used only by the keyboard path; for dialog input the listener is kept inside
	 * DateInputDialog.
	 */
	OnInputFinishListener mFinishListener;
	/**
	 * When false, clicks are ignored and setClickable does nothing.
	 */
	boolean mIsInputEnable;
	private boolean mIsAutoSoftInputHiding;
	private View mBackGround;

	/**
	 * Shared by the display view and the input view, so v tells which one was tapped.
	 */
	private final SNClickListener mClickListener = new SNClickListener() {
		@Override
		void onClick_(View v) {
			if(!mIsInputEnable) {
				return;
			}
			// The dialog listener is told before the input is revealed or the dialog opens.
			if(mDialogInput != null && mDialogListener != null){
				mDialogListener.willShowDialog(SNDataField.this);
			}
			// Only a tap on the display view reveals the input; requestFocus fires onFocusChange,
			// which hides the display view. A tap on the already visible input view goes straight
			// to the dialog, if any.
			if (mTextView == v) {
				mEditText.setVisibility(View.VISIBLE);
				mEditText.requestFocus();
			}
			if(mDialogInput != null){
				mDialogInput.showDialog();
				((SNActivityBase)mContext).disableClickableCtrlView(500);
			}
		}
	};

	/**
	 * The same attrs feed the background, input and display views, so XML text styling and
	 * background reach the inner views that actually draw them.
	 */
	public SNDataField(Context context ,AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
		mIsInputEnable = true;
		mIsAutoSoftInputHiding = true;

		initSelf(attrs);
		initLeftIcon(attrs);
		initEditTextView(attrs);
		initTextView(attrs);
		initClearButton(attrs);
		initExpanderButton(attrs);
	}

	///<summary>自身初期化</summary>
	private void initSelf(AttributeSet attrs) {
		this.setPadding(0, 0, 0, 0);
		this.setBackgroundDrawable(null);
		// The field's own background is cleared above and drawn by this child instead, built from
		// the same attrs; added before the row so it sits beneath it, and
		// startAnimationForBackGround animates it alone.
		mBackGround = new View(mContext , attrs);
		// View constructors take android:id from attrs, so inner views built from attrs are reset
		// to NO_ID to avoid sharing the field's id.
		mBackGround.setId(View.NO_ID);
		this.addView(mBackGround);

		mLinearLayout =  new LinearLayout(mContext);
		mLinearLayout.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		mLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

		this.addView(mLinearLayout);
	}
	///<summary>EditTextViewの初期化</summary>
	private void initEditTextView(AttributeSet attrs){
		///属性にテキストとそれ以外とで分ける
		String inputType = attrs.getAttributeValue(null,"input_type");
		if (inputType == null || inputType.equals("text")) {
			mEditText = new SNEditText(this, mContext, attrs);
		} else if(inputType.equals("number")) {
			mEditText = new SNEditText(this, mContext, attrs);
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (inputType.equals("date")) {
			mEditText = new TextView(mContext , attrs);
			mDialogInput = new DateInputDialog(this);
		} else {
			mEditText = new TextView(mContext , attrs);
		}

		mEditText.setId(View.NO_ID);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// Only one of input and display view is visible at a time, so weight 1 lets that one take
		// the width left over by icons and buttons.
		params.weight = 1;
		mEditText.setLayoutParams(params);
		mEditText.setGravity(Gravity.CENTER_VERTICAL);
		mEditText.setSingleLine();
		mEditText.setBackgroundDrawable(null);
		// Needed so requestFocus from the click handler works even when the input view is a plain
		// TextView.
		mEditText.setFocusableInTouchMode(true);
		mEditText.setOnFocusChangeListener(this);
		mEditText.addTextChangedListener(this);
		mEditText.setOnClickListener(mClickListener);
		// Starts hidden; the display view is what the user sees first.
		mEditText.setVisibility(View.GONE);

		mLinearLayout.addView(mEditText);
		((SNActivityBase)mContext).registerClickableCtrlView(mEditText);
	}
	///<summary>TextViewの初期化</summary>
	private void initTextView(AttributeSet attrs){
		mTextView = new TextView(mContext , attrs);
		mTextView.setId(View.NO_ID);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		params.weight = 1;
		mTextView.setLayoutParams(params);
		mTextView.setGravity(Gravity.CENTER_VERTICAL);
		mTextView.setSingleLine();
		mTextView.setBackgroundDrawable(null);
		mTextView.setEllipsize(TextUtils.TruncateAt.END);
		mTextView.setClickable(true);
		mTextView.setOnClickListener(mClickListener);
		mTextView.setVisibility(View.VISIBLE);

		mLinearLayout.addView(mTextView);
		((SNActivityBase)mContext).registerClickableCtrlView(mTextView);
	}
	///<summary>クリアボタンの初期化</summary>
	private void initClearButton(AttributeSet attrs) {
		// Off by default, so mClearButton stays null and every later use checks for null.
		boolean flag = attrs.getAttributeBooleanValue(null, "clear_button", false);
		if(!flag){
			return;
		}

		mClearButton = new ImageButton(mContext);
		TypedArray style = mContext.obtainStyledAttributes(attrs, R.styleable.SNDataField, 0, 0);
		// Unset width or height fall back to WRAP_CONTENT (-2) here; with zero padding the width
		// then stays WRAP_CONTENT.
		int w   = style.getDimensionPixelSize(R.styleable.SNDataField_icon_width , ViewGroup.LayoutParams.WRAP_CONTENT);
		int h0   = style.getDimensionPixelSize(R.styleable.SNDataField_icon_height , ViewGroup.LayoutParams.WRAP_CONTENT);
		int pd = style.getDimensionPixelSize(R.styleable.SNDataField_icon_padding , 0);
		Drawable src =style.getDrawable(R.styleable.SNDataField_clear_icon);
		style.recycle();

		// The box is 10/8 of the icon height and the extra is split into equal top and bottom
		// padding: icon height 40 gives h1 50 and vpd 5.
		int h1    = (int) (h0/8f*10);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w+2*pd,h1);
		params.gravity = Gravity.CENTER_VERTICAL;
		int vpd = (h1 - h0)/2;

		mClearButton.setImageDrawable(src);
		mClearButton.setBackgroundDrawable(null);
		mClearButton.setPadding(pd, vpd, pd, vpd);
		mClearButton.setLayoutParams(params);
		mClearButton.setScaleType(ImageView.ScaleType.FIT_XY);
		// Shown only by updateClearButtonState while the input is focused and not empty.
		mClearButton.setVisibility(View.GONE);

		mLinearLayout.addView(mClearButton);
		((SNActivityBase)mContext).registerClickableCtrlView(mClearButton);
	}
	///<summary>展開ボタンの初期化</summary>
    private void initExpanderButton(AttributeSet attrs) {
		boolean flag = attrs.getAttributeBooleanValue(null, "expander_button", false);
		if(!flag){
			return;
		}

        mExpanderButton = new ImageButton(mContext);
        TypedArray style = mContext.obtainStyledAttributes(attrs, R.styleable.SNDataField, 0, 0);
        // Defaults here are 0 instead of WRAP_CONTENT, so unset sizes give a box 2*pd wide and 0
        // high.
        int w   = style.getDimensionPixelSize(R.styleable.SNDataField_icon_width , 0);
        int h0   = style.getDimensionPixelSize(R.styleable.SNDataField_icon_height , 0);
        int pd = style.getDimensionPixelSize(R.styleable.SNDataField_icon_padding , 0);
		Drawable src =style.getDrawable(R.styleable.SNDataField_open_icon);
		style.recycle();

        int h1    = (int) (h0/8f*10);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w+2*pd,h1);
        params.gravity = Gravity.CENTER_VERTICAL;
        int vpd = (h1 - h0)/2;

		mExpanderButton.setImageDrawable(src);
		mExpanderButton.setBackgroundDrawable(null);
		mExpanderButton.setPadding(pd, vpd, pd, vpd);
		mExpanderButton.setLayoutParams(params);
		mExpanderButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // Unlike the clear button, the expander is visible from the start.
        mExpanderButton.setVisibility(View.VISIBLE);

        mLinearLayout.addView(mExpanderButton);
        ((SNActivityBase)mContext).registerClickableCtrlView(mExpanderButton);
    }
	///<summary>左アイコンの初期化</summary>
	private void initLeftIcon(AttributeSet attrs) {
		// Runs before initEditTextView, so the icon is first in the row; it gets no listener and
		// is not registered as clickable.
		boolean flag = attrs.getAttributeBooleanValue(null, "left_icon", false);
		if(!flag){
			return;
		}

		mLeftIcon = new ImageView(mContext);
		TypedArray style = mContext.obtainStyledAttributes(attrs, R.styleable.SNDataField, 0, 0);
		int w   = style.getDimensionPixelSize(R.styleable.SNDataField_icon_width , ViewGroup.LayoutParams.WRAP_CONTENT);
		int h0   = style.getDimensionPixelSize(R.styleable.SNDataField_icon_height , ViewGroup.LayoutParams.WRAP_CONTENT);
		int pd = style.getDimensionPixelSize(R.styleable.SNDataField_icon_padding , 0);
		Drawable src =style.getDrawable(R.styleable.SNDataField_start_icon);
		style.recycle();

		int h1    = (int) (h0/8f*10);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w+2*pd,h1);
		params.gravity = Gravity.CENTER_VERTICAL;
		int vpd = (h1 - h0)/2;

		mLeftIcon.setImageDrawable(src);
		mLeftIcon.setBackgroundDrawable(null);
		mLeftIcon.setPadding(pd, vpd, pd, vpd);
		mLeftIcon.setLayoutParams(params);
		mLeftIcon.setScaleType(ImageView.ScaleType.FIT_XY);

		mLinearLayout.addView(mLeftIcon);
	}

	///<summary>フォーカス変化</summary>
	public void onFocusChange(View v, boolean hasFocus) {
		// setSelected on this ViewGroup is passed down to its children, so the inner views'
		// selected state mirrors focus for drawable selectors and for onTextChanged. The steps
		// below run in order, so the outside listener sees the updated visibility.
		this.setSelected(hasFocus);

		// EditText
		updateEditTextState(hasFocus);
		// TextView
		updateTextViewState(hasFocus);
		// Clear button
		updateClearButtonState(hasFocus);
		// Focus
		notifyFocusChange(hasFocus);
	}
	private void updateEditTextState(boolean hasFocus) {
		if (hasFocus) {
			// With a dialog the keyboard is not shown; the cursor is put at the end of any
			// existing text.
			if(mDialogInput == null) { showSoftInput(); }
			if(mEditText instanceof EditText){
				((EditText)mEditText).setSelection(mEditText.length());
			}
		} else {
			// The keyboard is hidden unless setAutoSoftInputHidding(false) was called;
			// updateTextViewState then shows the display view in place of the input.
			if(mIsAutoSoftInputHiding) { hideSoftInput(); }
			mEditText.setVisibility(View.GONE);
		}
	}
	///<summary>ソフトキーボードを隠す</summary>
    public void hideSoftInput(){
		final InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}
	///<summary>ソフトキーボードを表示</summary>
	final void showSoftInput(){
		final InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// showSoftInput returns false when the keyboard cannot be shown yet; the call is retried
		// every 20 ms until it returns true, with no limit on attempts.
		if(!imm.showSoftInput(mEditText,0)){
			// A Handler built this way uses the calling thread's looper, so this must run on a
			// looper thread such as the UI thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
                public void run(){
                    showSoftInput();
                }
            },20);
		}
	}
	private void updateTextViewState(boolean hasFocus) {
		if (hasFocus) {
			mTextView.setVisibility(View.GONE);
		} else {
			// The display only picks up edits here on focus loss; setText writes both views
			// directly.
			mTextView.setText(mEditText.getText().toString());
			mTextView.setVisibility(View.VISIBLE);
		}
	}
	private void updateClearButtonState(boolean hasFocus) {
		if(mClearButton == null){
			return;
		}

		// Visible only while focused and the text is not empty: typing the first character shows
		// it, deleting the last hides it.
		if (hasFocus && (mEditText.length() > 0)) {
			mClearButton.setVisibility(View.VISIBLE);
		} else {
			mClearButton.setVisibility(View.GONE);
		}
	}

	///<summary>Watch Text Start</summary>
	public void beforeTextChanged(CharSequence s, int start, int count, int after){
	}
	///<summary>Watch Text </summary>
	public void onTextChanged(CharSequence s, int start, int before, int count){
		// isSelected stands in for focus because onFocusChange selects the whole field, children
		// included.
		updateClearButtonState(mEditText.isSelected());
	}
	///<summary>Watch Text End</summary>
	public void afterTextChanged(Editable s){
	}

	///<summary>リスナーからに通知</summary>
	private void notifyFocusChange(boolean hasFocus) {
		if (mOnFocusChangeListener != null) {
			mOnFocusChangeListener.onFocusChange(this, hasFocus);
		}
	}

	/////////////////////////////////// API ///////////////////////////////////
	@Override
	public boolean performClick() { return mTextView.performClick(); }
	///<summary>クリックの許可/不許可</summary>
	public void setInputEnable(Boolean isEnable){
		// Bypasses the setClickable override; passing null throws NullPointerException when the
		// Boolean is unboxed.
		mEditText.setClickable(isEnable);
		mTextView.setClickable(isEnable);
		mIsInputEnable = isEnable;
	}
	///<summary>ソフトキーボードの自動格納を行うかの設定</summary>
	public void setAutoSoftInputHidding(boolean isHide){
		mIsAutoSoftInputHiding = isHide;
	}
	///<summary>クリックの許可/不許可</summary>
	@Override
	public void setClickable(boolean clickable){
		// While input is disabled this is ignored entirely, so only setInputEnable(true) restores
		// clicks; super.setClickable is never called, so the field's own clickable flag is
		// unchanged.
		if(!mIsInputEnable){
			return;
		}
		
		if(mClearButton != null){
			mClearButton.setClickable(clickable);
		}
		if(mExpanderButton != null){
			mExpanderButton.setClickable(clickable);
		}
		mEditText.setClickable(clickable);
		mTextView.setClickable(clickable);

		// Activity registration follows clickability, so the views it tracks are exactly the ones
		// that can be clicked.
		if(clickable){
			((SNActivityBase)mContext).registerClickableCtrlView(mEditText);
			((SNActivityBase)mContext).registerClickableCtrlView(mTextView);
			if(mClearButton != null){
				((SNActivityBase)mContext).registerClickableCtrlView(mClearButton);
			}
			if(mExpanderButton != null){
				((SNActivityBase)mContext).registerClickableCtrlView(mExpanderButton);
			}
		} else {
			((SNActivityBase)mContext).unregisterClickableCtrlView(mEditText);
			((SNActivityBase)mContext).unregisterClickableCtrlView(mTextView);
			if(mClearButton != null){
				((SNActivityBase)mContext).unregisterClickableCtrlView(mClearButton);
			}
			if(mExpanderButton != null){
				((SNActivityBase)mContext).unregisterClickableCtrlView(mExpanderButton);
			}
		}
	}
	///<summary>値をセットする</summary>
	public void setText(String str){
		mTextView.setText(str);
		mEditText.setText(str);
		// Setting text on the input view fires onTextChanged, which updates the clear button.
		// Reapplying the input state then either shows the keyboard and moves the cursor to the
		// end, or hides the keyboard and the input view again.
		updateEditTextState(mEditText.isSelected());
	}
	///<summary>値を取得する</summary>
	public String getText(){
		// Read from the input view, which holds the value even while it is hidden.
		return mEditText.getText().toString();
	}
	///<summary>フォーカス獲得にあるか 獲得ならtrue  非獲得ならfalse</summary>
	@Override
	public boolean hasFocus(){
		// Reflects only the input view, not the display view or buttons.
		return mEditText.hasFocus();
	}
	///<summary>フォーカス獲得変化時に呼び出されるリスナー</summary>
	@Override
	public void setOnFocusChangeListener (View.OnFocusChangeListener l){
		mOnFocusChangeListener = l;
	}
	///<summary>クリアボタンリスナー</summary>
	public void setOnClearButtonListener(View.OnClickListener l){
		// Ignored when no clear button was configured; the listener receives the field, not the
		// button, and any clearing of text is left to it.
		if(mClearButton == null){
			return;
		}
		mClearButtonListener = l; 
		mClearButton.setOnClickListener(new SNClickListener(){
			void onClick_(View v){
				mClearButtonListener.onClick(SNDataField.this);
			}
		});
	}
	///<summary>展開ボタンリスナー</summary>
	public void setOnExpanderButtonListener(View.OnClickListener l){
		if(mExpanderButton == null){
			return;
		}
		
		mExpanderButtonListener = l; 
        mExpanderButton.setOnClickListener(new SNClickListener(){
            void onClick_(View v){
                mExpanderButtonListener.onClick(SNDataField.this);
            }
        });
	}
	///<summary>入力完了時に開始されるリスナー</summary>
	public void setOnInputFinishListener(OnInputFinishListener l){
		// Dialog input keeps the listener itself; for text input Enter reports isChanged true
		// here, and Back reports false in SNEditText.
		if(mDialogInput != null){
			mDialogInput.SetOnInputFinishListener(l);
		} else {
			///Text処理の場合
			mFinishListener = l;
			mEditText.setOnKeyListener(new OnKeyListener(){
				public boolean onKey(View v, int keyCode, KeyEvent event){
					switch(keyCode){
					case KeyEvent.KEYCODE_ENTER:
						if(KeyEvent.ACTION_UP == event.getAction()){
							///OKを行う
							if(mFinishListener != null){
								mFinishListener.onFinish(SNDataField.this, true);
							}
						}
						break;
					}
					// Not consumed, so Enter still reaches the input view's normal handling after
					// the listener runs.
					return false; 
				}
			});
		}
	}

	///<summary>ダイアログの開始前リスナー</summary>
	public void setDialogListener(DialogListener l) {
		mDialogListener = l;
	}

	///<summary>テキスト変更時呼び出し</summary>
	public void addTextChangeListener(TextWatcher tw) {
		// Added after the field's own watcher, so it runs after the clear button has been updated.
		mEditText.addTextChangedListener(tw);
	}

	///<summary>背景へアニメーションをかける</summary>
	public void startAnimationForBackGround(final Animation ani) {
		// Animates only the background child; the row with the text and buttons is not animated.
		mBackGround.startAnimation(ani);
	}

	////////////////////////////// InternalClasses /////////////////////////////////
	static class SNEditText extends EditText{
		final SNDataField field;

		public SNEditText (SNDataField field, Context context, AttributeSet attrs) {
			super(context,attrs);
			this.field = field;
		}
		///<summary>キーリスナー</summary>
		@Override
		public boolean onKeyPreIme(int keycode, KeyEvent event) {
			switch (keycode) {
			case KeyEvent.KEYCODE_BACK:
				///Finish処理
				if (KeyEvent.ACTION_UP == event.getAction()) {
					if (field.mFinishListener != null) {
						field.mFinishListener.onFinish(field, false);
					}
					// On release super is skipped and false returned, so the event is not consumed
					// here; Back presses still go to super.
					return false;
				}
				break;
			}

			return super.onKeyPreIme(keycode, event);
		}
	};
	/**
	 * Contract for dialog-based input: showDialog is called from the click handler, and the
	 * implementation keeps and fires its own finish listener.
	 */
	interface DialogInput{
		public void showDialog();
		public void SetOnInputFinishListener(OnInputFinishListener l);
	}
	static class DateInputDialog implements DialogInput{
		final SNDataField field;
		DatePickerDialog mDatePickerDialog;
		OnInputFinishListener mFinishListener;
		
		DateInputDialog(SNDataField field){
			this.field = field;
			mDatePickerDialog = null;
			mFinishListener = null;
		}
		public void showDialog(){
			///Create DatePicker
			Calendar c = Calendar.getInstance();
			SimpleDateFormat sdf;
			try{
				sdf = new SimpleDateFormat("yyyy/MM/dd");
				sdf.setLenient(false);
				// Parsing is strict, so text that throws ParseException, such as a day past the
				// end of its month, falls back to the current time below.
				c.setTime(sdf.parse(SNGlobal.dateD2I(field.mEditText.getText().toString())));
			} catch (ParseException e) {
				c.setTime(new Date());
			}
			
			OnDateSetComplete complete = new OnDateSetComplete(this);
			int year = c.get(Calendar.YEAR);  
			int month = c.get(Calendar.MONTH);  
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Calendar months are 0-based, matching what DatePickerDialog expects, so month passes
			// through unchanged.
			mDatePickerDialog = new DatePickerDialog(field.mContext , complete , year , month , day);
			OnDateSetCancel cancel = new OnDateSetCancel(this);
			mDatePickerDialog.setOnCancelListener(cancel);
			OnDateSetDissmiss dismiss = new OnDateSetDissmiss(this);
			mDatePickerDialog.setOnDismissListener(dismiss);
			///ボタン名を変える
			try {
				// Reflection replaces the button labels in the dialog's internal alert controller
				// with R.string.select and R.string.cancel before show(); any failure is caught
				// and printed, leaving the default labels.
				Field f = AlertDialog.class.getDeclaredField("mAlert");
				f.setAccessible(true);
				Object a = f.get(mDatePickerDialog);
				f = a.getClass().getDeclaredField("mButtonPositiveText");
				f.setAccessible(true);
				f.set(a,field.mContext.getString(R.string.select));
				
				f = a.getClass().getDeclaredField("mButtonNegativeText");
				f.setAccessible(true);
				f.set(a, field.mContext.getString(R.string.cancel));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mDatePickerDialog.show();
		}
		public void SetOnInputFinishListener(OnInputFinishListener l){
			mFinishListener = l;
		}
		///<summary>選択ボタン</summary>
		static class OnDateSetComplete implements DatePickerDialog.OnDateSetListener{
			final DateInputDialog dialog;
			OnDateSetComplete(DateInputDialog dialog){
				this.dialog = dialog;
			}
			public void onDateSet(DatePicker picker , int year, int month, int dayOfMonth){
				// The picker gives a 0-based month, hence month+1, and padding keeps the parse
				// format: month index 0 and day 7 give the suffix /01/07.
				String str = String.format("%d/%02d/%02d",	year,month+1,dayOfMonth);
				// setText writes both views and reapplies the input state; dropping the dialog
				// reference means the next tap builds a new one.
				dialog.field.setText(SNGlobal.dateI2D(str));
				dialog.mDatePickerDialog = null;
				if(dialog.mFinishListener != null){
					dialog.mFinishListener.onFinish(dialog.field, true);
				}
			}
		}
		///<summary>キャンセルボタン</summary>
		static class OnDateSetCancel implements DialogInterface.OnCancelListener{
			final DateInputDialog dialog;
			OnDateSetCancel(DateInputDialog dialog){
				this.dialog = dialog;
			}
			public void onCancel(DialogInterface ddl){
				// The text keeps its previous value; the finish listener is told nothing changed.
				dialog.mDatePickerDialog = null;
				if(dialog.mFinishListener != null){
					dialog.mFinishListener.onFinish(dialog.field, false);
				}
			}
		}
		///<summary>ディミスリスナ</summary>
		static class OnDateSetDissmiss implements DialogInterface.OnDismissListener{
			final DateInputDialog dialog;
			OnDateSetDissmiss(DateInputDialog dialog){
				this.dialog = dialog;
			}
			public void onDismiss(DialogInterface ddl){
				// Fires after select or cancel as well, so the reference is always cleared once
				// the dialog closes.
				dialog.mDatePickerDialog = null;
			}
		}
	};

	////////////////////////////// Interfaces /////////////////////////////////
	///<summary>入力完了リスナー
	public interface OnInputFinishListener{
		/**
		 * isChanged is true after Enter or a date selection, and false after Back or a cancelled
		 * dialog.
		 */
		public void onFinish(SNDataField dataField , boolean isChanged); 
	}
	public interface DialogListener{
		/**
		 * Called only when the field has dialog input, before the input is revealed and the dialog
		 * shown.
		 */
		public void willShowDialog(SNDataField dataField);
	}
}
