/*
 * Copies the SIM serial, carrier, forced network type and device id from an asynchronous response
 * into DeviceInfo's static fields. A failure is logged, and any fields not yet copied keep their
 * old values.
 */
package sms;

import com.mob.tools.utils.DH;

/**
 * 异步获取设备信息的类。
 */
public final class DeviceInfoResponder implements DH.DHResponder {

    @Override
    public void onResponse(DH.DHResponse resp) {
        try {
            DeviceInfo.simSerialNumber = resp.getSimSerialNumber();
            DeviceInfo.carrier = resp.getCarrier();
            DeviceInfo.networkTypeForce = resp.getNetworkTypeForce();
            DeviceInfo.deviceId = resp.getDeviceId();
        } catch (Throwable th) {
            SmsLog.getLogger().d("[SMSSDK] %s", th);
        }
    }

}
