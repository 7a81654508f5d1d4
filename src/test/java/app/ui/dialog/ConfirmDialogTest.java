/*
 * Checks ConfirmDialog as built through its Builder: the title, message and button labels land in
 * their views, each button runs its own listener and then dismisses, the dialog ignores Back, and
 * the dark theme changes text colours. Every test starts from builder(), so both listeners append
 * to clicks in the order the buttons are pressed.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.baidu.xiuxiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    /**
     * JUnit makes a new instance for each test, so this activity and the clicks list start fresh
     * every time and nothing carries over between tests.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<String> clicks = new ArrayList<>();

    /**
     * Shared base setup with no message; tests add a message or the theme before create(), and a
     * missing message shows as empty text.
     */
    private ConfirmDialog.Builder builder() {
        return new ConfirmDialog.Builder(activity)
                .setTitle("Title")
                .setLeftButton("No", v -> clicks.add("left"))
                .setRightButton("Yes", v -> clicks.add("right"));
    }

    /**
     * Casts to TextView, so the id must belong to a text view in the dialog's layout or this
     * throws.
     */
    private static String text(ConfirmDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTextsAndEachButtonRunsItsListenerThenDismisses() {
        ConfirmDialog dialog = builder().setMessage("Message").create();
        dialog.show();
        assertEquals("Title", text(dialog, R.id.title));
        assertEquals("Message", text(dialog, R.id.message));
        assertEquals("No", text(dialog, R.id.leftButton));
        assertEquals("Yes", text(dialog, R.id.rightButton));

        // The left click dismisses the dialog, so show() is needed again before the right click;
        // the clicks list then proves each listener ran once, left before right.
        dialog.findViewById(R.id.leftButton).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.findViewById(R.id.rightButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("left", "right"), clicks);
    }

    @Test
    public void emptyMessageShowsEmptyAndDialogIsNotCancelable() {
        ConfirmDialog dialog = builder().create();
        dialog.show();
        assertEquals("", text(dialog, R.id.message));
        assertFalse(ShadowDialog.getShownDialogs().isEmpty());
        // The dialog is not cancelable, so the Back press below must leave it showing.
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void darkThemeRecolours() {
        ConfirmDialog light = builder().create();
        // Neither dialog is shown; create() alone is enough for their views to exist and carry the
        // theme's colours.
        ConfirmDialog dark = builder().setDarkTheme(true).create();
        int darkTitle = activity.getResources().getColor(R.color.darkTitleText);
        assertEquals(darkTitle, ((TextView) dark.findViewById(R.id.title)).getCurrentTextColor());
        // The light title must differ, so the test fails if both themes gave the same colour.
        assertTrue(darkTitle != ((TextView) light.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.darkRightButtonText),
                ((TextView) dark.findViewById(R.id.rightButton)).getCurrentTextColor());
    }
}
