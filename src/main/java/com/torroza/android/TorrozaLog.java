/*
 * Static wrappers over android.util.Log: every level puts the caller's sub-tag before the message,
 * so a single tag filter shows every SDK line.
 */
package com.torroza.android;

import android.util.Log;

/**
 * The SDK's log: every line goes to android.util.Log under one tag, led by its sub-tag.
 */
public class TorrozaLog
{
    private static final String s_Tag = "Torroza";

    public static void i(String subTag, String msg)  { Log.i(s_Tag, subTag + ": " + msg); }
    public static void d(String subTag, String msg)  { Log.d(s_Tag, subTag + ": " + msg); }
    public static void w(String subTag, String msg)  { Log.w(s_Tag, subTag + ": " + msg); }
    public static void e(String subTag, String msg)  { Log.e(s_Tag, subTag + ": " + msg); }
    /**
     * vv logs at verbose level.
     */
    public static void vv(String subTag, String msg) { Log.v(s_Tag, subTag + ": " + msg); }
}
