/*
 * Takes one banner position through two request cycles. Each pass gets a new service, prepares an
 * RTB ad from fixed markup, shows it in place of the previous ad and marks the request completed.
 * The report is flushed after the view has been laid out.
 */
package com.torroza.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaBaseAdView;
import com.torroza.android.TorrozaContext;
import com.torroza.android.reports2.AdReport2;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.rtb.RTBAd;
import com.torroza.android.rules.AdTag;

/**
 * The library's example, an app's part: it starts the SDK against the mediation URL in the
 * system property mediation.url, shows two RTB ads in a banner, clicks the second and sends the
 * report.
 */
public class ExampleActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TorrozaAdManager.init(this, "example-dcn", System.getProperty("mediation.url"));
        TorrozaBaseAdView view = new TorrozaBaseAdView(this);
        setContentView(view);
        TorrozaContext banner = new TorrozaContext("banner", view, null);
        // Each pass replaces the view's child, so after the loop only the second ad's layout is
        // shown.
        for (int i = 1; i <= 2; i++) {
            AdService2 service = AdReport2.getService("banner");
            RTBAd ad = new RTBAd(banner, service, new AdTag("rtb-" + i, "https://bid.example/" + i));
            ad.prepare("<p>RTB ad " + i + "</p>");
            view.showAd(this, ad);
            // The click lands on the layout just added, the second ad's, whose listener records
            // it.
            if (i == 2) view.getChildAt(0).performClick();
            AdReport2.requestCompleted(service);
        }
        // a banner's services are reported once it is on screen
        view.post(() -> AdReport2.flushReport(true));
    }
}
