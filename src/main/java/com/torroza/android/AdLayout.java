/*
 * A plain frame layout that holds an ad's views; it adds nothing to FrameLayout.
 */
package com.torroza.android;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The layout that an ad fills.
 */
public class AdLayout extends FrameLayout
{
    public AdLayout(Context context)
    {
        super(context);
    }
}
