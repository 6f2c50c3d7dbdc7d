/*
 * A button whose sort menu pops up in a column above it along the right edge of parentView. A long
 * press or an upward flick opens the menu. Picking an entry, flicking an entry downward or tapping
 * outside closes it. showMenu builds the overlay fresh each time, and the end of hideMenu's
 * slide-out removes it. A four-value State field gates both calls, so a show starts only from HIDE
 * and a hide only from SHOW. Callers must set parentView, iconView and a listener before the first
 * show, and layout must have run so onSizeChanged has created the expander and the flick detector.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SNSortButton extends ImageButton implements View.OnLongClickListener, View.OnTouchListener {
	
	/**
	 * Vertical column of the open menu; showMenu creates it and hideMenu animates it, so it is
	 * always set before any hide can pass the state check.
	 */
	private LinearLayout buttons;
	FrameLayout parentView;
	/**
	 * Full-size overlay holding the menu; its click listener closes the menu when a tap lands
	 * outside the column.
	 */
	LinearLayout outside;
	Context context;
	Handler handler;
	/**
	 * Strip created once in onSizeChanged at one fifth of the button's height; it is hidden while
	 * the menu is open because the menu draws its own copy on top.
	 */
	ImageView expander;
	private ImageView iconView;
	/**
	 * Starts at HIDE; SHOWING and HIDING cover the 150 ms animations, and during them both
	 * showMenu and hideMenu return early.
	 */
	State state;
	/**
	 * When true the menu shows four entries instead of three, and calcIndex rotates through all
	 * five entries of infoArray.
	 */
	private boolean includeTag;
	
	enum State{
		HIDE,
		SHOWING,
		SHOW,
		HIDING,
	}
	
	interface FlickListener {
		public void onFlick(View view);
	}
	/**
	 * Detects a quick vertical swipe: the finger must travel more than length pixels, in the
	 * direction set by isDown, within 500 ms of the press.
	 */
	static class FlickDetector{
		float tappedY;
		long tappedTime;
		int length;
		boolean isDown;
		FlickListener listener;
		final SNSortButton sortButton;
		
		public FlickDetector(SNSortButton button, boolean isDown, int length, FlickListener listener) {
			this.sortButton = button;
			this.isDown = isDown;
			this.length = length;
			this.listener = listener;
		}
		
		/**
		 * Returns true only for move events, so a swipe is consumed while down and up events still
		 * reach the view's normal click handling. Every move past the threshold fires again, and
		 * the state checks in showMenu and hideMenu absorb the repeats.
		 */
		public boolean onTouch(View view, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				tappedY = event.getY();
				tappedTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_MOVE:
				if(isDown) {
					// Screen Y grows downward, so a downward swipe makes the current Y minus the
					// pressed Y positive; for example, pressing at 40 and moving to 150 with
					// length 96 gives 110 > 96.
					if(length < event.getY() - tappedY &&
							500 > System.currentTimeMillis() - tappedTime) {
						listener.onFlick(view);
					}
				} else {
					Log.d(null, String.format("%.2f %.2f %d %d %d", tappedY, event.getY(), length, System.currentTimeMillis(), tappedTime));
					// Upward case: the pressed Y minus the current Y; with length 96, pressing at
					// 90 and moving to -10 within 500 ms fires the listener.
					if(length < tappedY - event.getY() &&
							500 > System.currentTimeMillis() - tappedTime) {
						listener.onFlick(view);
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
			default:
				break;
			}
			return false;
		}
	}
	
	/**
	 * One menu entry, acting as click, touch and flick handler for its own ImageButton.
	 * setFlickLength must run before the first touch, since onTouch hands every event to the
	 * detector; showMenu does this for each entry it builds.
	 */
	static abstract class SortMenuInfo implements OnClickListener, OnTouchListener, FlickListener {
		private View mask;
		private FlickDetector flickDetector;
		final SNSortButton sortButton;
		
		SortMenuInfo(SNSortButton button) {
			this.sortButton = button;
		}
		
		public abstract int getIconResId();
		public abstract void onClick();
		
		public void setFlickLength(int length) {
			flickDetector = new FlickDetector(this.sortButton, true, length, this);
		}
		@Override
		public void onClick(View v) {
			onClick();
			sortButton.hideMenu();
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The entry's tag is its FrameLayout, set in showMenu, so the pressed shade covers
				// both the button and its icon.
				FrameLayout parent = (FrameLayout) v.getTag();
				mask = new View(sortButton.context);
				mask.setLayoutParams(parent.getLayoutParams());
				// An alpha of 100 out of 255 dims the pressed entry by roughly 40 percent while
				// the finger is down.
				mask.setBackgroundColor(Color.argb(100, 0, 0, 0));
				parent.addView(mask);
				break;
			case MotionEvent.ACTION_UP:
				((FrameLayout)v.getTag()).removeView(mask);
				break;
			}
			return flickDetector.onTouch(v, event);
		}
		
		@Override
		public void onFlick(View view) {
			sortButton.hideMenu();
			// Making the entry unclickable keeps the finger's release after a flick from also
			// firing onClick and reporting a choice.
			view.setClickable(false);
		}
		
	}
	
	/**
	 * Attached to the main button in onSizeChanged, so an upward flick opens the menu just as a
	 * long press does.
	 */
	private FlickListener flickListener = new FlickListener() {
		
		@Override
		public void onFlick(View view) {
			showMenu();
		}
	};
	
	/**
	 * Each subclass supplies an icon and a fixed (id, tagListMode) pair for the listener. Ids 0 to
	 * 3 follow the order of SNSortInfo's sort table, and the tag entry reports 0 with tag mode on.
	 */
	static class AddMenu extends SortMenuInfo {
		AddMenu(SNSortButton button) {
			super(button);
		}
		public int getIconResId() {return R.drawable.icon_action_new;}
		public void onClick() {
			sortButton.listener.onSortMenuPressed(0, false);
		}
	}
	static class TitleMenu extends SortMenuInfo {
		TitleMenu(SNSortButton button) {
			super(button);
		}
		@Override
		public int getIconResId() {return R.drawable.icon_larow_title;}
		public void onClick() {
			sortButton.listener.onSortMenuPressed(1, false);
		}
	}
	static class DateMenu extends SortMenuInfo {
		DateMenu(SNSortButton button) {
			super(button);
		}
		@Override
		public int getIconResId() {return R.drawable.icon_larow_date;}
		public void onClick() {
			sortButton.listener.onSortMenuPressed(2, false);
		}
	}
	static class NumberMenu extends SortMenuInfo {
		NumberMenu(SNSortButton button) {
			super(button);
		}
		@Override
		public int getIconResId() {return R.drawable.icon_larow_number;}
		public void onClick() {
			sortButton.listener.onSortMenuPressed(3, false);
		}
	}
	static class TagMenu extends SortMenuInfo {
		TagMenu(SNSortButton button) {
			super(button);
		}
		@Override
		public int getIconResId() {return R.drawable.icon_larow_tag;}
		public void onClick() {
			sortButton.listener.onSortMenuPressed(0, true);
		}
	}
	/**
	 * calcIndex indexes into this order, and the tag entry must stay last because calcIndex drops
	 * the last element when includeTag is false.
	 */
	private SortMenuInfo[] infoArray = new SortMenuInfo[] {
			new AddMenu(this),
			new TitleMenu(this),
			new DateMenu(this),
			new NumberMenu(this),
			new TagMenu(this),
		};


	public SNSortButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.handler = new Handler();
		state = State.HIDE;
		
		setOnLongClickListener(this);
		setOnTouchListener(this);
	}
	
	/**
	 * Runs on every size change, but the expander is created only once; the flick detector is
	 * rebuilt so its threshold always equals the current height.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(expander == null) {
			expander = new ImageView(context);
			expander.setLayoutParams(new ViewGroup.LayoutParams(w, h/5));
			expander.setBackgroundResource(R.drawable.selector_normal_rect);
			expander.setImageResource(R.drawable.icon_larow_close);
			expander.setScaleType(ScaleType.FIT_CENTER);
			expander.setPadding(0, 0, 0, 0);
			((ViewGroup)getParent()).addView(expander);
			expander.setVisibility(View.GONE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					expander.setVisibility(View.VISIBLE);
				}
			}, 100);
		}
		// An upward flick longer than the button is tall opens the menu, for example more than 96
		// px on a 96 px button.
		flickDetector = new FlickDetector(this, false, h, flickListener);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	
	
	public void setParentView(FrameLayout parentView) {
		this.parentView = parentView;
	}
	
	public void setIncludeTag(boolean includeTag) {
		this.includeTag = includeTag;
	}

	@Override
	public boolean onLongClick(View v) {
		showMenu();

		return true;
	}

	public interface SNSortButtonListener {
		public void onSortMenuPressed(int id, boolean tagListMode);
	}
	SNSortButtonListener listener;
	public void setListener(SNSortButtonListener listener) {
		this.listener = listener;
	}
	public void setIconView(ImageView iconView) {
		this.iconView = iconView;
	}
	
	private FlickDetector flickDetector;
	@Override
	//onTouchListener
	public boolean onTouch(View v, MotionEvent event) {
		return flickDetector.onTouch(v, event);
	}
	
	/**
	 * Example with a 480x800 parent, a 96x96 button, a 19 px expander and includeTag false: height
	 * is 96*3+19 = 307, the left margin is 384 and the top margin is 800-96-307 = 397. The column
	 * therefore ends one button height above the parent's bottom edge.
	 */
	final void showMenu() {
		if(State.HIDE != state) {
			return;
		}
		outside = new LinearLayout(context);
		outside.setLayoutParams(new ViewGroup.LayoutParams(parentView.getWidth(), parentView.getHeight()));
		outside.setOnClickListener(clickOutside);
		
		
		int index = includeTag ? 4 :3;
		int height = getHeight() * index + expander.getHeight();
		LinearLayout linear = new LinearLayout(context);
		LinearLayout.LayoutParams frame = new LinearLayout.LayoutParams(getWidth(), height);
		frame.leftMargin = parentView.getWidth() - getWidth();
		frame.topMargin = parentView.getHeight() - getHeight() - height;
		
		linear.setLayoutParams(frame);
		
		buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.setBackgroundColor(Color.BLACK);
		buttons.setLayoutParams(new LinearLayout.LayoutParams(getWidth(), height));
		
		ImageView dummyExpander = new ImageView(context);
		dummyExpander.setLayoutParams(expander.getLayoutParams());
		dummyExpander.setBackgroundResource(R.drawable.selector_normal_rect);
		dummyExpander.setImageResource(R.drawable.icon_larow_close);
		dummyExpander.setScaleType(ScaleType.FIT_CENTER);
		dummyExpander.setPadding(0, 0, 0, 0);
		// A copy of the expander sits at the top of the column while the real one is hidden, so
		// the strip appears to ride on top of the menu.
		buttons.addView(dummyExpander);
		
		// Counting down places display position 0 at the bottom of the column, next to the button.
		for(int i = index -1; 0 <= i; i--) {
			FrameLayout frameLayout = new FrameLayout(context);
			frameLayout.setLayoutParams(new ViewGroup.LayoutParams(getWidth(), getHeight()));
			ImageButton ib = new ImageButton(context);
			ib.setLayoutParams(new ViewGroup.LayoutParams(getWidth(), getHeight()));
			ib.setBackgroundResource(R.drawable.selector_normal);
			ib.setTag(frameLayout);
			int infoIdx = calcIndex(i);
			ib.setOnClickListener(infoArray[infoIdx]);
			ib.setOnTouchListener(infoArray[infoIdx]);
			// Sets each entry's downward-flick threshold to one button height; that flick closes
			// the menu.
			infoArray[infoIdx].setFlickLength(getHeight());
			ImageView iv = new ImageView(context, null, 0, R.style.ActionButton);
			// Copies the main button's icon layout so each entry's icon lines up with it; iconView
			// must already be set.
			iv.setLayoutParams(iconView.getLayoutParams());
			iv.setImageResource(infoArray[infoIdx].getIconResId());
			frameLayout.addView(ib);
			frameLayout.addView(iv);
			buttons.addView(frameLayout);
		}
		expander.setVisibility(View.GONE);
		
		linear.addView(buttons);
		outside.addView(linear);
		parentView.addView(outside);
		// Slides in from 100 px below over 150 ms. state becomes SHOW only after the animation
		// ends, posted to the handler's thread.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 100, 0);
		animation.setDuration(150);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						state = State.SHOW;
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
			
		});
		buttons.startAnimation(animation);

		state = State.SHOWING;
		// Turns off the main button's clicks while the menu is open; hideMenu turns them back on.
		setClickable(false);
	}
	
	/**
	 * 表示位置indexに対応するメニュー項目のインデックスを計算する
	 * 現在選択中の項目を飛ばすように、選択中のインデックス分ずらす
	 */
	private int calcIndex(int index) {
		// With includeTag and sort index 1, positions 0 to 3 give (0+1+1)%5 = 2 up to (3+1+1)%5 =
		// 0: date, number, tag and add, skipping title. In tag list mode the shift is 4, so each
		// position maps to itself and the tag entry is the one left out.
		if(includeTag) {
			/*
			 * タグ項目を含めた全項目で循環させる
			 * タグ一覧表示中はタグ項目を選択中として扱う
			 */
			int hideCount = SNSortInfo.isTagListMode() ? infoArray.length - 1 : SNSortInfo.getSortInfoIdx();
			int infoIdx = (index + hideCount + 1) % infoArray.length;
			return infoIdx;
		}
		/* タグ項目を除いた項目で循環させる */
		int infoIdx = (index + SNSortInfo.getSortInfoIdx() + 1) % (infoArray.length - 1);

		return infoIdx;
	}

	private View.OnClickListener clickOutside = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			hideMenu();
		}
	};
	
	final void hideMenu() {
		if(State.SHOW != state) {
			return;
		}
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 100);
		// Keeps the column at its slid-out position until the overlay is removed, so it does not
		// snap back before removal.
		animation.setFillAfter(true);
		animation.setDuration(150);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Removing the overlay, showing the real expander and returning to HIDE
						// happen together after the slide-out, so a new showMenu can start only
						// once the old overlay is gone.
						parentView.removeView(outside);
						expander.setVisibility(View.VISIBLE);
						state = State.HIDE;
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
			
		});
		buttons.startAnimation(animation);
		state = State.HIDING;
		setClickable(true);
	}

}
