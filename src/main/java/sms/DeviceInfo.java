/*
 * Holds device values shared across threads. Responders fill the static fields asynchronously and
 * notify on lock, and getSignMd5 asks AppSignature only while no signature is cached.
 */
package sms;

import android.text.TextUtils;

import smscore.AppSignature;

public abstract class DeviceInfo {

    public static final Object lock = new Object();
    public static String signMd5;
    public static String simSerialNumber;
    public static String carrier;
    public static String networkTypeForce;
    public static String deviceId;

    public static String getSignMd5() {
        if (TextUtils.isEmpty(signMd5)) {
            signMd5 = AppSignature.getSignMd5();
        }
        return signMd5;
    }

}
