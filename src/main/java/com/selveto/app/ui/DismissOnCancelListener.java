/*
 * Runs the stored WebViewDismisser when a dialog is cancelled, for example by back press; the
 * dialog argument is unused.
 */
package com.selveto.app.ui;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function0;


/**
 * Runs the dismiss-and-query callback when the dialog is cancelled.
 * 弹窗取消时执行关闭并查询的回调。
 */
public final class DismissOnCancelListener implements DialogInterface.OnCancelListener {

    /**
     * Held as a Function0, so only invoke is used; the constructor accepts only a
     * WebViewDismisser.
     */
    public final Function0 dismissAction;

    public DismissOnCancelListener(WebViewDismisser dismissAction) {
        this.dismissAction = dismissAction;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Function0 action = this.dismissAction;
        action.invoke();
    }
}
