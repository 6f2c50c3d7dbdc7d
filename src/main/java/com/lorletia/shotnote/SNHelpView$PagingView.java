package com.lorletia.shotnote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Fixed-size container for the horizontal pager of WebView pages.
 */
class SNHelpView$PagingView extends FrameLayout implements SNHelpView$PagingInformationProvider {

    final SNHelpView helpView;
        private SNHelpView$PagingView$Pager pager;
        SNHelpView$PagingInformationProviderListener listener;

        public SNHelpView$PagingView(SNHelpView helpView,
                Context context,
                int w,
                int h) {
            super(context);
            this.helpView = helpView;
            // addPage gives every page these same params, so each page is exactly w by h.
            setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));

            pager = new SNHelpView$PagingView$Pager(this, context, w, h);
            addView(pager);
        }

        @Override
        public void setListener(SNHelpView$PagingInformationProviderListener l) {
            listener = l;
        }

        @SuppressLint("InlinedApi")
        public void addPage(String url) {
            WebView v = new WebView(this.getContext());
            v.setLayoutParams(getLayoutParams());
            v.setBackgroundColor(Color.TRANSPARENT);
            v.setVerticalScrollBarEnabled(false);
            v.setHorizontalScrollBarEnabled(false);
            v.getSettings().setSupportZoom(false);
            // help pages are laid out for a content width of 647px
            v.setInitialScale(getLayoutParams().width * 100 / 647);
            v.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view,
                        SslErrorHandler handler, SslError error) {
                    // How an SSL error is handled is left to SNGlobal.dialogConfirmSSL, which
                    // receives the handler.
                    SNGlobal.dialogConfirmSSL(view.getContext(), handler);
                }
            });
            v.loadUrl(url);

            // software layer
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            pager.addView(v);
        }

        public void resetScrollPosition() {
            pager.resetScrollPosition();
        }

        @Override
        public int getIndex() {
            // Read straight from the pager. count is set only in the pager's onLayout, so it is 0
            // until the first layout.
            return pager.index;
        }

        @Override
        public int getCount() {
            return pager.count;
        }

    }
