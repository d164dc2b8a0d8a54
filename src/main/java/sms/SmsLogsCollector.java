/*
 * Tells the log collector which SDK produced the logs: the tag SMSSDK and the numeric version code
 * from SdkConstants.
 */
package sms;

import com.mob.commons.logcollector.LogsCollector;

/**
 * 配置SDK日志收集器
 */
public final class SmsLogsCollector extends LogsCollector {

    @Override
    public int getSDKVersion() {
        return SdkConstants.versionCode;
    }

    @Override
    public String getSDKTag() {
        return "SMSSDK";
    }

}
