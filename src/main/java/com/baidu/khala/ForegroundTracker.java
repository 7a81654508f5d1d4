/*
 * Tracks whether any activity of the app is started and reports app-level foreground and
 * background transitions, plus pause and resume of the main activity, to a Flutter MethodChannel
 * and to registered listeners. All state is static behind the INSTANCE singleton: a count of
 * started activities, a configuration-change flag, a weak reference to the channel, and the
 * listener set. register must be called with the Application before the count means anything.
 * setChannelRef may be called at any time, and events raised while no live channel is referenced
 * go only to the listeners.
 */
package com.baidu.khala;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

public final class ForegroundTracker {
    public static final ForegroundTracker INSTANCE = new ForegroundTracker();
    /**
     * Number of activities currently between onActivityStarted and onActivityStopped; going from 0
     * to 1 means foreground, and going from 1 to 0 means background.
     */
    private static int activeCount;
    /**
     * Set only on stop and kept until the next stop. After a rotation, the old activity's stop
     * (count 1 to 0, flag true) sends no background event, and the new activity's start (count 0
     * to 1, flag still true) sends no foreground event.
     */
    private static boolean changingConfigs;
    /**
     * Weak so the tracker does not keep the channel alive; a null reference or a collected channel
     * silently drops the event.
     */
    private static WeakReference<MethodChannel> channelRef;
    private static final HashSet<ForegroundListener> listeners = new HashSet<>();
    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            Intrinsics.checkParameterIsNotNull(activity, "activity");
            ForegroundTracker tracker = ForegroundTracker.INSTANCE;
            activeCount++;
            if (activeCount == 1 && !changingConfigs) {
                WeakReference<MethodChannel> reference = tracker.getChannelRef();
                if (reference != null) {
                    MethodChannel channel = reference.get();
                    if (channel != null) {
                        channel.invokeMethod("lifecycleEvent", "onForeground");
                    }
                }
                Iterator<ForegroundListener> iterator = new HashSet<>(tracker.getListeners()).iterator();
                while (iterator.hasNext()) {
                    iterator.next().onForeground();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Intrinsics.checkParameterIsNotNull(activity, "activity");
            ForegroundTracker tracker = ForegroundTracker.INSTANCE;
            // Read before decrementing so the check below sees whether this stop belongs to a
            // configuration change.
            changingConfigs = activity.isChangingConfigurations();
            activeCount--;
            if (activeCount == 0 && !changingConfigs) {
                WeakReference<MethodChannel> reference = tracker.getChannelRef();
                if (reference != null) {
                    MethodChannel channel = reference.get();
                    if (channel != null) {
                        channel.invokeMethod("lifecycleEvent", "onBackground");
                    }
                }
                Iterator<ForegroundListener> iterator = new HashSet<>(tracker.getListeners()).iterator();
                // Listeners are iterated from a copy, so one may add or remove a listener inside a
                // callback.
                while (iterator.hasNext()) {
                    iterator.next().onBackground();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Intrinsics.checkParameterIsNotNull(activity, "activity");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Intrinsics.checkParameterIsNotNull(activity, "activity");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Intrinsics.checkParameterIsNotNull(activity, "activity");
            // Pause and resume are forwarded only for MainActivity, unlike start and stop, which
            // count every activity; listeners get no pause or resume calls.
            if (activity instanceof MainActivity) {
                WeakReference<MethodChannel> reference = ForegroundTracker.INSTANCE.getChannelRef();
                if (reference != null) {
                    MethodChannel channel = reference.get();
                    if (channel != null) {
                        channel.invokeMethod("lifecycleEvent", "onPause");
                    }
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Intrinsics.checkParameterIsNotNull(activity, "activity");
            if (activity instanceof MainActivity) {
                WeakReference<MethodChannel> reference = ForegroundTracker.INSTANCE.getChannelRef();
                if (reference != null) {
                    MethodChannel channel = reference.get();
                    if (channel != null) {
                        channel.invokeMethod("lifecycleEvent", "onResume");
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Intrinsics.checkParameterIsNotNull(activity, "activity");
            Intrinsics.checkParameterIsNotNull(outState, "outState");
        }
    };

    private ForegroundTracker() {
    }

    /**
     * Returns the live set, not a copy; callers add and remove listeners through it.
     */
    public final HashSet<ForegroundListener> getListeners() {
        return listeners;
    }

    public final WeakReference<MethodChannel> getChannelRef() {
        return channelRef;
    }

    public final void register(Application application) {
        Intrinsics.checkParameterIsNotNull(application, "application");
        // Activities already started before this call were not counted, but their later stops
        // still decrement the count.
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public final void setChannelRef(WeakReference<MethodChannel> weakReference) {
        channelRef = weakReference;
    }

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }
}
