/*
 * A frame layout that shows one ad's layout at a time: showAd swaps the layout in, and
 * readyToReport tells the report whether the view is on screen.
 */
package com.torroza.android;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view in which an app shows ads.
 */
public class TorrozaBaseAdView extends FrameLayout
{
    public TorrozaBaseAdView(Context context)
    {
        super(context);
    }

    /**
     * Puts the ad's layout in place of what the view showed and returns what the ad's display
     * returns.
     */
    public boolean showAd(Activity activity, Ad ad)
    {
        ad.setAdView(this);
        // Removing first keeps the view at a single child, the current ad's layout.
        removeAllViews();
        addView(ad.getLayout(activity));
        return ad.display();
    }

    /**
     * True while the view is shown on screen.
     */
    public boolean readyToReport()
    {
        // isShown stays false until the view sits in a window's hierarchy with every ancestor
        // visible.
        return isShown();
    }
}
