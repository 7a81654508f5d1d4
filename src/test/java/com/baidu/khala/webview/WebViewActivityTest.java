/*
 * Drives WebViewActivity under Robolectric to check page loading, back navigation, non-web links,
 * geolocation, the JavaScript bridge and the file chooser. Each test opens the activity with a
 * title and a URL through open(), then finds the WebView inside the R.id.webview container. It
 * calls the WebViewClient and WebChromeClient the activity installed and reads the outcomes from
 * the Robolectric shadows of the web view, the activity and the application.
 */
package com.baidu.khala.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.xiuxiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity with the extras it reads, title_name and load_url. setup() runs the
     * lifecycle through resume before any view is looked at.
     */
    private WebViewActivity open() {
        Intent intent = new Intent(app, WebViewActivity.class)
                .putExtra("title_name", "服务协议").putExtra("load_url", "https://a.example/1");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView webView(WebViewActivity activity) {
        // The web view is looked up as the first child of the container, so this cast depends on
        // that layout.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.webview)).getChildAt(0);
    }

    @Test
    public void loadsThePageUnderItsTitleAndBackWalksThePageHistoryThenCloses() {
        WebViewActivity activity = open();
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("服务协议", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("https://a.example/1", shadow.getLastLoadedUrl());

        // The shadow's history starts empty, so the loaded page is pushed by hand. With three
        // entries, two steps back are possible.
        shadow.pushEntryToHistory("https://a.example/1");
        for (String url : new String[] {"https://a.example/2", "https://a.example/3"}) {
            // A followed link stays in the web view.
            assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, url));
            shadow.pushEntryToHistory(url);
        }
        // Each back press while the page history can go back calls goBack instead of closing the
        // activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(2, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The back button in the title bar finishes the activity.
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsTelAndMailtoLinksStartTheirIntents() {
        WebViewActivity activity = open();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The part before '?' becomes the address extra and the body parameter becomes sms_body.
        // Returning true means the web view does not load the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086?body=hi"));
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("10086", sms.getStringExtra("address"));
        assertEquals("hi", sms.getStringExtra("sms_body"));
        assertEquals("vnd.android-dir/mms-sms", sms.getType());

        // tel: and mailto: links are passed on unchanged as the data of an ACTION_VIEW intent.
        for (String url : new String[] {"tel:10086", "mailto:a@example.com"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
    }

    @Test
    public void aPageGetsNoLocationAndItsInitMessageInjectsTheBridgeWithoutThePageScript() {
        WebViewActivity activity = open();
        GameNowWebView web = (GameNowWebView) webView(activity);
        List<Boolean> granted = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a.example",
                (origin, allow, retain) -> granted.add(allow || retain));
        assertEquals("[false]", granted.toString());

        // The view is registered under the name gamenow; the console message with the app_init:
        // prefix is what triggers the injection.
        JsInterfaceInjector injector = new JsInterfaceInjector(web);
        injector.addJavascriptInterface(web, "gamenow");
        assertTrue(injector.onConsoleMessage(
                new ConsoleMessage("app_init:alert(1)", "", 1, ConsoleMessage.MessageLevel.LOG)));
        // The injection is done by loading a javascript: URL, so the shadow's last loaded URL
        // holds the injected script.
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:") && script.contains("window.gamenow"));
        // The text after app_init: came from the page and must not end up in the script that is
        // run.
        assertFalse(script, script.contains("alert(1)"));
    }

    @Test
    public void aFileInputGetsThePickedImageAndAViewWithoutActivityDeclinesTheChooser() {
        WebViewActivity activity = open();
        WebView web = webView(activity);
        List<String> picked = new ArrayList<>();
        // A null result is recorded as null, so the list shows both outcomes in order.
        ValueCallback<Uri[]> callback = uris -> picked.add(uris == null ? null : uris[0].toString());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // One pick is accepted and one is cancelled. Both use the same callback and a result
        // intent carrying the same image URI.
        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(chrome.onShowFileChooser(web, callback, null));
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // receiveResult delivers the chooser's result back to the activity, which completes
            // the pending callback.
            shadowOf(activity).receiveResult(chooser, resultCode,
                    new Intent().setData(Uri.parse("content://images/7")));
        }
        // The cancelled result gives null to the callback even though the result intent carries
        // data.
        assertEquals("[content://images/7, null]", picked.toString());

        GameNowWebView plain = new GameNowWebView(app);
        // A web view built straight from the Application, with no activity, returns false and
        // starts no chooser.
        assertFalse(shadowOf(plain).getWebChromeClient().onShowFileChooser(plain, callback, null));
    }
}
