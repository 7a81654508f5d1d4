/*
 * Checks the round trip from PermissionResultDispatcher.requestPermissions to
 * RequestPermissionActivity and back: the dispatcher starts the activity, the activity asks for
 * the permissions with the given request code, and its result becomes a boolean array for the
 * callback. Results are matched to requests by code and handed on once only.
 */
package com.baidu.flutterbmrpplugin;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {
    /**
     * The fixed order that grants are reported in, whatever order the result lists them.
     */
    private static final String[] ASKED = {CAMERA, RECORD_AUDIO};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<boolean[]> results = new ArrayList<>();

    /** Creates the activity that the request started. */
    private RequestPermissionActivity startedActivity() {
        // Builds the activity from the intent the dispatcher queued; each call consumes that
        // intent.
        return Robolectric.buildActivity(RequestPermissionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void activityAsksAndTheResultReachesTheCallbackInTheOrderAsked() {
        Object request = PermissionResultDispatcher.requestPermissions(app, 7, ASKED,
                (permissions, grants) -> results.add(grants));
        RequestPermissionActivity activity = startedActivity();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(ASKED, asked.requestedPermissions);
        assertEquals(7, asked.requestCode);

        // The result lists the permissions reversed; mapped back to the asked order, CAMERA denied
        // and RECORD_AUDIO granted give {false, true}.
        activity.onRequestPermissionsResult(7, new String[] {RECORD_AUDIO, CAMERA},
                new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals(1, results.size());
        assertArrayEquals(new boolean[] {false, true}, results.get(0));
        // The activity finishes once it has handed the result on.
        assertTrue(activity.isFinishing());
        // Keeps the returned request object strongly reachable until here, so it cannot be
        // collected while the result is still pending.
        Reference.reachabilityFence(request);
    }

    @Test
    public void resultForAnUnknownRequestCodeIsDroppedAndEachCodeIsDispatchedOnce() {
        Object request = PermissionResultDispatcher.requestPermissions(app, 8, ASKED,
                (permissions, grants) -> results.add(grants));
        int[] granted = {PERMISSION_GRANTED, PERMISSION_GRANTED};
        // Code 9 was never requested, so its result is dropped and the callback does not run.
        startedActivity().onRequestPermissionsResult(9, ASKED, granted);
        assertEquals(0, results.size());

        PermissionResultDispatcher.dispatchResult(8, ASKED, granted);
        // The first dispatch for code 8 uses up the request, so this repeat adds nothing.
        PermissionResultDispatcher.dispatchResult(8, ASKED, granted);
        assertEquals(1, results.size());
        assertArrayEquals(new boolean[] {true, true}, results.get(0));
        Reference.reachabilityFence(request);
    }
}
