/*
 * Robolectric tests of how an ad ties its service, context and view together. Each test starts
 * with a new activity, a new init against a local URL and a new report, so services from one test
 * do not carry into the next. The first test compares an interstitial, which a fill alone makes
 * reportable, with a banner, which also needs readyToReport. The second test checks showAd, the
 * rule of one expanded ad per context, and visibility set through the ad.
 */
package com.torroza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torroza.android.reports2.AdReport2;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.rtb.RTBAd;
import com.torroza.android.rules.AdTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTest
{
    private final AdTag m_Tag = new AdTag("tag", null);
    private Activity    m_Activity;

    @Before
    public void setUp()
    {
        m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
        TorrozaAdManager.init(m_Activity, "dcn", "http://127.0.0.1:9");
        // Replacing the static report drops services from earlier tests.
        AdReport2.s_Report = new AdReport2();
    }

    @Test
    public void interstitialIsReadyAtOnceAndBannerWhenAdIsReady()
    {
        AdService2 interstitial = AdReport2.getService("full");
        new RTBAd(new TorrozaContext("full", null, new AdLayout(m_Activity)), interstitial, m_Tag).prepare("<b>ad</b>");
        assertFalse(interstitial.isEmpty());

        AdService2 banner = AdReport2.getService("banner");
        RTBAd ad = new RTBAd(new TorrozaContext("banner", null, null), banner, m_Tag);
        ad.prepare("<b>ad</b>");
        // With no interstitial layout, a fill alone leaves the banner's service empty.
        assertTrue(banner.isEmpty());
        ad.readyToReport();
        assertFalse(banner.isEmpty());
        // Becoming ready also puts the service in the report's list.
        assertTrue(AdReport2.s_Report.reqs.contains(banner));
    }

    @Test
    public void adViewShowsAdAndContextActsThroughAd()
    {
        TorrozaBaseAdView view = new TorrozaBaseAdView(m_Activity);
        m_Activity.setContentView(view);
        TorrozaContext context = new TorrozaContext("banner", view, null);
        AdService2 service = AdReport2.getService("banner");
        RTBAd first = new RTBAd(context, service, m_Tag);
        // A second ad sharing the context competes for its expanded slot.
        RTBAd second = new RTBAd(context, AdReport2.getService("banner"), m_Tag);
        first.prepare("<b>ad</b>");

        assertTrue(view.showAd(m_Activity, first));
        assertEquals(1, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof AdLayout);
        // The display that showAd records is both the service's display and the report's first.
        assertSame(service.adDisplay, AdReport2.s_Report.displays.get(0));

        assertTrue(first.mm4rmExpanded());
        // The slot belongs to first, so second is refused until first restores.
        assertFalse(second.mm4rmExpanded());
        first.mm4rmRestored();
        assertTrue(second.mm4rmExpanded());

        first.SDKAdVisible(false);
        // Hiding through the ad sets the view GONE, so it no longer counts as shown.
        assertFalse(Ad.readyToReport(view));
        first.SDKAdVisible(true);
        assertTrue(Ad.readyToReport(view));
    }
}
