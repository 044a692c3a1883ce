/*
 * A recorded display with a fixed position and tag. Its reported flag and store sequence change as
 * it is uploaded and stored, and its RTB flag goes into both its upload form and its stored row.
 */
package com.torroza.android.reports2;

import com.torroza.android.rtb.RTBAd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The display of the ad of a service.
 */
public class AdDisplay
{
    public final String position;
    public final String tag;
    public boolean      reported;
    public int          dispSequence = -1;   // the store's sequence, -1 until stored
    /**
     * Package-private so the store can set it from a restored row.
     */
    boolean             m_RTB;

    public AdDisplay(String position, String tagId)
    {
        this.position = position;
        this.tag = tagId;
    }

    /**
     * Marks the display as an RTB ad's.
     */
    public void setRTB(RTBAd ad)
    {
        m_RTB = true;
    }

    JSONObject toJson() throws JSONException
    {
        // rtb is false unless setRTB ran or a restored row held 1.
        return new JSONObject().put("position", position).put("tagId", tag).put("rtb", m_RTB);
    }
}
