/*
 * Abstract base for ad instances: each ties one TorrozaContext to one AdService2 and feeds
 * request, display and click events into the shared AdReport2 report. Subclasses override the
 * hooks (getLayout, display, prepare, init, activityFinished, setAttributes, setSize,
 * setSwitcher). The base versions of these hooks do nothing or return false, 0 or null. The
 * reporting helpers do nothing when the service is null. The display and click helpers register
 * the service with AdReport2 before they record their event.
 */
package com.torroza.android;

import android.app.Activity;
import android.content.Intent;

import com.torroza.android.reports2.AdClick;
import com.torroza.android.reports2.AdDisplay;
import com.torroza.android.reports2.AdNetRequest;
import com.torroza.android.reports2.AdReport2;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.rtb.RTBAd;
import com.torroza.android.rules.AdTag;

public abstract class Ad
{
    protected volatile boolean      m_AdViewed  = false;
    /**
     * Set once when the instance is created and passed to every AdNetRequest this ad records, so
     * all requests of one ad share the same start time.
     */
    protected final long            m_Timestamp = System.currentTimeMillis();

    protected TorrozaContext         m_TorrozaContext;
    protected final AdService2      m_Service;
    protected AdTag                 m_Tag;
    protected String                m_MM4RMSource;


    // [API] called when ad is to be displayed. the base implementation returns false
    public boolean display()                             { return false; }

    /**
     * The parent context is dereferenced here, so it must not be null. The service is used here
     * only when an interstitial layout exists, while the other helpers check it for null.
     */
    protected Ad(TorrozaContext parent, AdService2 service)
    {
        m_TorrozaContext = parent;
        m_Service = service;

        // the service is marked ready to report only for interstitial layout
        if (m_TorrozaContext.interstitialLayout() != null) {
            m_Service.readyToReport();
        }
    }

    public abstract AdLayout getLayout(Activity parent);

    public void setTag(AdTag tag)
    {
        m_Tag = tag;
    }


    /**
     * Adding the service to AdReport2 may persist it and can trigger a report flush through
     * checkSendReport before the service is marked ready.
     */
    protected void readyToReport()
    {
        if (m_Service != null) {
            AdReport2.add(m_Service);
            m_Service.readyToReport();
        }

    }


    /**
     * Reads the URL from the given tag, not from m_Tag, so the tag must not be null.
     */
    public final String getRequestURL(AdTag tag)
    {
        return tag.adRequestUrl;
    }


    public int prepare(String adResponse)
    {
        return 0;
    }


    /**
     * Records a request in the service's request list but does not add the service to the report
     * list. It returns null when there is no service. A status of 1 can mark the service as
     * filled.
     */
    protected AdNetRequest addRequestToReport(int status, AdTag tag)
    {
        AdNetRequest req = null;

        if (m_Service != null) {
            req = new AdNetRequest(status, m_Timestamp, tag.tagId);
            AdReport2.addAdNetRequest(m_Service, req);
        }

        return req;
    }


    /**
     * Returns false when there is no service or when AdReport2 rejects the click because the
     * service was already clicked or has no requests yet. A missing tag gives a null tag id.
     */
    protected boolean addClickToReport()
    {
        boolean regOK = false;

        if (m_Service != null) {
            AdReport2.add(m_Service);
            regOK = AdReport2.addClickEvent(m_Service, new AdClick(m_Service.position, m_Tag == null ? null : m_Tag.tagId));
        }

        return regOK;
    }


    /**
     * The display object is returned even when AdReport2 ignores it as a repeat display. RTB ads
     * attach themselves so their data goes into the event.
     */
    protected AdDisplay addDisplayToReport()
    {
        AdDisplay display = null;

        if (m_Service != null) {
            AdReport2.add(m_Service);

            display = new AdDisplay(m_Service.position, m_Tag == null ? null : m_Tag.tagId);

            if (this instanceof RTBAd) {
                display.setRTB((RTBAd) this);
            }

            AdReport2.addDisplayEvent(m_Service, display);
        }

        return display;
    }


    protected boolean mm4rmExpanded()
    {
        return m_TorrozaContext.mm4rmExpanded(this);
    }

    protected void mm4rmRestored()
    {
        m_TorrozaContext.mm4rmRestored(this);
    }


    protected void SDKAdVisible(boolean visible)
    {
        m_TorrozaContext.SDKAdVisible(visible);
    }


    public String getPosition()
    {
        return m_TorrozaContext.getPosition();
    }


    public void init(TorrozaActivity activity)
    {
    }


    // [API] allow ad instances to handle activity results
    public boolean activityFinished(Intent data)
    {
        return false;
    }


    // [API] optional API to set ad attributes
    void setAttributes(Integer bgColor, Integer textColor, String alignment)
    {
    }

    // [API] optional API to set ad size
    void setSize(int width, int height)
    {
    }


    void setAdView(TorrozaBaseAdView adView)
    {
        if (m_Service != null) {
            m_Service.setAdView(adView);
        }
    }


    void setSwitcher(TorrozaAdSwitcher switcher)
    {
    }

    TorrozaAdSwitcher getSwitcher()
    {
        return null;
    }


    /**
     * Static helper that asks the given view directly; the view must not be null.
     */
    public static boolean readyToReport(TorrozaBaseAdView adView)
    {
        return adView.readyToReport();
    }
}
