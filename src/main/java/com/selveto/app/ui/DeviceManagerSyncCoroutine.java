/*
 * Coroutine body that asks DeviceManagerActivity to reload its devices. create builds a fresh
 * instance for each launch, invoke builds one and runs its body at once, and invokeSuspend
 * performs the load without suspending.
 */
package com.selveto.app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class DeviceManagerSyncCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final DeviceManagerActivity activity;

    public DeviceManagerSyncCoroutine(DeviceManagerActivity activity, Continuation completion) {
        // Arity 2 matches the Function2 shape of (scope, continuation) that a coroutine launch
        // passes.
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new DeviceManagerSyncCoroutine(this.activity, completion);
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        DeviceManagerSyncCoroutine coroutine = (DeviceManagerSyncCoroutine) create(value, (Continuation) completion);
        coroutine.invokeSuspend(Unit.INSTANCE);
        // Returns Unit rather than the body's result, which is also Unit.
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed result passed in is rethrown here, before any loading happens.
        ResultKt.throwOnFailure(value);
        this.activity.loadDevices();
        return Unit.INSTANCE;
    }
}
