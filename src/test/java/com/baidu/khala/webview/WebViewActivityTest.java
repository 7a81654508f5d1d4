package com.baidu.khala.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private WebViewActivity open() {
        Intent intent = new Intent(app, WebViewActivity.class)
                .putExtra("title_name", "服务协议").putExtra("load_url", "https://a.example/1");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView webView(WebViewActivity activity) {
        return (WebView) ((FrameLayout) activity.findViewById(R.id.webview)).getChildAt(0);
    }

    @Test
    public void loadsThePageUnderItsTitleAndBackWalksThePageHistoryThenCloses() {
        WebViewActivity activity = open();
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("服务协议", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("https://a.example/1", shadow.getLastLoadedUrl());

        shadow.pushEntryToHistory("https://a.example/1");
        for (String url : new String[] {"https://a.example/2", "https://a.example/3"}) {
            // A followed link stays in the web view.
            assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, url));
            shadow.pushEntryToHistory(url);
        }
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(2, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsTelAndMailtoLinksStartTheirIntents() {
        WebViewActivity activity = open();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086?body=hi"));
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("10086", sms.getStringExtra("address"));
        assertEquals("hi", sms.getStringExtra("sms_body"));
        assertEquals("vnd.android-dir/mms-sms", sms.getType());

        for (String url : new String[] {"tel:10086", "mailto:a@example.com"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
    }
}
