/*
 * onCreate records the start time, then asks PrivacyManager whether the agreement is needed. If it
 * is not, startMain runs at once. Otherwise the dialog is shown, with one callback that goes on to
 * startMain and one that finishes. startMain records how long the splash lasted, starts the main
 * activity and finishes this one. LinkSpan opens the policy links in the dialog text.
 */
package com.baidu.khala;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import com.baidu.khala.bridge.AppLaunchTracer;
import com.baidu.khala.privacy.PrivacyManager;
import com.baidu.khala.webview.WebViewActivity;

import kotlin.Unit;

/**
 * Launcher. On a launch without the privacy agreement it shows the privacy dialog first; agreeing
 * goes on to the main activity, and refusing the short dialog that follows a refusal closes the
 * app. The time spent here is recorded for AppLaunchTracer.
 */
public class SplashActivity extends Activity {
    /**
     * A new PrivacyManager for each splash instance.
     */
    private final PrivacyManager privacyManager = new PrivacyManager();
    private long createTime;

    /** The intent that opens the main activity, with the launch intent's extras. */
    public Intent createMainIntent() {
        // putExtras copies the launch intent's extras, so "schema" and "fromPush" reach
        // MainActivity's handleIntent.
        return new Intent(this, MainActivity.class).putExtras(getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the privacy check, so the recorded duration includes the time the dialog was
        // open.
        createTime = System.currentTimeMillis();
        if (!privacyManager.checkNeedPrivacy()) {
            startMain();
            return;
        }
        AppLaunchTracer.instance.recordKeyTimestamp("showPrivacyDialogStart", System.currentTimeMillis(), true);
        // The callbacks are Kotlin function values, so each lambda returns Unit.
        privacyManager.showPrivacyDialog(this, () -> {
            AppLaunchTracer.instance.recordKeyTimestamp("showPrivacyDialogEnd", System.currentTimeMillis(), true);
            startMain();
            return Unit.INSTANCE;
        }, () -> {
            // Ends the splash without starting the main activity.
            finish();
            return Unit.INSTANCE;
        });
    }

    private void startMain() {
        // For example, a splash created at 1000 ms that starts the main activity at 3500 ms
        // records 2500.
        AppLaunchTracer.instance.recordPageDuration("SplashActivity", System.currentTimeMillis() - createTime);
        startActivity(createMainIntent());
        // Finishing removes the splash from the back stack, so Back from the main activity does
        // not return to it.
        finish();
    }

    /** A policy link: a tap opens the page in WebViewActivity under its title. */
    public static class LinkSpan extends ClickableSpan {
        private final String title;
        private final String url;

        public LinkSpan(String title, String url) {
            this.title = title;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Context context = widget.getContext();
            Intent intent = new Intent(context, WebViewActivity.class);
            // WebViewActivity reads these two extras for its title and the page to load.
            intent.putExtra("title_name", title);
            intent.putExtra("load_url", url);
            context.startActivity(intent);
        }
    }
}
