/*
 * Shows a QR bitmap in a VIP-screen dialog once it is ready. invokeSuspend does no suspending
 * work. It sets the image and hides the placeholder text only while the activity is neither
 * finishing nor destroyed and the dialog is still showing. A late result that arrives after the
 * user leaves or closes the dialog is dropped instead of touching views that are gone. create
 * copies all five references into a fresh instance for each start.
 */
package com.selveto.app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class QrImageLoadCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ImageView imageView;
    public final Bitmap bitmap;

    public QrImageLoadCoroutine(VipActivity activity, AlertDialog alertDialog, ImageView imageView, Bitmap bitmap, TextView textView, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.dialog = alertDialog;
        this.imageView = imageView;
        this.bitmap = bitmap;
        this.textView = textView;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new QrImageLoadCoroutine(this.activity, this.dialog, this.imageView, this.bitmap, this.textView, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((QrImageLoadCoroutine) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        VipActivity vipActivity = this.activity;
        // All three checks are needed, because the dialog can be dismissed while the activity is
        // alive, and the activity can finish while the dialog is still attached.
        if (!vipActivity.isFinishing() && !vipActivity.isDestroyed() && this.dialog.isShowing()) {
            this.imageView.setImageBitmap(this.bitmap);
            // Gone, so the placeholder text no longer takes up layout space.
            this.textView.setVisibility(View.GONE);
        }
        return Unit.INSTANCE;
    }

    public final TextView textView;
    public final AlertDialog dialog;
    public final VipActivity activity;
}
