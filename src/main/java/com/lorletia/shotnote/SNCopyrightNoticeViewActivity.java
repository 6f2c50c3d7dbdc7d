package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class SNCopyrightNoticeViewActivity extends SNActivityBase {

    private static final String TAG = "SNCopyrightNoticeViewActivity";
    private final int COPYRIGHT_CONTENT_WIDTH   = 800;

    private WebViewClient mClient;
    Intent mBrowserIntent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.sn_view_copyright_notice);
        
        TextView title = (TextView)findViewById(R.id.SNCopyrightNoticeTitle);
        title.setText(getResources().getString(R.string.sn_copyright_notices));
        
        WindowManager display   = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final int width         = display.getDefaultDisplay().getWidth();
        WebView webView = (WebView)findViewById(R.id.SNCopyrightWebView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Scale is a percentage of the 800-pixel content width in integer math; for example a
        // width of 480 gives 480*100/800 = 60.
        webView.setInitialScale(width*100/COPYRIGHT_CONTENT_WIDTH);
        webView.setWebViewClient(mClient);
        webView.getSettings().setSupportZoom(false);
        webView.loadUrl("file:///android_asset/copyright_notice.html");
    }

    {
        mClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // The intent is kept in a field for the dialog's OK button, so a later link
                // replaces an earlier one that was not yet confirmed; returning true stops the
                // WebView from loading the URL itself.
                mBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                showOpenBrowserDialog();
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                SNGlobal.dialogConfirmSSL(view.getContext(), handler);
            }
        };
    }

    final void showOpenBrowserDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.sn_dlg_open_browser_title));
        builder.setMessage(getString(R.string.sn_dlg_open_browser_txt));
        builder.setPositiveButton( getString(R.string.sn_ok), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                startActivity(mBrowserIntent);
            }
        });
        // A null listener means Cancel just closes the dialog without opening anything.
        builder.setNegativeButton(getString(R.string.sn_cancel), null);        
        showDialog(builder.create());
    }    
}
