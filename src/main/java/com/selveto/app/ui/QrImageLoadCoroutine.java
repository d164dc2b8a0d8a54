package com.selveto.app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import async.TaskScope;
import functional.RuntimeSupport;
import functional.UnitValue;
import functions.BinaryCallback;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import app.lambda.RestrictedArityLambda;

/**
 * Puts a loaded QR bitmap into the dialog and hides the loading text, running only its single
 * resume step.
 */
public final class QrImageLoadCoroutine extends RestrictedArityLambda implements BinaryCallback {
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
        ((QrImageLoadCoroutine) create((TaskScope) obj, (Continuation) obj2)).invokeSuspend(UnitValue.INSTANCE);
        return UnitValue.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        RuntimeSupport.throwOnFailure(obj);
        VipActivity vipActivity = this.activity;
        // The load may finish after the user left; touching views of a finishing or destroyed
        // activity or a closed dialog is skipped.
        if (!vipActivity.isFinishing() && !vipActivity.isDestroyed() && this.dialog.isShowing()) {
            this.imageView.setImageBitmap(this.bitmap);
            // 8 is View.GONE, so the placeholder text no longer takes up layout space.
            this.textView.setVisibility(8);
        }
        return UnitValue.INSTANCE;
    }

    public final TextView textView;
    public final AlertDialog dialog;
    public final VipActivity activity;
}
