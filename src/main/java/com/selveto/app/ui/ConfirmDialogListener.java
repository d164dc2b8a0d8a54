/*
 * Dialog-button listener that runs an optional callback when the button it is attached to is
 * pressed. Every screenId branch takes the same path: it invokes the callback if it is non-null
 * and otherwise does nothing. The pressed-button index passed by the dialog is not consulted, so
 * one instance behaves the same whichever button it is set on.
 */
package com.selveto.app.ui;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function0;


public final class ConfirmDialogListener implements DialogInterface.OnClickListener {

    /**
     * May be null; a null callback makes a press do nothing beyond the dialog's own handling.
     */
    public final Function0 callback;
    /**
     * Chooses a switch branch in onClick; since every branch is identical, its value does not
     * change the outcome.
     */
    public final int screenId;

    public ConfirmDialogListener(Function0 callback, int i) {
        this.screenId = i;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Function0 action;

        switch (this.screenId) {
            case 0:
                action = this.callback;
                if (action != null) {
                    action.invoke();
                    return;
                }
                return;
            case 1:
                action = this.callback;
                if (action != null) {
                    action.invoke();
                    return;
                }
                return;
            case 2:
                action = this.callback;
                if (action != null) {
                    action.invoke();
                    return;
                }
                return;
            case 3:
                action = this.callback;
                if (action != null) {
                    action.invoke();
                    return;
                }
                return;
            case 4:
                action = this.callback;
                if (action != null) {
                    action.invoke();
                    return;
                }
                return;
            case 5:
                action = this.callback;
                if (action != null) {
                    action.invoke();
                    return;
                }
                return;
            default:
                action = this.callback;
                if (action != null) {
                    action.invoke();
                    return;
                }
                return;
        }
    }
}
