/*
 * Checks the launch paths through SplashActivity and KhalaInvokerActivity: the privacy dialog on
 * first launch, agreeing or declining it, the policy link, deep links passed on as the "schema"
 * extra, and push clicks from GamePushReceiver reaching Flutter. Agreement is stored in the "main"
 * SharedPreferences under KEY_IS_AGREE_PRIVACY, and every test reads started activities from the
 * application shadow's queue.
 */
package com.baidu.khala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Spanned;
import android.widget.TextView;

import com.baidu.khala.push.GamePushReceiver;
import com.baidu.khala.webview.WebViewActivity;
import com.baidu.xiuxiu.R;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; these are the preferences the splash screen's agreement is read from
     * and written to.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("main", 0);

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        // Each call takes the next queued intent off the queue and returns null when none remain.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsPrivacyDialogAgreeStoresItAndOpensMainLaterLaunchGoesStraightOn() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must resolve to SplashActivity through the manifest.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.privacy_dialog_content).startsWith("欢迎使用咻咻星球！"));
        Spanned content = (Spanned) ((TextView) dialog.findViewById(R.id.privacy_dialog_content)).getText();
        // The content text carries three LinkSpan objects; the policy link test clicks the one at
        // index 1.
        assertEquals(3, content.getSpans(0, content.length(), SplashActivity.LinkSpan.class).length);

        dialog.findViewById(R.id.privacy_dialog_agree).performClick();
        assertFalse(dialog.isShowing());
        // Agreeing dismisses the dialog, starts MainActivity and finishes the splash screen at
        // once.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // The flag may be written after the click returns, so this polls up to 100 times at 20 ms,
        // about two seconds.
        for (int i = 0; i < 100 && !prefs.getBoolean("KEY_IS_AGREE_PRIVACY", false); i++) {
            Thread.sleep(20);
        }
        assertTrue(prefs.getBoolean("KEY_IS_AGREE_PRIVACY", false));

        ActivityController<SplashActivity> later = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // The second launch shows no new dialog: the shown dialogs still number one, and
        // MainActivity starts straight away.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(later.get().isFinishing());
    }

    @Test
    public void disagreeShowsTheShortDialogWhoseDisagreeClosesTheApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog full = ShadowDialog.getLatestDialog();
        // The first disagree swaps the full dialog for a shorter one and does not finish the
        // splash screen.
        full.findViewById(R.id.privacy_dialog_disagree).performClick();
        Dialog simple = ShadowDialog.getLatestDialog();
        assertNotSame(full, simple);
        assertFalse(full.isShowing());
        assertEquals("需要同意本隐私权政策才能继续使用咻咻星球", text(simple, R.id.privacy_dialog_title));
        assertEquals("仍不同意", text(simple, R.id.privacy_dialog_disagree));
        assertFalse(splash.get().isFinishing());

        simple.findViewById(R.id.privacy_dialog_disagree).performClick();
        assertTrue(splash.get().isFinishing());
        assertNull(nextStarted());
        // Declining twice finishes the splash screen, starts nothing and writes no agreement key
        // at all.
        assertFalse(prefs.contains("KEY_IS_AGREE_PRIVACY"));
    }

    @Test
    public void policyLinkOpensWebViewActivityWithTitleAndAddress() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.privacy_dialog_content);
        Spanned text = (Spanned) content.getText();
        // Clicking the policy link starts WebViewActivity with the page title and address as
        // extras.
        text.getSpans(0, text.length(), SplashActivity.LinkSpan.class)[1].onClick(content);
        Intent page = nextStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("咻咻星球隐私政策", page.getStringExtra("title_name"));
        assertEquals("https://gamecenter.example/static/game/privacy.html", page.getStringExtra("load_url"));
    }

    @Test
    public void deepLinkPassesItsUriToTheMainActivityAsSchema() {
        // commit() writes synchronously, so the flag is present before the activity reads it.
        prefs.edit().putBoolean("KEY_IS_AGREE_PRIVACY", true).commit();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("brouter://khala/gameDetail?id=7"));
        assertEquals(KhalaInvokerActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The manifest routes the view intent to KhalaInvokerActivity, which passes the full URI
        // string on to MainActivity.
        Robolectric.buildActivity(KhalaInvokerActivity.class, view).setup();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("brouter://khala/gameDetail?id=7", main.getStringExtra("schema"));
    }

    @Test
    public void pushClickReachesFlutterThroughTheLauncherOrTheMainActivityWhenItExists() {
        // A notification click: the JSON's task_id value is what later reaches Dart through
        // openSchema.
        Intent click = new Intent(app, GamePushReceiver.class)
                .putExtra("method", "onNotificationClicked")
                .putExtra("customContentString", "{\"task_id\":\"brouter://khala/task\"}");
        // With no MainActivity running, the receiver opens SplashActivity with the click intent.
        new GamePushReceiver().onReceive(app, click);
        Intent opened = nextStarted();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());

        prefs.edit().putBoolean("KEY_IS_AGREE_PRIVACY", true).commit();
        Robolectric.buildActivity(SplashActivity.class, opened).setup();
        // The splash screen forwards to MainActivity, whose first message to Dart is openSchema
        // with the task_id value.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
        try {
            DartExecutor dart = main.get().getFlutterEngine().getDartExecutor();
            DartExecutor.Message sent = dart.getSentMessages().get(0);
            assertEquals("openSchema brouter://khala/task", sent.method + " " + sent.arguments);
            Object[] fromPush = new Object[1];
            // error and notImplemented do nothing, so fromPush stays null if the call fails.
            dart.deliver("main_channel", new MethodCall("isFromPush", null), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    fromPush[0] = result;
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                }

                @Override
                public void notImplemented() {
                }
            });
            assertEquals(true, fromPush[0]);
            // Drops one queued start so the next read sees only what the receiver starts.
            nextStarted();
            new GamePushReceiver().onReceive(app, click);
            // With MainActivity now alive, a second click opens MainActivity directly instead of
            // the splash screen.
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            // Tears the activity down even when an assertion fails, so its Flutter engine does not
            // outlive the test.
            main.pause().stop().destroy();
        }
    }
}
