/*
 * Reports the result of taking a device offline on the device manager screen, using a status code
 * the caller already has. It does no suspending work: invokeSuspend maps the code to a message
 * and, only on success, launches a new IO-dispatched scope that reloads the device list through
 * the loader. create rebuilds the lambda with the same code and activity for each start, as the
 * coroutine builders expect.
 */
package com.selveto.app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class OfflineDeviceCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DeviceManagerActivity activity;
    /**
     * Compared against 200, 403 and 404; any other value, such as 500, falls through to the
     * generic failure message.
     */
    public final int offlineStatus;

    public OfflineDeviceCoroutine(int i, DeviceManagerActivity deviceManagerActivity, Continuation continuation) {
        super(2, continuation);
        this.offlineStatus = i;
        this.activity = deviceManagerActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new OfflineDeviceCoroutine(this.offlineStatus, this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((OfflineDeviceCoroutine) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        DeviceManagerActivity deviceManagerActivity = this.activity;
        int i = this.offlineStatus;
        if (i == 200) {
            DeviceManagerActivity.showMessage(deviceManagerActivity, "下线成功");
            // The reload runs in a new scope that has its own job and is not tied to the
            // activity's lifecycle, so destroying the activity does not cancel it.
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> DeviceManagerLoaderKt.DeviceManagerLoader(deviceManagerActivity, c));
        } else if (i == 403) {
            DeviceManagerActivity.showMessage(deviceManagerActivity, "无法移除当前设备");
        } else if (i != 404) {
            DeviceManagerActivity.showMessage(deviceManagerActivity, "下线失败，请重试");
        } else {
            DeviceManagerActivity.showMessage(deviceManagerActivity, "设备不在登录列表中");
        }
        return Unit.INSTANCE;
    }
}
