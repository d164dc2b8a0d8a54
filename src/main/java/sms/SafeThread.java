/*
 * Thread base whose final run calls the subclass's runWork and logs any Throwable instead of
 * letting it escape.
 */
package sms;

/**
 * 安全子线程封装类
 */
public abstract class SafeThread extends Thread {

    public abstract void runWork();

    @Override
    public final void run() {
        try {
            runWork();
        } catch (Throwable th) {
            SmsLog.getLogger().d(th);
        }
    }
}
