/*
 * Shows bundled HTML help pages in a WebView, starting from the asset index page, with a back
 * button and a button that returns to the index. The custom WebViewClient keeps every link inside
 * this WebView, and after each page finishes loading it enables the back button only when the
 * WebView has history to go back to.
 */
package com.zalvania.xgate.ui.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zalvania.xgate.R;

public class HelpActivity extends XGateActivity {

    private WebView mWebView = null;

    private Button back_button = null;

    private Button index_button = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_html);
        mWebView = findViewById(R.id.webview);
        mWebView.loadUrl("file:///android_asset/index.html");
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        back_button = findViewById(R.id.back_button);
        index_button = findViewById(R.id.index_button);
        // Starts disabled because the first page has no history; onPageFinished turns it on once a
        // later page has loaded.
        back_button.setEnabled(false);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });
        index_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the back list of earlier pages before the index is loaded again.
                mWebView.clearHistory();
                mWebView.loadUrl("file:///android_asset/index.html");
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps each link inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every load, including back navigation, so the button state follows the
            // current history.
            if (mWebView.canGoBack()) {
                back_button.setEnabled(true);
            } else {
                back_button.setEnabled(false);
            }
        }
    }
}
