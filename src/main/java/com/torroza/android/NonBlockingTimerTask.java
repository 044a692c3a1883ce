/*
 * Base for work on one shared daemon timer: subclasses put the work in runTask and schedule
 * themselves on s_SDKTimer.
 */
package com.torroza.android;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A task of the SDK's shared daemon timer.
 */
public abstract class NonBlockingTimerTask extends TimerTask
{
    /**
     * A daemon thread never keeps the JVM alive, and since all tasks share it, a slow task delays
     * every later one.
     */
    public static final Timer s_SDKTimer = new Timer("TorrozaSDKTimer", true);

    public abstract void runTask();

    /**
     * Logs what runTask throws instead of rethrowing it, so one failing task never stops the
     * shared timer.
     */
    @Override
    public final void run()
    {
        try {
            runTask();
        } catch (Throwable t) {
            TorrozaLog.w("TIMER", "Task failed: " + t);
        }
    }
}
