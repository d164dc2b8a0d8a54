// Stand-in for the MobTech SDK's logger NLog (not served by any registry): only the members sms/ calls.
package com.mob.tools.log;

import android.util.Log;

import com.mob.commons.logcollector.LogsCollector;

import java.util.HashMap;

/**
 * One logger per SDK tag, writing to android.util.Log; once a collector is set, lines carry its
 * SDK tag and version.
 */
public class NLog {
    private static final HashMap<String, NLog> loggers = new HashMap<>();

    private String tag;
    private LogsCollector collector;

    public static synchronized NLog getInstanceForSDK(String tag, boolean createIfMissing) {
        NLog log = loggers.get(tag);
        if (log == null && createIfMissing) {
            log = new NLog();
            log.tag = tag;
            loggers.put(tag, log);
        }
        return log;
    }

    /**
     * Makes this logger the one getInstanceForSDK gives for the tag.
     */
    public void setCollector(String tag, LogsCollector collector) {
        this.tag = tag;
        this.collector = collector;
        synchronized (NLog.class) {
            loggers.put(tag, this);
        }
    }

    public void d(String format, Object... args) {
        write(String.format(format, args));
    }

    public void d(Throwable t) {
        write(Log.getStackTraceString(t));
    }

    private void write(String message) {
        if (collector == null) {
            Log.d(tag, message);
        } else {
            Log.d(collector.getSDKTag(), "v" + collector.getSDKVersion() + " " + message);
        }
    }
}
