/*
 * A WebView base that, below KitKat, routes JavaScript interfaces through a lazily created
 * JsInterfaceInjector instead of the platform bridge, and removes three built-in interfaces on API
 * 11 to 18. SafeJsChromeClient reads the injector back through getSafeJSController to handle
 * console messages and prompts. Because the injector is only created below KitKat, it stays null
 * on KitKat and later.
 */
package com.baidu.khala.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Map;

public abstract class JsSecurityWebView extends WebView implements JsInterfaceInjector.JsInjectableView {
    private JsInterfaceInjector safeJsController = null;

    public JsSecurityWebView(Context context) {
        super(context);
    }

    public JsSecurityWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JsSecurityWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void removeUnsafeInterfaces() {
        // Runs only from Honeycomb up to, but not including, KitKat; on other versions nothing is
        // removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            removeJavascriptInterface("searchBoxJavaBridge_");
            removeJavascriptInterface("accessibility");
            removeJavascriptInterface("accessibilityTraversal");
        }
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.addJavascriptInterface(object, name);
        } else if (this.safeJsController == null) {
            this.safeJsController = new JsInterfaceInjector(this);
            getSafeJSController().addJavascriptInterface(object, name);
        } else {
            getSafeJSController().addJavascriptInterface(object, name);
        }
    }

    public JsInterfaceInjector getSafeJSController() {
        return this.safeJsController;
    }

    public void setWebChromeClient(SafeJsChromeClient chromeClient) {
        super.setWebChromeClient(chromeClient);
    }

    @Override
    public void loadUrl(String entryUrl) {
        super.loadUrl(entryUrl);
    }

    @Override
    public void loadUrl(String entryUrl, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(entryUrl, additionalHttpHeaders);
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Exceptions from the platform call are printed and not rethrown.
        try {
            super.setOverScrollMode(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
