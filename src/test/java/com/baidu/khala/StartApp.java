/*
 * Follows the launch path end to end and prints each step: the manifest's launcher intent opens
 * SplashActivity, its privacy dialog is read and agreed to, and the MainActivity intent that
 * agreeing starts is then driven like a real launch. Nothing is asserted; a broken step shows up
 * as an exception, such as a null intent, dialog or view, or as unexpected printed text.
 */
package com.baidu.khala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.xiuxiu.R;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command (not part of the test run): starts the app in Robolectric from its
 * manifest, agrees to the privacy dialog and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static void print(String line) {
        System.out.println(line);
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        print("Application: " + app.getClass().getName());
        // getLaunchIntentForPackage resolves the launcher activity declared in the manifest; with
        // none it returns null and the next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        print("Launcher: " + launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // setup runs create through resume, so by now the privacy dialog is shown and is the
        // latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.privacy_dialog_content);
        print("SplashActivity shows the privacy dialog: " + text(dialog, R.id.privacy_dialog_title));
        // Only the first line of the dialog text is printed.
        print("  " + content.getText().toString().split("\n")[0]);
        Spanned spanned = (Spanned) content.getText();
        // Each LinkSpan marks a clickable part of the text and is printed by the characters it
        // covers.
        for (SplashActivity.LinkSpan link : spanned.getSpans(0, spanned.length(), SplashActivity.LinkSpan.class)) {
            print("  link: " + spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)));
        }
        print("  buttons: [" + text(dialog, R.id.privacy_dialog_disagree) + "] ["
                + text(dialog, R.id.privacy_dialog_agree) + "]");
        print("Tap: " + text(dialog, R.id.privacy_dialog_agree));
        dialog.findViewById(R.id.privacy_dialog_agree).performClick();

        // Robolectric does not start the next activity itself: the intent is taken from the
        // application's started-activity queue and replayed into a new controller.
        Intent main = shadowOf(app).getNextStartedActivity();
        print("Opens: " + main.getComponent().getClassName());
        // Only create is run at first, so the splash view is still the Flutter view's first child
        // when printed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).create();
        MainActivity activity = controller.get();
        ViewGroup flutterView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        print("MainActivity shows the splash view: " + flutterView.getChildAt(0).getClass().getSimpleName());
        controller.start().postCreate(null).resume().visible();
        // Two seconds on the main looper give the splash fade time to finish.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        print("  after the first frame the splash is faded out; views left: " + flutterView.getChildCount());
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        print("Channels registered in the Flutter engine:");
        // A channel with no registered handler prints as none.
        for (String channel : new String[] {"passflutter", "flutter_bmrp_plugin", "flutter_bmrp_plugin_event", "main_channel"}) {
            Object handler = dart.getHandler(channel);
            print("  " + channel + " -> " + (handler == null ? "none" : handler.getClass().getName()));
        }
        print("Sent to Dart:");
        // Every recorded message on any channel, in the order sent.
        for (DartExecutor.Message message : dart.getSentMessages()) {
            print("  " + message.channel + " " + message.method + " " + message.arguments);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
