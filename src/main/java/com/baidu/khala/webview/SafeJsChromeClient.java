/*
 * A chrome client that offers console messages and prompts to the owning view's
 * JsInterfaceInjector first, when one exists.
 */
package com.baidu.khala.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class SafeJsChromeClient extends WebChromeClient {
    private final JsSecurityWebView webView;

    public SafeJsChromeClient(JsSecurityWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (this.webView.getSafeJSController() == null) {
            return super.onConsoleMessage(consoleMessage);
        } else {
            // When the injector returns true, the message is consumed. Otherwise, or when there is
            // no injector, the default handling runs.
            return this.webView.getSafeJSController().onConsoleMessage(consoleMessage) ? true : super.onConsoleMessage(consoleMessage);
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (this.webView.getSafeJSController() == null) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            // Prompts work the same way: a true result from the injector ends handling, and false
            // falls back to the platform default.
            return this.webView.getSafeJSController().onJsPrompt(view, url, message, defaultValue, result) ? true : super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }
}
