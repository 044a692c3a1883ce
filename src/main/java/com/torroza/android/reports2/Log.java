package com.torroza.android.reports2;

import com.torroza.android.TorrozaLog;

/**
 * The report's log: TorrozaLog under the report's sub-tag.
 */
class Log
{
    private static final String s_LogSubTag = "REPORT";

    static void d(String msg) { TorrozaLog.d(s_LogSubTag, msg); }
    static void i(String msg) { TorrozaLog.i(s_LogSubTag, msg); }
    static void e(String msg) { TorrozaLog.e(s_LogSubTag, msg); }
}
