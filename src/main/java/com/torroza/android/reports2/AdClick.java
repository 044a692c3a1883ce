/*
 * A recorded click. Position and tag are fixed, reported and clickSequence change as the click is
 * uploaded and stored, and toJson gives its upload form.
 */
package com.torroza.android.reports2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The click on the ad of a service.
 */
public class AdClick
{
    public final String position;
    public final String tag;
    public boolean      reported;
    public int          clickSequence = -1;   // the store's sequence, -1 until stored

    public AdClick(String position, String tagId)
    {
        this.position = position;
        this.tag = tagId;
    }

    /**
     * Only position and tag are uploaded; the sequence and reported flag stay local.
     */
    JSONObject toJson() throws JSONException
    {
        return new JSONObject().put("position", position).put("tagId", tag);
    }
}
