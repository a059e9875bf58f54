package com.galvevia.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Shows the page named by the "url" extra in a WebView with JavaScript enabled, and tears itself
 * down as soon as it leaves the foreground.
 */
public class WebViewer extends Activity {
    WebView myWebView;
    String SrcPath;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SrcPath = getIntent().getStringExtra("url");
        setContentView(R.layout.webview);
        Toast.makeText(WebViewer.this,
                "Loading web page ....",
                Toast.LENGTH_LONG).show();
        myWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        myWebView.loadUrl(SrcPath);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying the WebView and finishing on pause means a return never resumes the old page;
        // it starts a fresh activity.
        myWebView.destroy();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        myWebView.destroy();
        finish();
    }
}
