/*
 * Receives uncaught exceptions from threads it is installed on and takes no action with them.
 */
package com.selveto.app.ui;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
    }
}
