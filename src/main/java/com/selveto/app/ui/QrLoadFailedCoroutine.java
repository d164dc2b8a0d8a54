/*
 * Writes a QR load failure message into the text view of a VIP-screen dialog. It suspends nothing:
 * create copies the activity, dialog and text view into a fresh instance for each start, and
 * invokeSuspend makes the single update.
 */
package com.selveto.app.ui;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class QrLoadFailedCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public QrLoadFailedCoroutine(VipActivity activity, AlertDialog alertDialog, TextView textView, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.dialog = alertDialog;
        this.textView = textView;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new QrLoadFailedCoroutine(this.activity, this.dialog, this.textView, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((QrLoadFailedCoroutine) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        VipActivity vipActivity = this.activity;
        // Skipped when the activity is finishing or destroyed or the dialog is no longer showing,
        // so a late failure after the user has left does not write to a view that is gone.
        if (!vipActivity.isFinishing() && !vipActivity.isDestroyed() && this.dialog.isShowing()) {
            this.textView.setText("二维码加载失败，请重试");
        }
        return Unit.INSTANCE;
    }

    public final AlertDialog dialog;
    public final TextView textView;
    public final VipActivity activity;
}
