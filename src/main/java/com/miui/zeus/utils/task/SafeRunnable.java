/*
 * Lets tasks be written as execute, which may throw checked exceptions; run catches any Exception,
 * logs it under the tag and message given at construction, and lets the executing thread carry on.
 */
package com.miui.zeus.utils.task;

import com.miui.zeus.logging.Logger;

/**
 * A Runnable whose exceptions are logged with the given message instead of thrown.
 */
public abstract class SafeRunnable implements Runnable {

    private final String tag;
    private final String msg;

    public SafeRunnable(String tag, String msg) {
        this.tag = tag;
        this.msg = msg;
    }

    @Override
    public final void run() {
        try {
            execute();
        } catch (Exception e) {
            Logger.exception(tag, msg, e);
        }
    }

    protected abstract void execute() throws Exception;
}
