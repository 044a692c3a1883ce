/*
 * Holds the app-wide settings in static fields that init writes and the getters read. Until init
 * runs, the DCN and mediation URL are null, so anything that builds a request must come after it.
 */
package com.torroza.android;

import android.content.Context;
import android.webkit.WebSettings;

import com.torroza.android.reports2.ReportMgr2;

/**
 * The SDK's start: the app calls init once, before it makes any ad.
 */
public class TorrozaAdManager
{
    private static String s_DCN;
    private static String s_MediationURL;

    /**
     * Keeps the app's DCN and the mediation server's URL, takes the device's user agent, then
     * opens the report store, which restores what an earlier run stored and did not send. The DCN
     * is kept first: the report reads it when it loads.
     */
    public static void init(Context context, String dcn, String mediationURL)
    {
        s_DCN = dcn;
        s_MediationURL = mediationURL;
        TorrozaContext.s_UserAgent = WebSettings.getDefaultUserAgent(context);
        // The application context is passed, so the store is opened with the app's context and not
        // with the activity's.
        ReportMgr2.open(context.getApplicationContext());
    }

    public static String getDCN()
    {
        return s_DCN;
    }

    public static String getMediationURL()
    {
        return s_MediationURL;
    }
}
