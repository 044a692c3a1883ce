/*
 * One request cycle's record, filled in as its requests, display and click arrive. Ids come from a
 * process-wide counter, and restored services push that counter past their stored ids. A service
 * is left out of uploads until it is ready and has at least one request; it becomes ready when
 * marked directly or, through prepare, once its ad view is on screen. toJson then flags it
 * reported and advances the report's ad checkpoint, and persist stores any request not yet stored.
 */
package com.torroza.android.reports2;

import com.torroza.android.Ad;
import com.torroza.android.TorrozaBaseAdView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad request cycle of a position: its ad-network requests, and the display and click of its
 * ad.
 */
public class AdService2
{
    /**
     * Shared by all services; incrementAndGet makes the first id 1.
     */
    private static final AtomicInteger s_ServiceCount = new AtomicInteger();

    /**
     * Every new service takes the next id, even one that setSequence later overwrites.
     */
    public int               m_ServiceID = s_ServiceCount.incrementAndGet();
    public final String      position;
    public long              timestamp = System.currentTimeMillis();
    public int               status;         // 1 once filled
    public int               responseTime;   // ms
    public boolean           reported;
    public final ArrayList<AdNetRequest> adNetRequests = new ArrayList<AdNetRequest>();
    public AdDisplay         adDisplay;
    public AdClick           adClick;

    /**
     * Volatile, so a write on one thread is seen by another thread calling isEmpty.
     */
    private volatile boolean m_Ready;
    private TorrozaBaseAdView m_AdView;

    public AdService2(String position)
    {
        this.position = position;
    }

    /**
     * Gives a restored service its stored id; new services are counted on past it.
     */
    void setSequence(int seq)
    {
        m_ServiceID = seq;
        // Example: with the counter at 3, a stored id of 7 moves it to 7, so the next new service
        // gets 8; a smaller id leaves the counter as it is.
        s_ServiceCount.accumulateAndGet(seq, Math::max);
    }

    public void readyToReport()
    {
        m_Ready = true;
    }

    public void setAdView(TorrozaBaseAdView adView)
    {
        m_AdView = adView;
    }

    /**
     * Marks the service ready once its ad view is on screen.
     */
    void prepare()
    {
        // With no view this leaves the flag as it is; it only ever sets the flag and never clears
        // it.
        if (m_AdView != null && Ad.readyToReport(m_AdView)) {
            m_Ready = true;
        }
    }

    /**
     * True while the service is not ready or has no requests: it is not reported then.
     */
    public boolean isEmpty()
    {
        return !m_Ready || adNetRequests.isEmpty();
    }

    /**
     * True when the service is not filled and one of its requests failed.
     */
    boolean isReqestFailed()
    {
        // A filled service never counts as failed: request statuses 1 and -1 give false, while 0
        // and -1 give true.
        if (status < 1) {
            for (AdNetRequest req : adNetRequests) {
                if (req.m_Status < 0) return true;
            }
        }
        return false;
    }

    /**
     * Flags the service reported and raises the report's ad checkpoint to its highest request
     * sequence.
     */
    JSONObject toJson(boolean all) throws JSONException
    {
        JSONArray requests = new JSONArray();
        for (AdNetRequest req : adNetRequests) {
            requests.put(req.toJson());
            // The checkpoint only moves up, so a request that was never stored (sequence -1)
            // cannot lower it.
            if (req.adSequence > AdReport2.s_AdCheckPoint) AdReport2.s_AdCheckPoint = req.adSequence;
        }
        // Serialising counts as reporting, so any call to toJson flags the service.
        reported = true;
        return new JSONObject().put("id", m_ServiceID).put("position", position).put("status", status)
                .put("responseTime", responseTime).put("requests", requests);
    }

    /**
     * Stores the requests that have no sequence yet.
     */
    void persist()
    {
        for (AdNetRequest req : adNetRequests) {
            // -1 means not yet stored, so a second persist does not store a request twice; the
            // insert sets its sequence.
            if (req.adSequence == -1) ReportMgr2.insert(this, req);
        }
    }

    /**
     * Marks the service filled when one of its restored requests filled.
     */
    void commitRestore()
    {
        for (AdNetRequest req : adNetRequests) {
            // Restored rows carry no service status, so any request with status 1 marks the
            // service filled; otherwise status stays as it was.
            if (req.m_Status == 1) status = 1;
        }
    }
}
