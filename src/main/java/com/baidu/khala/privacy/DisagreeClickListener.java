/*
 * Handles a tap on the second privacy dialog's disagree button: it dismisses the dialog first and
 * then runs the caller's disagree callback.
 */
package com.baidu.khala.privacy;

import android.app.Dialog;
import android.view.View;

final class DisagreeClickListener implements View.OnClickListener {
    final Dialog dialog;
    final kotlin.jvm.functions.Function0 onDisagree;

    DisagreeClickListener(Dialog dialog, kotlin.jvm.functions.Function0 onDisagree) {
        this.dialog = dialog;
        this.onDisagree = onDisagree;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
        this.onDisagree.invoke();
    }
}
