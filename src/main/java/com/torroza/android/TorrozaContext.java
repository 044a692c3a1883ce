/*
 * Per-position state that ads act through. The expanded-ad slot allows one expanded ad per
 * context: mm4rmExpanded claims it and mm4rmRestored releases it, both under the object's lock.
 * SDKAdVisible shows or hides the ad view, and s_UserAgent is process-wide.
 */
package com.torroza.android;

import android.view.View;

/**
 * The context of one ad position: its name, the view that shows its ads and, for an interstitial
 * position, its layout (null for a banner).
 */
public class TorrozaContext
{
    /**
     * Set by TorrozaAdManager.init; null before it.
     */
    public static String s_UserAgent;

    private final String            m_Position;
    private final TorrozaBaseAdView m_AdView;
    private final AdLayout          m_InterstitialLayout;
    private Ad                      m_ExpandedAd;

    public TorrozaContext(String position, TorrozaBaseAdView adView, AdLayout interstitialLayout)
    {
        m_Position = position;
        m_AdView = adView;
        m_InterstitialLayout = interstitialLayout;
    }

    public String getPosition()
    {
        return m_Position;
    }

    public AdLayout interstitialLayout()
    {
        return m_InterstitialLayout;
    }

    /**
     * Remembers the expanded ad. False, and nothing kept, while another ad of this context is
     * expanded.
     */
    public synchronized boolean mm4rmExpanded(Ad ad)
    {
        // A repeated call by the ad already holding the slot succeeds again.
        if (m_ExpandedAd != null && m_ExpandedAd != ad) {
            return false;
        }
        m_ExpandedAd = ad;
        return true;
    }

    public synchronized void mm4rmRestored(Ad ad)
    {
        // Only the holder releases the slot; a restore from any other ad leaves it unchanged.
        if (m_ExpandedAd == ad) {
            m_ExpandedAd = null;
        }
    }

    public void SDKAdVisible(boolean visible)
    {
        // Needs a context built with a view, because a null view throws here; GONE also makes
        // isShown false.
        m_AdView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
