/*
 * Robolectric tests of the report pipeline against an in-process HTTP server. The server keeps
 * each decoded upload body and its headers, and answers with a numbered session cookie and a
 * status the test can set. Each test starts a new report and runs init again; calling startSDK
 * mid-test acts as a restart that restores what the store still holds. Uploads run on the shared
 * SDK timer, so tests call awaitUpload before they look at what the server received.
 */
package com.torroza.android.reports2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.torroza.android.AdLayout;
import com.torroza.android.NonBlockingTimerTask;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaBaseAdView;
import com.torroza.android.TorrozaContext;
import com.torroza.android.rtb.RTBAd;
import com.torroza.android.rules.AdTag;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdReport2Test
{
    /**
     * Copy-on-write lists, because the server thread adds while the test thread reads.
     */
    private final List<String>  m_Uploads = new CopyOnWriteArrayList<String>();
    private final List<Headers> m_Headers = new CopyOnWriteArrayList<Headers>();
    /**
     * Volatile, so a status set by the test is seen by the server's handler thread.
     */
    private volatile int        m_Status = 200;
    private HttpServer          m_Server;
    private Activity            m_Activity;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 takes any free port; the SDK's URL is built from the port actually bound.
        m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_Server.createContext("/adEvents", exchange -> {
            // The body is URL-decoded once, so assertions see dcn 1 and tag+1 as plain text.
            m_Uploads.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
            m_Headers.add(exchange.getRequestHeaders());
            // The cookie carries the upload count, so after the first upload the next request
            // should send session=1.
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + m_Uploads.size());
            // Length -1 sends no body; the status decides whether the SDK treats the upload as a
            // success.
            exchange.sendResponseHeaders(m_Status, -1);
            exchange.close();
        });
        m_Server.start();
        m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
        startSDK();
        // Off, so displays are not held back waiting for a video click; one test turns it on.
        AdReport2.markWait4VideoClick(false);
    }

    @After
    public void tearDown()
    {
        m_Server.stop(0);
    }

    private void startSDK()
    {
        // The new report has to be in place before init, because init's restore fills the current
        // report.
        AdReport2.s_Report = new AdReport2();
        TorrozaAdManager.init(m_Activity, "dcn 1", "http://127.0.0.1:" + m_Server.getAddress().getPort());
    }

    private RTBAd ad(AdService2 service, boolean interstitial)
    {
        // The position matches the service's; an AdLayout makes the context an interstitial and
        // null makes it a banner.
        TorrozaContext context = new TorrozaContext(service.position, null, interstitial ? new AdLayout(m_Activity) : null);
        // The + in the tag shows it survives encoding and decoding.
        return new RTBAd(context, service, new AdTag("tag+1", null));
    }

    // an interstitial RTB ad that filled and is displayed
    private AdService2 displayedAd()
    {
        AdService2 service = AdReport2.getService("top");
        RTBAd ad = ad(service, true);
        ad.prepare("<b>ad</b>");
        // The display is recorded without any view or showAd.
        ad.display();
        return service;
    }

    // waits until the upload that a flush scheduled on the SDK timer is done
    public static void awaitUpload() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        // The timer runs tasks one at a time in due order, so this task fires only after
        // earlier-due tasks, such as an upload, have finished.
        NonBlockingTimerTask.s_SDKTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                done.countDown();
            }
        }, 200);
        // The wait is longer than the 60 s report frequency.
        assertTrue(done.await(70, TimeUnit.SECONDS));
    }

    @Test
    public void initKeepsSettingsAndOpensStore()
    {
        assertEquals("dcn 1", TorrozaAdManager.getDCN());
        assertTrue(TorrozaAdManager.getMediationURL().startsWith("http://127.0.0.1:"));
        // Filled by init from WebSettings.
        assertFalse(TorrozaContext.s_UserAgent.isEmpty());

        AdService2 service = displayedAd();
        // Sequences above 0 show the items reached the store and were not left at -1.
        assertTrue(service.adNetRequests.get(0).adSequence > 0);
        assertTrue(service.adDisplay.dispSequence > 0);
    }

    @Test
    public void fillStandsAndFailedRequestsMakeABatch() throws Exception
    {
        AdService2 service = AdReport2.getService("top");
        ad(service, true).prepare("<b>ad</b>");
        // An empty response adds a no-fill request but does not undo the earlier fill.
        ad(service, true).prepare("");
        assertEquals(1, service.status);
        assertEquals(2, service.adNetRequests.size());

        for (int i = 1; i <= 10; i++) {
            AdService2 failed = AdReport2.getService("top");
            // Marked ready so the failed service does not count as empty.
            failed.readyToReport();
            AdReport2.addAdNetRequest(failed, new AdNetRequest(-1, 0, "tag"));
            AdReport2.add(failed);
            // The tenth failed service reaches the batch size of 10 and triggers a send, which
            // takes it out of the list.
            assertEquals(i < 10, AdReport2.s_Report.reqs.contains(failed));
        }
        awaitUpload();
        assertEquals(1, m_Uploads.size());
        // Splitting gives one piece more than there are ids, so 11 pieces mean 10 services in the
        // one upload.
        assertEquals(11, m_Uploads.get(0).split("\"id\":").length);
    }

    @Test
    public void displayIsRecordedOnceAndSaysRTB() throws Exception
    {
        AdService2 service = displayedAd();
        AdDisplay first = service.adDisplay;
        // A second display for the same service is refused and changes nothing.
        assertFalse(AdReport2.addDisplayEvent(service, new AdDisplay("top", "tag")));

        assertSame(first, service.adDisplay);
        assertEquals(1, AdReport2.s_Report.displays.size());
        // The RTB flag reaches the upload form.
        assertTrue(first.toJson().getBoolean("rtb"));
    }

    @Test
    public void clickNeedsARequestAndCountsOncePerService()
    {
        AdService2 service = AdReport2.getService("top");
        RTBAd ad = ad(service, true);
        // Before prepare the service has no request, so the click is not recorded.
        ad.getLayout(m_Activity).performClick();
        assertNull(service.adClick);

        ad.prepare("<b>ad</b>");
        AdLayout layout = ad.getLayout(m_Activity);
        layout.performClick();
        // A second click on the same service is not recorded again.
        layout.performClick();
        assertTrue(service.adClick.clickSequence > 0);
        assertEquals(1, AdReport2.s_Report.clicks.size());
    }

    @Test
    public void bannerIsReportedOnceItsViewIsOnScreen() throws Exception
    {
        AdService2 service = AdReport2.getService("banner");
        RTBAd ad = ad(service, false);
        ad.prepare("<b>ad</b>");
        TorrozaBaseAdView view = new TorrozaBaseAdView(m_Activity);
        view.showAd(m_Activity, ad);

        // The view is not in the activity's window yet, so it is not shown and the banner is held
        // back.
        AdReport2.flushReport(false);
        assertFalse(service.reported);

        // Putting the view in the window makes it shown, so the next flush reports the banner.
        m_Activity.setContentView(view);
        AdReport2.flushReport(false);
        assertTrue(service.reported);
        awaitUpload();
        // The trailing comma stops id 1 from also matching id 12.
        assertTrue(m_Uploads.get(0).contains("\"id\":" + service.m_ServiceID + ","));
    }

    @Test
    public void getServiceDropsStaleEmptyServicesOfItsPosition()
    {
        AdService2 stale = AdReport2.getService("top");
        AdService2 staleElsewhere = AdReport2.getService("bottom");
        AdService2 staleFilled = displayedAd();
        for (AdService2 s : new AdService2[] { stale, staleElsewhere, staleFilled }) {
            // Backdated by 121 s; the asserts below show that the next getService drops only the
            // empty service at this position.
            s.timestamp -= 121000;
            AdReport2.add(s);
        }
        AdService2 fresh = AdReport2.getService("top");
        AdReport2.add(fresh);

        // This call does the dropping; the new service it returns is not used.
        AdReport2.getService("top");
        assertFalse(AdReport2.s_Report.reqs.contains(stale));
        assertTrue(AdReport2.s_Report.reqs.contains(staleElsewhere));
        assertTrue(AdReport2.s_Report.reqs.contains(staleFilled));
        assertTrue(AdReport2.s_Report.reqs.contains(fresh));

        // Moving the start back 450 ms makes the response time at least 450; the upper bound
        // leaves room for slow runs.
        fresh.timestamp -= 450;
        AdReport2.requestCompleted(fresh);
        assertTrue(fresh.responseTime >= 450 && fresh.responseTime < 10000);
    }

    @Test
    public void displaysFlushAtBatchSizeUnlessVideoWaitsForClick() throws Exception
    {
        // While the report waits for a video click, ten displays stay queued instead of forming a
        // batch.
        AdReport2.markWait4VideoClick(true);
        for (int i = 0; i < 10; i++) {
            displayedAd();
        }
        assertEquals(10, AdReport2.s_Report.displays.size());

        AdReport2.markWait4VideoClick(false);
        // With the wait off, checking again sends all ten displays in one upload.
        AdReport2.checkSendReport();
        assertTrue(AdReport2.s_Report.displays.isEmpty());
        awaitUpload();
        assertEquals(1, m_Uploads.size());
    }

    @Test
    public void uploadCommitsOnSuccessWithDCNCookiesAndUserAgent() throws Exception
    {
        AdService2 service = displayedAd();
        AdReport2.flushReport(true);
        awaitUpload();
        displayedAd();
        AdReport2.flushReport(true);
        awaitUpload();

        assertEquals(2, m_Uploads.size());
        String upload = m_Uploads.get(0);
        // The body is the DCN field, then the data JSON, then vr=2.
        assertTrue(upload.startsWith("dcn=dcn 1&data={"));
        assertTrue(upload.endsWith("&vr=2"));
        assertTrue(upload.contains("\"tagId\":\"tag+1\""));
        assertTrue(upload.contains("\"id\":" + service.m_ServiceID + ","));
        // The upload carries the user agent that init took.
        assertEquals(TorrozaContext.s_UserAgent, m_Headers.get(0).getFirst("User-Agent"));
        // The second request sends back the cookie from the first response.
        assertEquals("session=1", m_Headers.get(1).getFirst("Cookie"));

        // Restarting restores nothing, because both successful uploads deleted their rows.
        startSDK();
        assertTrue(AdReport2.s_Report.reqs.isEmpty());
        assertTrue(AdReport2.s_Report.displays.isEmpty());
    }

    @Test
    public void failedUploadRollsBackAndKeepsTheStore() throws Exception
    {
        // From here every upload fails with status 500.
        m_Status = 500;
        AdService2 service = displayedAd();
        ad(service, true).getLayout(m_Activity).performClick();
        AdService2 banner = AdReport2.getService("banner");
        ad(banner, false).prepare("<b>ad</b>");
        AdReport2.add(banner);
        AdReport2.flushReport(true);
        awaitUpload();
        assertEquals(1, m_Uploads.size());
        // The failed upload rolls the flags back, so the display and click are sent again later.
        assertFalse(AdReport2.s_Report.displays.get(0).reported);
        assertFalse(AdReport2.s_Report.clicks.get(0).reported);
        // The rollback put no duplicate request back on the service.
        assertEquals(1, service.adNetRequests.size());

        // With the server stopped, the next upload fails with a connection error instead of a
        // status.
        m_Server.stop(0);
        displayedAd();
        AdReport2.flushReport(true);
        // The flush takes the displays out of the list while the upload runs.
        assertTrue(AdReport2.s_Report.displays.isEmpty());
        awaitUpload();
        // After the failure both displays, the one click and the banner service are back, each
        // once.
        assertEquals(2, AdReport2.s_Report.displays.size());
        assertEquals(1, AdReport2.s_Report.clicks.size());
        assertEquals(1, Collections.frequency(AdReport2.s_Report.reqs, banner));

        // The store was never committed, so a restart brings back one request, two displays and
        // one click.
        startSDK();
        assertEquals(1, AdReport2.s_Report.reqs.get(0).adNetRequests.size());
        assertEquals(2, AdReport2.s_Report.displays.size());
        assertEquals(1, AdReport2.s_Report.clicks.size());
    }

    @Test
    public void initRestoresStoredItems() throws Exception
    {
        AdService2 service = displayedAd();
        // A click on a new layout of the same service gives it a request, a display and a click.
        ad(service, true).getLayout(m_Activity).performClick();

        // A restart with no upload brings everything back from the store.
        startSDK();
        AdService2 restored = AdReport2.s_Report.reqs.get(0);
        assertEquals(1, AdReport2.s_Report.reqs.size());
        assertEquals(service.m_ServiceID, restored.m_ServiceID);
        // commitRestore rebuilds the status from the restored filled request.
        assertEquals(1, restored.status);
        assertFalse(restored.isEmpty());
        assertTrue(restored.adDisplay.toJson().getBoolean("rtb"));
        assertEquals(service.adClick.clickSequence, restored.adClick.clickSequence);
        // Restoring leaves the ad checkpoint at 0.
        assertEquals(0, AdReport2.s_AdCheckPoint);
    }
}
