/*
 * Checks that ViewAlphaHelper.setTouchAlpha dims a view to the given alpha while it is pressed,
 * and brings it back to full opacity on release or on cancel.
 */
package app.ui.touch;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewAlphaHelperTest {
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Dispatches a single touch at (1, 1) whose down time and event time are both the current
        // uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void pressSetsAlphaAndReleaseOrCancelRestoresIt() {
        View view = new View(RuntimeEnvironment.getApplication());
        ViewAlphaHelper.setTouchAlpha(view, 0.5f);
        touch(view, MotionEvent.ACTION_DOWN);
        assertEquals(0.5f, view.getAlpha(), 0f);
        touch(view, MotionEvent.ACTION_UP);
        assertEquals(1f, view.getAlpha(), 0f);
        touch(view, MotionEvent.ACTION_DOWN);
        // A cancel that follows a down must restore the alpha exactly as an up does.
        touch(view, MotionEvent.ACTION_CANCEL);
        assertEquals(1f, view.getAlpha(), 0f);
    }
}
