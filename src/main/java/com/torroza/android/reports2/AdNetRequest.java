/*
 * An unchanging record of one network request's outcome, plus the store sequence it gets once
 * inserted or restored; AdService2 collects these and uploads them through toJson.
 */
package com.torroza.android.reports2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to an ad network: its status is 1 when filled, 0 for no fill and negative when it
 * failed.
 */
public class AdNetRequest
{
    public final int    m_Status;
    public final long   timestamp;
    public final String tagId;
    public int          adSequence = -1;   // the store's sequence, -1 until stored

    public AdNetRequest(int status, long timestamp, String tagId)
    {
        m_Status = status;
        this.timestamp = timestamp;
        this.tagId = tagId;
    }

    JSONObject toJson() throws JSONException
    {
        // The sequence is not uploaded; AdService2.toJson reads it separately to move the
        // checkpoint.
        return new JSONObject().put("tagId", tagId).put("status", m_Status).put("timestamp", timestamp);
    }
}
