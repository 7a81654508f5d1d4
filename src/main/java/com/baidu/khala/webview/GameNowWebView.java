/*
 * A WebView that enables JavaScript and DOM storage, tags the user agent, and installs its own
 * WebViewClient and WebChromeClient, whose callbacks feed an optional WebViewCallback, a load
 * listener and a scroll listener. Each link click passes through a jump counter, then the
 * callback, then handleUrl, which hands sms, tel, mailto and intent URIs to other apps. pageLoaded
 * is reset when a page starts and is set once progress passes 30 on a URL different from the one
 * before the last loadUrl. A hosting activity must forward onActivityResult so the image chooser
 * opened for file inputs can return its result.
 */
package com.baidu.khala.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

/**
 * <pre>
 *     desc   : 自定义浏览器
 * </pre>
 */
public class GameNowWebView extends JsSecurityWebView {

    /**
     * With this default limit, link clicks are effectively never blocked. Each click decrements
     * jumpLimit starting from this value.
     */
    private static final int DEFAULT_JUMP_LIMIT = Integer.MAX_VALUE;
    /**
     * This is set only when the constructing context is an Activity or through setActivity. The
     * file chooser and the SSL handling both check it for null.
     */
    protected Activity activity;
    protected WebViewClient webViewClient;
    protected WebChromeClient chromeClient;
    /**
     * Set by onReceivedError, including the path taken when an error-page title arrives.
     */
    protected boolean loadError;
    private int jumpLimit = DEFAULT_JUMP_LIMIT;
    private ScrollListener scrollListener;
    private WebViewLoadListener loadListener;
    protected WebViewCallback callback;
    /**
     * Holds the last http or https URL seen in onPageStarted, and is only updated while a callback
     * is set.
     */
    private String startedUrl;
    protected boolean pageLoaded = false;
    /**
     * Holds the URL shown just before the last loadUrl call; hasLoadedPage compares against it.
     */
    protected String previousUrl = null;
    /**
     * The pending file-input callback from onShowFileChooser, which onActivityResult answers and
     * then clears.
     */
    private ValueCallback<Uri[]> fileCallback;

    public void setWebViewCallBack(WebViewCallback callback) {
        this.callback = callback;
    }


    public GameNowWebView(Context context) {
        super(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        init(context.getApplicationContext());
    }

    public GameNowWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        init(context.getApplicationContext());
    }

    public GameNowWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        init(context.getApplicationContext());
    }


    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * A negative limit means no limit. With a limit of 2, the first two link clicks proceed
     * (counter 1, then 0), and the third drives it to -1 and is blocked. A limit of 0 blocks the
     * very first click.
     */
    public void setHyperLinkJumpTimesLimit(int limit) {
        jumpLimit = limit < 0 ? DEFAULT_JUMP_LIMIT : limit;
    }


    public void setOnPageFinishedListener(PageFinishedListener listener) {
    }

    public void setOnScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnWebViewLoadListener(WebViewLoadListener listener) {
        loadListener = listener;
    }


    /**
     * Does nothing in the layout editor. removeUnsafeInterfaces runs last, after setupWebSettings
     * has already added the JavaScript interface.
     */
    protected void init(final Context context) {
        if (this.isInEditMode()) {
            return;
        }

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Init webView setting
        setupWebSettings();

        setupWebViewClient();

        setupChromeClient();

        scrollListener = null;
        // Hardware acceleration is forced on the hosting window only when the view's own context
        // is an Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getContext() instanceof Activity) {
            ((Activity) getContext()).getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        removeUnsafeInterfaces();
    }

    private void setupChromeClient() {
        // Anything this anonymous subclass does not override, such as console messages and
        // prompts, keeps the injector-based handling of SafeJsChromeClient.
        SafeJsChromeClient chromeClient = new SafeJsChromeClient(this) {

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
                // Denies geolocation to every origin without retaining the decision.
                callback.invoke(origin, false, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onJsAlert(WebView view, String url,
                                     String message, final JsResult result) {
                result.cancel();
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (callback != null) {
                    callback.onProgressChanged(newProgress);
                }

                // hasLoadedPage is checked on every progress step until it first succeeds for the
                // current page.
                if (!pageLoaded) {
                    if (hasLoadedPage()) {
                        pageLoaded = true;
                    }
                }

                // Cookies are synced once the page reports full progress, and any failure here is
                // ignored.
                if (newProgress == 100) {
                    try {
                        CookieSyncManager.getInstance().sync();
                    } catch (Throwable t) {
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // error pages report these titles; treat them as a failed load
                String errorTitle1 = "找不到网页";
                String errorTitle2 = "Web page not available";
                boolean isError = false;
                // A matching error title is routed through webViewClient.onReceivedError. That
                // marks the load as failed, hides the view, and calls this method again with an
                // empty title.
                if (errorTitle1.equals(title) || errorTitle2.equals(title)) {
                    webViewClient.onReceivedError(view, -1, "", getUrl());
                    isError = true;
                }

                getUrl();
                // An empty title, including the one sent from onReceivedError, counts as an error,
                // so the callback never receives it.
                if (("").equals(title)) {
                    isError = true;
                }
                if (callback != null && !isError) {
                    callback.onTitleReceived(title);
                }
            }


            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning false tells WebView that no chooser was shown.
                if (activity == null) {
                    return false;
                }
                fileCallback = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                Intent intent = new Intent(Intent.ACTION_CHOOSER);
                intent.putExtra(Intent.EXTRA_INTENT, i);
                intent.putExtra(Intent.EXTRA_TITLE, "选择上传图片");
                // Request code 1 must match the check in onActivityResult, and only image types
                // are offered.
                activity.startActivityForResult(intent, 1);
                return true;
            }

        };
        this.setWebChromeClient(chromeClient);
        this.chromeClient = chromeClient;
    }

    private void setupWebSettings() {
        WebSettings webSettings = getSettings();
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            String userAgent = webSettings.getUserAgentString();
            // The marker is appended only when it is absent, so it never appears twice. The same
            // name is used for the JavaScript interface that exposes this view.
            if (!userAgent.contains("gamenow")) {
                userAgent = userAgent + "; gamenow;";
                webSettings.setUserAgentString(userAgent);
            }
            addJavascriptInterface(this, "gamenow");
        }

    }

    protected void setupWebViewClient() {
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onFormResubmission(WebView view, Message dontResend,
                                           Message resend) {
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Same check as in onProgressChanged, so resource loads can also mark the page as
                // loaded.
                if (!pageLoaded) {
                    if (hasLoadedPage()) {
                        pageLoaded = true;
                    }
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.requestLayout();
                super.onPageFinished(view, url);
                if (callback != null) {
                    callback.onPageFinished();
                    String loadTitle = view.getTitle();
                    boolean needAutoTitle = TextUtils.isEmpty(url) ?
                            !TextUtils.isEmpty(loadTitle) : !TextUtils.isEmpty(loadTitle) && !url.contains(loadTitle);
                    if (needAutoTitle) {
                        callback.onTitleReceived(loadTitle);
                    }
                }
                if (loadListener != null) {
                    loadListener.onPageFinished(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Makes the view visible again after onReceivedError hid it, and resets the loaded
                // flag for the new page.
                setVisibility(VISIBLE);
                pageLoaded = false;
                try {
                    CookieSyncManager.getInstance().resetSync();
                } catch (Throwable t) {
                }

                super.onPageStarted(view, url, favicon);
                if (callback != null) {
                    // Only http or https URLs that differ from the last recorded one are stored.
                    if (!TextUtils.isEmpty(url) && !url.equals(startedUrl) && url.toLowerCase().startsWith("http")) {
                        startedUrl = url;
                    }
                    callback.onPageStarted();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Hides the view and sends an empty title through the chrome client, which
                // suppresses title reporting for this load.
                loadError = true;
                if (chromeClient != null) {
                    chromeClient.onReceivedTitle(GameNowWebView.this, "");
                }
                setVisibility(GONE);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                if (activity == null) {
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The counter is decremented before any other check, so blocked and intercepted
                // clicks also use up the limit.
                jumpLimit--;
                if (!hasJumpsLeft()) {
                    // return true to cease
                    return true;
                }

                // If interceptLoad returns true, WebView loads the URL itself and handleUrl is
                // skipped. Otherwise, the callback can consume the URL by returning true.
                if (callback != null && callback.interceptLoad()) {
                    return false;
                } else if (callback != null && callback.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }

                return handleUrl(view, url);
            }
        };
        this.setWebViewClient(webViewClient);
        this.webViewClient = webViewClient;
    }

    private void prepareLoad(String url) {
    }

    /**
     * Returns true when the URL was handed off or consumed, and false to let WebView load it. sms,
     * tel and mailto URLs go to other apps, and about: URLs stay in the WebView. Other non-http
     * schemes leave the app only when no callback is set.
     */
    private boolean handleUrl(WebView view, String url) {
        final Context context = view.getContext();
        if (url.startsWith("sms:")) {
            openSms(context, url);
            return true;
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } else if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } else if (url.startsWith("about:")) {
            return false;
        } else if (callback == null && !isHttpUrl(url)) {
            return openIntentUri(view, url);
        } else {
            return false;
        }
    }

    private boolean hasJumpsLeft() {
        // A jumpLimit of 0 still counts as a jump left; only -1 and below stop navigation.
        return jumpLimit >= 0;
    }

    private boolean isHttpUrl(String url) {
        return !(url.length() <= 4 || !url.substring(0, 4).toLowerCase().equals("http"));
    }

    private void openSms(Context context, String url) {
        String phoneNum = null;
        String smsBody = null;
        try {
            // For example, "sms:123?body=hi" has its '?' at index 7, giving number "123" and body
            // "hi". "sms:123" has no '?' (index -1), so the whole rest becomes the number and the
            // body is empty.
            int index = url.indexOf('?');
            if (index < 5) {
                phoneNum = url.substring(4);
                smsBody = "";
            } else {
                phoneNum = url.substring(4, index);
                int bodyStartIndex = url.indexOf("body=");
                // Without a body= parameter, the body extra stays null.
                if (bodyStartIndex > -1) {
                    smsBody = url.substring(bodyStartIndex + 5);
                }
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.putExtra("address", phoneNum);
            i.putExtra("sms_body", smsBody);
            i.setType("vnd.android-dir/mms-sms");
            context.startActivity(i);
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }

    private boolean openIntentUri(WebView view, String url) {
        boolean result = false;
        Intent newIntent;
        try {
            // Parses intent-style URIs. Unparsable ones return false, so WebView tries to load
            // them itself.
            newIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return false;
        }
        // Adding BROWSABLE and clearing the component limit the target to activities that accept
        // browsable links.
        newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        // clear the component so no specific app is forced
        newIntent.setComponent(null);
        // The selector gets the same treatment, because it can choose the target in place of the
        // outer intent.
        sanitizeIntent(newIntent);
        // Tags the intent with this app's package name.
        newIntent.putExtra(Browser.EXTRA_APPLICATION_ID, view.getContext()
                .getPackageName());

        // If no activity accepts the intent, the exception is swallowed and false is returned,
        // leaving WebView to load the URL.
        try {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(newIntent);
            result = true;
        } catch (Throwable t) {
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void sanitizeIntent(Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return;
        }

        Intent selector = intent.getSelector();
        if (selector != null) {
            selector.addCategory(Intent.CATEGORY_BROWSABLE);
            selector.setComponent(null);
        }
    }


    /**
     * Hands the image picked for a page's file input back to the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. A cancelled pick or missing data sends null, which
        // still completes the page's request. Clearing the field means each callback receives
        // exactly one answer.
        if (requestCode == 1 && fileCallback != null) {
            Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            fileCallback.onReceiveValue(uri == null ? null : new Uri[] {uri});
            fileCallback = null;
        }
    }

    // ==== Life Cycle

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Also persists cookies when paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Older platforms persist cookies through CookieSyncManager, while Lollipop and later
        // flush CookieManager directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void goBack() {
        super.goBack();
    }


    @Override
    public void reload() {
        super.reload();
    }

    @Override
    protected void onScrollChanged(final int x, final int y,
                                   final int oldx, final int oldy) {
        // Only downward scrolls of more than 5 pixels are reported. y 100 from oldy 90 notifies,
        // but 100 from 97, or any upward move, does not.
        if (scrollListener != null && (y - oldy) > 5) {
            scrollListener.onScroll(this, y);
        }
        super.onScrollChanged(x, y, oldx, oldy);
    }

    protected boolean hasLoadedPage() {
        String url = getUrl();
        // A page counts as loaded once progress exceeds 30 and the current URL differs from the
        // one captured before the last loadUrl. A null URL never counts.
        return getProgress() > 30 && url != null && !url.equals(previousUrl);
    }

    @Override
    public void loadUrl(String url) {
        prepareLoad(url);
        // Captured before loading so hasLoadedPage can tell the new page apart from the previous
        // one.
        previousUrl = this.getUrl();
        try {
            super.loadUrl(url);
        } catch (final Exception e) {
            // Exceptions from loading are logged instead of being thrown to the caller.
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public interface PageFinishedListener {
    }

    public interface ScrollListener {
        public void onScroll(WebView webView, int newY);
    }

    public interface WebViewLoadListener {
        void onPageFinished(WebView webView, String url);
    }

    /**
     * Implemented by the host. For each link click, interceptLoad and shouldOverrideUrlLoading are
     * consulted in that order.
     */
    public interface WebViewCallback {

        void onProgressChanged(int newProgress);

        void onPageStarted();

        void onPageFinished();

        void onTitleReceived(String title);

        boolean interceptLoad();

        boolean shouldOverrideUrlLoading(WebView webView, String url);
    }


}
