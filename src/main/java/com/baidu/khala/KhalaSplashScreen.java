/*
 * Flutter splash screen that shows a fixed drawable in an ImageView and fades it out when Flutter
 * is ready. createSplashView builds the view and keeps it in splashView. transitionToFlutter waits
 * until at least one second has passed since KhalaApplication's class was initialized, then
 * animates the view's alpha to zero over durationMillis and runs the completion callback when the
 * animation ends or is cancelled. If transitionToFlutter runs before any view was created, the
 * callback runs without a fade once the wait is over.
 */
package com.baidu.khala;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.embedding.android.SplashScreen;

public final class KhalaSplashScreen implements SplashScreen {
    private final Drawable drawable;
    private final long durationMillis;
    private final ImageView.ScaleType scaleType;
    /**
     * Null until createSplashView runs; fadeOut uses it to decide between animating and completing
     * at once.
     */
    private DrawableSplashScreenView splashView;

    /**
     * Adapts an animator to a plain Runnable by running it on both end and cancel, so the
     * transition completes even when the fade is interrupted.
     */
    public static final class SplashAnimatorListener implements Animator.AnimatorListener {
        final Runnable endAction;

        @Override
        public void onAnimationRepeat(Animator animation) {
            Intrinsics.checkParameterIsNotNull(animation, "animation");
        }

        @Override
        public void onAnimationStart(Animator animation) {
            Intrinsics.checkParameterIsNotNull(animation, "animation");
        }

        SplashAnimatorListener(Runnable endAction) {
            this.endAction = endAction;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            Intrinsics.checkParameterIsNotNull(animation, "animation");
            this.endAction.run();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Intrinsics.checkParameterIsNotNull(animation, "animation");
            this.endAction.run();
        }
    }

    public static final class DrawableSplashScreenView extends ImageView {

        public DrawableSplashScreenView(Context context, AttributeSet attributeSet) {
            // Mask 4 defaults only defStyleAttr to 0 and keeps the given attributeSet.
            this(context, attributeSet, 0, 4, null);
        }

        public DrawableSplashScreenView(Context context, AttributeSet attributeSet, int defStyleAttr, int defaultsMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            // Bit 2 replaces attributeSet with null and bit 4 replaces defStyleAttr with 0; for
            // example, mask 6 uses both defaults.
            this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);
        }

        public DrawableSplashScreenView(Context context, AttributeSet attributeSet, int defStyleAttr) {
            super(context, attributeSet, defStyleAttr);
            Intrinsics.checkParameterIsNotNull(context, "context");
        }

        public final void applyDrawable(Drawable drawable, ImageView.ScaleType scaleType) {
            Intrinsics.checkParameterIsNotNull(scaleType, "scaleType");
            setScaleType(scaleType);
            setImageDrawable(drawable);
        }

        /**
         * Always scales with FIT_XY, regardless of the scale type chosen for the screen.
         */
        public final void setSplashDrawable(Drawable drawable) {
            applyDrawable(drawable, ImageView.ScaleType.FIT_XY);
        }
    }

    public KhalaSplashScreen(Drawable drawable, ImageView.ScaleType scaleType, long durationMillis, int defaultsMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Bit 2 selects FIT_XY and bit 4 selects a 300 ms fade; for example, mask 4 keeps the
        // given scale type and fades over 300 ms.
        this(drawable, (defaultsMask & 2) != 0 ? ImageView.ScaleType.FIT_XY : scaleType, (defaultsMask & 4) != 0 ? 300L : durationMillis);
    }

    public KhalaSplashScreen(Drawable drawable, ImageView.ScaleType scaleType, long durationMillis) {
        Intrinsics.checkParameterIsNotNull(drawable, "drawable");
        Intrinsics.checkParameterIsNotNull(scaleType, "scaleType");
        this.drawable = drawable;
        this.scaleType = scaleType;
        this.durationMillis = durationMillis;
    }

    private final void fadeOut(Runnable onTransitionComplete) {
        DrawableSplashScreenView drawableSplashScreenView = this.splashView;
        if (drawableSplashScreenView == null) {
            onTransitionComplete.run();
            return;
        }
        // onTransitionComplete is not run here; the listener runs it once the fade ends or is
        // cancelled.
        drawableSplashScreenView.animate().alpha(0.0f).setDuration(this.durationMillis).setListener(new SplashAnimatorListener(onTransitionComplete));
    }

    @Override
    public View createSplashView(Context context, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.splashView = new DrawableSplashScreenView(context, null, 0, 6, null);
        DrawableSplashScreenView drawableSplashScreenView = this.splashView;
        if (drawableSplashScreenView == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        drawableSplashScreenView.applyDrawable(this.drawable, this.scaleType);
        return this.splashView;
    }

    @Override
    public void transitionToFlutter(final Runnable onTransitionComplete) {
        Intrinsics.checkParameterIsNotNull(onTransitionComplete, "onTransitionComplete");
        // Example: if 400 ms have passed since startTime, the fade is posted to the main looper
        // with a delay of 1000 - 400 = 600 ms; after 1200 ms it starts at once.
        long minDisplayMillis = 1000;
        if (System.currentTimeMillis() - KhalaApplication.Companion.getStartTime() >= minDisplayMillis) {
            fadeOut(onTransitionComplete);
        } else if (System.currentTimeMillis() - KhalaApplication.Companion.getStartTime() < minDisplayMillis) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    fadeOut(onTransitionComplete);
                }
            }, minDisplayMillis - (System.currentTimeMillis() - KhalaApplication.Companion.getStartTime()));
        }
    }
}
