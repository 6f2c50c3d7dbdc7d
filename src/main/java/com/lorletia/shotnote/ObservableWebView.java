/*
 * Lets one registered callback hear every scroll change of this WebView, getting the new and old
 * offsets after WebView has handled the change itself.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scrolling to a callback.
 */
public class ObservableWebView extends WebView {

	public interface OnScrollChangedCallback {
		public void onScroll(int l, int t, int oldl, int oldt);
	}

	private OnScrollChangedCallback mOnScrollChangedCallback;

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedCallback != null) {
			mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
		}
	}

	/**
	 * Only one callback is held, so this replaces any earlier one; passing null stops the reports.
	 */
	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}
}
