/*
 * Loads the URL from the intent in a WebView and closes with the same scale-and-slide animation
 * from either the back arrow or the back key.
 */
package com.torvitix.driver;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

/**
 * Shows the page given in the "web_url" extra (the About screen's Legal link).
 */
public class WebviewActivity extends Activity {

    private static final String TAG = "WebviewActivity";

    private WebView wvWebviewAct;
    private ImageView ivBackWebviewAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        String webUrl = getIntent().getStringExtra("web_url");
        Log.d(TAG, "onCreate: web_url " + webUrl);

        ivBackWebviewAct = (ImageView) findViewById(R.id.ivBackWebviewAct);
        ivBackWebviewAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        wvWebviewAct = (WebView) findViewById(R.id.wvWebviewAct);
        // Links open inside this screen, not in a browser.
        wvWebviewAct.setWebViewClient(new WebViewClient());
        wvWebviewAct.loadUrl(webUrl);
    }

    @Override
    public void onBackPressed() {
        // The back key closes the whole screen instead of stepping back through pages the WebView
        // has visited.
        closeActivity();
    }

    private void closeActivity() {
        finish();
        // Set right after finish so the transition applies to this exit.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
