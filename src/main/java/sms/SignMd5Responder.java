/*
 * Receives the asynchronous signature MD5 and stores it in DeviceInfo.signMd5 only when no value
 * is cached yet. Then, even if reading it failed, it wakes every thread waiting on
 * DeviceInfo.lock.
 */
package sms;

import android.text.TextUtils;

import com.mob.tools.utils.DH;

/**
 * 异步获取sign MD5的类。
 */
public final class SignMd5Responder implements DH.DHResponder {
    // 获取签名
    @Override
    public void onResponse(DH.DHResponse resp) {
        SmsLog.getLogger().d("[SMSSDK] %s", "DH response");
        try {
            if (TextUtils.isEmpty(DeviceInfo.signMd5)) {
                DeviceInfo.signMd5 = resp.getSignMD5();
            }
        } catch (Throwable th) {
            SmsLog.getLogger().d("[SMSSDK] %s", "DH exception, init failure " + th);
        }

        // 唤醒调用 DH 的线程
        synchronized (DeviceInfo.lock) {
            DeviceInfo.lock.notifyAll();
        }
    }

}
