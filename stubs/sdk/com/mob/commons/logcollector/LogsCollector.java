// Stand-in for the MobTech SDK's LogsCollector (not served by any registry): only the members sms/ calls.
package com.mob.commons.logcollector;

/**
 * Names the SDK whose log lines an NLog writes.
 */
public abstract class LogsCollector {

    public abstract int getSDKVersion();

    public abstract String getSDKTag();
}
