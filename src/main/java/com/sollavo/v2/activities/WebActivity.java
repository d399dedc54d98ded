/*
 * getWebActivityIntent packs the URL, the title and two flags into extras. onCreate reads them
 * once to set the orientation, the title and the up button, then loads the URL into the WebView.
 * Back steps through the page history before it closes the screen.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevio.v2.rc.R;

/**
 * Shows a web page inside the app.
 */
public class WebActivity extends AppCompatActivity {

    /**
     * Extra keys written by getWebActivityIntent and read only in onCreate.
     */
    public static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    public static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
    public static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
    public static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";

    private WebView mWebView;

    /**
     * Same shape as ExpandedPlayerActivity.getVideoIntent. Without allowsLandscape the page is
     * kept in portrait; showMenuButton gives the action bar its up button. This app shows no
     * banners, so enableBanners changes nothing.
     */
    public static Intent getWebActivityIntent(Activity context, String url, String title, boolean allowsLandscape, boolean showMenuButton, boolean enableBanners) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
        intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);
        // A missing extra defaults to false, so the page is locked to portrait.
        if (!getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        String title = getIntent().getStringExtra(TITLE_KEY);
        // A null title keeps the activity's default label.
        if (title != null) {
            setTitle(title);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up button appears only with showMenuButton; tapping it reaches
            // onSupportNavigateUp.
            actionBar.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra(SHOW_MENU_BUTTON_KEY, false));
        }

        mWebView = (WebView) findViewById(R.id.web_view);
        // Links open in this view rather than in a browser
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(getIntent().getStringExtra(URL_KEY));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes rather than navigating to a parent, so the screen that opened this one shows
        // again.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // After visiting three pages, back twice returns to the first page, and a third back
        // closes the screen.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
