/*
 * An ad whose bid response is its HTML. prepare keeps the markup and records the request with a
 * fill status, getLayout renders the markup in a WebView and records clicks, and display records
 * the display. A click before prepare is not recorded, as the tests show.
 */
package com.torroza.android.rtb;

import android.app.Activity;
import android.webkit.WebView;

import com.torroza.android.Ad;
import com.torroza.android.AdLayout;
import com.torroza.android.TorrozaContext;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.rules.AdTag;

/**
 * An ad won by real-time bidding: the bid response is the ad's markup.
 */
public class RTBAd extends Ad
{
    private String m_Markup;

    public RTBAd(TorrozaContext parent, AdService2 service, AdTag tag)
    {
        super(parent, service);
        // The tag is set here, so prepare reports against m_Tag.
        setTag(tag);
    }

    /**
     * Keeps the markup and records the request for the ad's tag: 1 when filled, 0 (no fill) for an
     * empty response.
     */
    @Override
    public int prepare(String adResponse)
    {
        m_Markup = adResponse;
        // Null and empty both mean no fill; any other text, even whitespace, counts as filled.
        int status = (adResponse == null || adResponse.isEmpty()) ? 0 : 1;
        addRequestToReport(status, m_Tag);
        return status;
    }

    /**
     * The markup in a WebView; a click on the layout records the ad's click.
     */
    @Override
    public AdLayout getLayout(Activity parent)
    {
        AdLayout layout = new AdLayout(parent);
        WebView web = new WebView(parent);
        web.loadDataWithBaseURL(null, m_Markup, "text/html", "UTF-8", null);
        layout.addView(web);
        // The listener sits on the layout, so performClick on the layout records a click; each
        // call builds a new layout with its own listener.
        layout.setOnClickListener(v -> addClickToReport());
        return layout;
    }

    @Override
    public boolean display()
    {
        addDisplayToReport();
        // Always returns true, whatever the recording did.
        return true;
    }
}
