/*
 * Hosts a GameNowWebView on a full-screen page with a title bar and back button, loading the URL
 * and title passed as "load_url" and "title_name". It acts as the view's callback so it can count
 * link navigations, and that count decides whether back goes back inside the WebView or closes the
 * activity. Pause, resume and activity results are forwarded to the view, and onDestroy detaches
 * and destroys it.
 */
package com.baidu.khala.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.khala.device.DeviceUtils;
import com.baidu.xiuxiu.R;

public class WebViewActivity extends Activity implements GameNowWebView.WebViewCallback {

    private GameNowWebView webView;
    /**
     * Incremented for each link whose URL differs from the last one. Because it starts at -1, the
     * first counted link brings it to 0, and going back inside the page needs a count above 0.
     */
    protected int navigationCount = -1;

    private TextView titleView;
    private String currentUrl;

    private void initViews() {
        FrameLayout webLayout = findViewById(R.id.webview);
        // The view is created once and registers this activity as its callback.
        if (webView == null) {
            webView = new GameNowWebView(this);
            webView.setWebViewCallBack(this);
        }
        webLayout.addView(webView);

        titleView = findViewById(R.id.title);
        titleView.setVisibility(View.VISIBLE);
        View backView = findViewById(R.id.back);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backView.getLayoutParams();
        // Pushes the back button below the status bar or notch.
        params.topMargin = DeviceUtils.getStatusBarOrNotchHeight(this);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!goBackInWebView()) {
                    finish();
                }
            }
        });
    }

    private void handleIntent(Intent intent) {
        String titleStr = intent.getStringExtra("title_name");
        titleView.setText(titleStr);


        String url = intent.getStringExtra("load_url");

        // Nothing loads for an empty URL, or when the activity was relaunched from recent tasks.
        if (TextUtils.isEmpty(url) || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        if (webView != null) {
            // The same URL is not reloaded, so a repeated intent keeps the current page.
            boolean reloadUrl = !url.equals(webView.getUrl());
            if (reloadUrl) {
                webView.stopLoading();
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onProgressChanged(int newProgress) {

    }

    @Override
    public void onPageStarted() {

    }

    @Override
    public void onPageFinished() {

    }

    @Override
    public void onTitleReceived(String title) {

    }

    @Override
    public boolean interceptLoad() {
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Repeats of the current URL are not counted. Returning false leaves the decision to
        // GameNowWebView's own URL handling.
        if (!TextUtils.equals(url, currentUrl)) {
            navigationCount++;
            currentUrl = url;
        }
        return false;
    }

    protected boolean goBackInWebView() {
        // This path leaves navigationCount unchanged. The back key itself is handled in onKeyDown,
        // which does decrement it.
        if (webView != null && webView.canGoBack() && navigationCount > 0) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!goBackInWebView()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.makeStatusBarTransparent(this);
        DeviceUtils.enableLightStatusBar(this);
        setContentView(R.layout.webview_activity_layout);
        initViews();
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The view is removed from its parent before destroy is called.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack() && navigationCount > 0) {
                webView.goBack();
                navigationCount--;
                // Returning true consumes the back key, so the activity stays open.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent before it is handled.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

}
