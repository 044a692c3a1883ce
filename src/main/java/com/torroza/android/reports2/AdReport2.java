/*
 * Collects ad services with their network requests, displays and clicks into one process-wide
 * report, s_Report, and uploads it as JSON to the mediation server. Events arrive through add,
 * addAdNetRequest, addDisplayEvent and addClickEvent, and several of these call checkSendReport.
 * That method flushes when the count of failed requests or unreported displays reaches the batch
 * size, or when the report interval has passed. flushReport serializes the report, keeps a
 * snapshot in s_Report_copy, schedules a ReportTask on the shared SDK timer and drops reported
 * items. The task POSTs the JSON, then commits the checkpoints on HTTP 200 or 201, or rolls back
 * by putting the snapshot's items back. Static state is changed under the class lock. The
 * checkpoints and isReportProcessing block a second flush while one is in flight.
 */
package com.torroza.android.reports2;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;
import com.torroza.android.NonBlockingTimerTask;
import com.torroza.android.rules.Rule;
import com.torroza.android.rules.RuleMgr;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdReport2 implements Cloneable
{

	private static final String s_LogSubTag = "REPORT";
	/**
	 * Holds the pending upload task; the task clears it when it starts running.
	 */
	private static volatile ReportTask  s_ReportTask;
	public static           AdReport2   s_Report      = new AdReport2();
	/**
	 * Snapshot taken by flushReport; commitCheckPoint and rollback read it after the upload ends.
	 */
	public static           AdReport2   s_Report_copy;
	private static volatile boolean     isReportProcessing = false;

	/**
	 * Highest sequences sent in the current upload. A nonzero value blocks flushReport, and
	 * s_AdCheckPoint set to -1 means a restore is in progress.
	 */
	static int s_AdCheckPoint = 0;
	static int s_ClickCheckPoint = 0;
	static int s_DisplayCheckPoint = 0;
	static volatile boolean s_Wait4VideoClick = false;

	public ArrayList<AdService2> reqs      = new ArrayList<AdService2>();
	public ArrayList<AdClick>    clicks    = new ArrayList<AdClick>();
	public ArrayList<AdDisplay>  displays  = new ArrayList<AdDisplay>();
	public int        failedReqCount;
	public int        displayCount;
	
	private long m_LastReport = System.currentTimeMillis();
	private final Timer m_timer = NonBlockingTimerTask.s_SDKTimer;
    
	String site = TorrozaAdManager.getDCN();

	/**
	 * Returns null when every service is empty, and then displays and clicks are neither
	 * serialized nor marked. Otherwise every display and click is flagged reported as a side
	 * effect. For example, displays with sequences 3 and 7 raise s_DisplayCheckPoint to 7 if it
	 * was lower.
	 */
	String toJson(boolean all) throws JSONException
	{
		String svcs = "";
		String clicksStr = "";
		String displaysStr = "";
		JSONObject json = new JSONObject();
		int cnt = 0;

		JSONArray  reqsJson = new JSONArray();
		JSONArray  displaysJson = new JSONArray();
		JSONArray  clicksJson = new JSONArray();
		int reqCount = 0;
		for (AdService2 r : reqs) {
			if (!r.isEmpty()) {
				JSONObject rr = r.toJson(all);
				reqsJson.put(reqCount++, rr);
				svcs += r.m_ServiceID + ",";
			}
		}

		if (reqCount == 0) {
			return null; /// no report to do
		}

		for (AdDisplay d : displays) {
			JSONObject dr = d.toJson();
			d.reported = true;
			displaysJson.put(cnt++, dr);
			if (d.dispSequence > s_DisplayCheckPoint) s_DisplayCheckPoint = d.dispSequence;
			displaysStr += d.dispSequence + ",";
		}
		
		cnt = 0;
		for (AdClick c : clicks) {
			JSONObject cr = c.toJson();
			c.reported = true;
			clicksJson.put(cnt++, cr);
			if (c.clickSequence > s_ClickCheckPoint) s_ClickCheckPoint = c.clickSequence;
			clicksStr += c.clickSequence + ",";
		}

		json.put("site",site);
		json.put("req",reqsJson);
		json.put("display",displaysJson);
		json.put("click",clicksJson);

		TorrozaLog.i(s_LogSubTag, "Report generated: reqs {" + svcs + "} clicks {" + clicksStr + "} displays {" + displaysStr + "}");

		return json.toString();
	}

	/**
	 * Always returns a new service, without adding it to the list. On the way it prunes empty
	 * services of the same position older than 120000 ms: a service stamped at T is removed once
	 * the time is past T+120000. The index only advances when nothing is removed, so no entry is
	 * skipped.
	 */
	public static synchronized AdService2 getService(String pos)
	{
		AdService2 svc = new AdService2(pos);
		long now = System.currentTimeMillis();
		for (int i=0; i<s_Report.reqs.size(); ) {
			AdService2 s = s_Report.reqs.get(i);
			if (pos.equals(s.position) && (now > s.timestamp+120000) && s.isEmpty()) {
				s_Report.reqs.remove(i);
			} else i++;
		}

		return svc;
	}

	// create a new Service or find an existing one
	static synchronized AdService2 findService(String pos, int svcSeq)
	{
		AdService2 svc = null;

		for (AdService2 s : s_Report.reqs) {
			if (!pos.equals(s.position)) continue;
			if (s.m_ServiceID == svcSeq) {
				svc = s;
				break;
			}
		}

		if (svc == null) {
			svc = getService(pos);
			s_Report.reqs.add(svc);
			// A timestamp of -1 makes this service count as stale, so a later getService for the
			// same position prunes it while it stays empty.
			svc.timestamp = -1;
			svc.setSequence(svcSeq);
			svc.readyToReport();
		}
		

		return svc;
	}

	public static synchronized void checkSendReport()
	{
		// For example, with a batch size of 5, the fifth failed service not yet reported triggers
		// a flush even before the interval has passed.
		if (getFailedRequestNumber() >= Rule.batchSize() ||
				getDisplayNumber() >= Rule.batchSize() ||
				 System.currentTimeMillis() >= (s_Report.m_LastReport + Rule.reportFrequency())) {
			flushReport(false);
		}
		
	}
	
	private static int getFailedRequestNumber() 
	{
		int totalFailedRequest = 0;
		for (AdService2 req : s_Report.reqs) {
			if (req.isReqestFailed() && !req.reported) {
				totalFailedRequest++;
			}
		}
		
		return totalFailedRequest;
	}
	
	private static int getDisplayNumber() 
	{
		int displayCount = 0;
		for (AdDisplay disp : s_Report.displays) {
			if (!disp.reported) {
				displayCount++;
			}
		}
		return displayCount;
	}
	

	/**
	 * The contains check keeps a service in the list once. Only the first add persists it, and
	 * that add may flush immediately.
	 */
	public static synchronized void add(AdService2 svc)
	{
		if (!s_Report.reqs.contains(svc)) {
			s_Report.reqs.add(svc);
			svc.persist();
			checkSendReport();
		}
	}
	
	static synchronized void remove(AdService2 svc)
	{
		s_Report.reqs.remove(svc);
	}


	//========================================================================================================
	//
	//                 checkpoint stuff in AdReport class
	//
	//========================================================================================================

	private static synchronized void commitCheckPoint()
	{
		// Runs only after a successful upload. The sequences go to ReportMgr2 before the
		// checkpoints are reset to 0, which re-enables flushReport. The class lock is taken before
		// each service's lock.
		ReportMgr2.commitCheckPoint(s_AdCheckPoint, s_ClickCheckPoint, s_DisplayCheckPoint);
		// Each sent service is locked while its requests are cleared; a rollback still has them.
		for (AdService2 s : s_Report_copy.reqs) {
			synchronized(s) {
				if (s.reported) s.adNetRequests.clear();
			}
		}
		
		s_AdCheckPoint = 0;
		s_ClickCheckPoint = 0;
		s_DisplayCheckPoint = 0;
		s_Report.failedReqCount = 0;
		s_Report.displayCount = 0;

		isReportProcessing = false;
	}

	/**
	 * Called from flushReport under the class lock. The index advances only when the item stays,
	 * because a removal shifts the next item into the same slot.
	 */
	private static void removeReportedItems()
	{
		for (int i=0; i<s_Report.reqs.size(); ) {
			AdService2 s = s_Report.reqs.get(i);
			if (s.reported) {
				s_Report.reqs.remove(i);
			} else i ++;
		}

		for (int i=0; i<s_Report.displays.size(); ) {
			AdDisplay d = s_Report.displays.get(i);
			if (d.reported) {
				s_Report.displays.remove(i);
			} else i ++;
		}

		for (int i=0; i<s_Report.clicks.size(); ) {
			AdClick c = s_Report.clicks.get(i);
			if (c.reported) {
				s_Report.clicks.remove(i);
			} else i ++;
		}
	}

	/**
	 * Flags the snapshot's items unreported again. Clicks and displays are appended without a
	 * check because removeReportedItems already dropped them. Services are added again only when
	 * missing. Resetting the ad and click checkpoints lets the next flush proceed.
	 */
	private static synchronized void rollback()
	{
		for (AdService2 req : s_Report_copy.reqs) {
			req.reported = false;
			// services that were not reported are still in the report
			if (!s_Report.reqs.contains(req)) s_Report.reqs.add(req);
		}
		for (AdClick click : s_Report_copy.clicks) {
			click.reported = false;
			s_Report.clicks.add(click);
		}
		for (AdDisplay display : s_Report_copy.displays) {
			display.reported = false;
			s_Report.displays.add(display);
		}
		
		s_AdCheckPoint = 0;
		s_ClickCheckPoint = 0;
	}

	/**
	 * The value -1 blocks flushReport and makes display and click events skip ReportMgr2.insert;
	 * commitRestore resets it to 0 and lets each service finish its own restore.
	 */
	static void restoring()
	{
		s_AdCheckPoint = -1;
	}

	static void commitRestore()
	{
		s_AdCheckPoint = 0;
		for (AdService2 s : s_Report.reqs) {
			s.commitRestore();
		}
	}

	//========================================================================================================
	//
	//                 above are to manage check points
	//
	//========================================================================================================

	// update ad with current request stats such as elapsed time
	public static void requestCompleted(AdService2 service)
	{
		// Elapsed time since the service started, cast to int; for example, a timestamp of 1000
		// and a time of 1450 give 450 ms.
		service.responseTime = (int) (System.currentTimeMillis() - service.timestamp);
		add(service);
	}


	public synchronized static void addAdNetRequest(AdService2 service, AdNetRequest req)
	{
		Log.d("addAdNetRequest: " + req.tagId);

		// mark the service as filled on the first successful request without an ad sequence,
		// so a later "no fill" does not override it
		if (req.adSequence == -1 && service.status < 1 && req.m_Status == 1) {

			service.status = 1;
		}

		service.adNetRequests.add(req);
		// A negative status counts as a failed request.
		if (req.m_Status < 0) {
			s_Report.failedReqCount ++;
		}

	}
	
	public synchronized static boolean addDisplayEvent(AdService2 service, AdDisplay event)
	{
		Log.d("addDisplayEvent: " + event.tag);
		// Captured before the display is stored; the service joins the report only if it already
		// has requests.
		boolean empty = service.adNetRequests.isEmpty();
		
		if (service.adDisplay != null) {
			Log.i("AD displayed again. Stats will only reflect the first display.");
			return false;
 		}
		
		// New events carry sequence -1 and are stored in ReportMgr2. Events replayed during a
		// restore already have a sequence and are not inserted again.
		if (event.dispSequence == -1 && !isRestoring())
			ReportMgr2.insert(service, event);
	
		
		if (service.adDisplay == null) {
			service.adDisplay = event;
			s_Report.displays.add(event);
			s_Report.displayCount ++;
			checkSendReport();
		}

		if (!empty) add(service);
				
		return true;
	}

	// register a new click in the report. should be done once for each service
	public synchronized static boolean addClickEvent(AdService2 service, AdClick event)
	{
		Log.d("addClickEvent: " + event.tag);
		boolean retVal = false;
		
		// reject clicks until the service has ad requests
		if (service.adClick == null && !service.adNetRequests.isEmpty())
		 {
			
			// As with displays, only new clicks are stored in ReportMgr2, and not while a restore
			// is running.
			if (event.clickSequence == -1 && !isRestoring())
				ReportMgr2.insert(service, event);
				
			if (service.adClick == null) {
				service.adClick = event;
				s_Report.clicks.add(event);

			}
			
     		retVal = true;
			TorrozaLog.i(service.position, "AD Clicked");

			if (!service.adNetRequests.isEmpty())
				add(service);  // will cause a save and send report if needed.
		}
		else {
            retVal = false;
            TorrozaLog.i(service.position, "AD Clicked again. Stats will only reflect the first click.");
		}
		
		return retVal;
	}

	static boolean isRestoring()
	{
		return  (s_AdCheckPoint == -1);
	}

	/**
	 * Holds back report flushing while a video ad waits for its click.
	 * @param wait true to hold back flushing
	 */
	public static synchronized void markWait4VideoClick(boolean wait)
	{
		s_Wait4VideoClick = wait;
	}

	/**
	 * When there are no services, flushReport stops before any serialization.
	 */
	private static boolean prepare()
	{
		if (s_Report.reqs == null || s_Report.reqs.size() == 0) {
			return false;
		}

		// prepare each service for reporting
		for (AdService2 s : s_Report.reqs) {
			s.prepare();
		}

		return true;
	}



	private static String getReportServlet()
	{
		return TorrozaAdManager.getMediationURL() + "/adEvents";
	}

	/**
	 * Returns at once while a video click is pending, a restore or upload is in progress, or
	 * checkpoints are set. toJson runs before the clone, so the snapshot holds items already
	 * flagged reported, and removeReportedItems then drops them from the live report. The upload
	 * starts 100 ms later, and m_LastReport moves only when a report is scheduled. On a
	 * JSONException nothing is scheduled or removed.
	 */
	public static synchronized void flushReport(boolean all)
	{
		if (s_Wait4VideoClick || s_AdCheckPoint != 0 || s_ClickCheckPoint != 0 || isReportProcessing) {
			return;
		}

		if (!prepare()) return;

		try {
			String report = s_Report.toJson(all);
			
			try {
				// The copy shares the item objects with s_Report, so rollback can reset the flags
				// on the same instances.
				s_Report_copy = (AdReport2) s_Report.clone();
			} catch (CloneNotSupportedException e) {
				Log.e("CloneNotSupportedException");
			} 
			
			Log.i("flushing: " + report);
			
			if (report != null) {
				isReportProcessing = true;
				s_ReportTask = new ReportTask(report);
				s_Report.m_timer.schedule(s_ReportTask, 100);
				s_Report.m_LastReport = System.currentTimeMillis();
			}

			// remove all reported items from the report
			removeReportedItems();
        } catch (JSONException e) {
        }
	}


	/**
	 * Only the lists are copied, so later removals from s_Report leave the snapshot's lists
	 * intact.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		AdReport2 clone = (AdReport2) super.clone();
		if (reqs != null) clone.reqs = (ArrayList<AdService2>)reqs.clone();
		if (clicks != null) clone.clicks = (ArrayList<AdClick>)clicks.clone();
		if (clicks != null) clone.displays = (ArrayList<AdDisplay>)displays.clone();

		return clone;
	}

    /**
     * Runs on the shared SDK timer, away from the caller's thread, and ends each upload with
     * either a commit or a rollback.
     */
    private static class ReportTask extends NonBlockingTimerTask
    {
        private final String m_Report;

        ReportTask(String report)
        {
            m_Report = report;
        }

        @Override
        public void runTask()
        {
            synchronized (AdReport2.class) {
                s_ReportTask = null;
            }

            String urlStr = getReportServlet();
            HttpURLConnection conn = null;
            OutputStream out = null;
			int reportStatus = -1;
            try {
                URL url = new URL(urlStr);
                HttpURLConnection.setFollowRedirects(true);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Connection", "close");
                conn.setRequestMethod("POST");
                if (TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0) {
                    conn.setRequestProperty("User-Agent", TorrozaContext.s_UserAgent);
                }

				RuleMgr.setCookies(conn);

                out = conn.getOutputStream();
                // The body is form-encoded: RuleMgr's request parameters, then the URL-encoded
                // report as data, then vr=2.
                StringBuilder params = RuleMgr.getTorrozaRequestParams();
                // The report JSON is URL-encoded as the data field.
                params.append("&").append("data").append("=").append(URLEncoder.encode(m_Report, "UTF-8"));
				params.append("&vr=2");
                out.write(params.toString().getBytes("UTF-8"));

				RuleMgr.saveCookies(conn, s_LogSubTag);

                TorrozaLog.vv(s_LogSubTag, m_Report);

				// Getting the response code completes the request, which is bounded by the 30
				// second connect and read timeouts.
				reportStatus = conn.getResponseCode();
				TorrozaLog.d(s_LogSubTag, "Report upload status = " + reportStatus);

            } catch (Exception e) {
                TorrozaLog.w(s_LogSubTag, "Report upload exception: " + e.getMessage() + ":" + e.toString());
            } finally {
            	// Any exception leaves the status at -1, so everything except 200 or 201 rolls
            	// back. This happens before the stream and connection are closed.
            	if (reportStatus == 200 || reportStatus == 201) {
					AdReport2.commitCheckPoint();
				} else {
					AdReport2.rollback();
					TorrozaLog.i(s_LogSubTag, "Report submission failed, rollback");
				}
                if (out != null) try {
                    out.close();
                } catch (Exception ignore) {
                }
                if (conn != null) try {
                    conn.disconnect();
                } catch (Exception ignore) {
                }
                // Cleared here as well because rollback does not reset it; without this, no later
                // flush could start.
                isReportProcessing = false;
            }
        }
    }
}
