/*
 * Logger for the SMSSDK tag; constructing one registers SmsLogsCollector as that tag's collector.
 */
package sms;

import com.mob.tools.log.NLog;

/**
 * SDK设置日志
 */
public final class SmsLog extends NLog {

    public static NLog getLogger() {
        return NLog.getInstanceForSDK("SMSSDK", true);
    }

    public SmsLog() {
        setCollector("SMSSDK", new SmsLogsCollector());
    }

}
