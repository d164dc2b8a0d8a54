/*
 * Runs on its own thread while holding DeviceInfo.lock. It first requests the signature MD5, which
 * SignMd5Responder answers, then requests SIM, carrier, network and device id, which
 * DeviceInfoResponder answers. Each request catches its own failure, so the second request is
 * still made when the first throws.
 */
package sms;

import com.mob.MobSDK;
import com.mob.tools.utils.DH;

/**
 * 调用 DH 的类。
 * getSignMD5()：获取手机签名 MD5 。
 * 获取深度设备信息。
 */
public final class DhRequestThread extends SafeThread {

    @Override
    public final void runWork() {
        // 开始调用DH
        synchronized (DeviceInfo.lock) {
            try {
                SmsLog.getLogger().d("[SMSSDK] %s", "DH request");
                // If the response is delivered on another thread, its notifyAll cannot run until
                // this block releases the lock.
                DH.requester(MobSDK.getContext()).getSignMD5().request(new SignMd5Responder()); // 异步返回getSignMD5方法
            } catch (Throwable th) {
                SmsLog.getLogger().d("[SMSSDK] %s", "DH exception " + th);
                // 唤醒等待 DH 结果的线程，提前返回
                DeviceInfo.lock.notifyAll();
            }

            try {
                // 返回值分别为：sim卡的序列号、运营商、深度网络类型、深度设备id
                DH.requester(MobSDK.getContext()).getSimSerialNumber().getCarrier().getNetworkTypeForce(true).getDeviceId().request(new DeviceInfoResponder());
            } catch (Throwable th) {
                SmsLog.getLogger().d("[SMSSDK] %s", th);
            }
        }
    }
}
