/*
 * Shared state for requests to the mediation server. saveCookies fills a process-wide cookie jar
 * from responses, and setCookies sends those cookies back on the next request. The form body
 * always starts with the DCN. Both cookie methods hold the class lock, so a save and a send never
 * interleave.
 */
package com.torroza.android.rules;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaLog;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What every request to the mediation server carries: its cookies and the app's DCN.
 */
public class RuleMgr
{
    /**
     * Insertion order is kept, so cookies go out in the order first seen, and a replaced value
     * keeps its place.
     */
    private static final Map<String, String> s_Cookies = new LinkedHashMap<String, String>();

    /**
     * Sends back the cookies that earlier responses set; nothing when there are none.
     */
    public static synchronized void setCookies(HttpURLConnection conn)
    {
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : s_Cookies.entrySet()) {
            // Example: cookies a=1 and then b=2 give the header a=1; b=2.
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        // With an empty jar no Cookie header is set at all.
        if (cookies.length() > 0) {
            conn.setRequestProperty("Cookie", cookies.toString());
        }
    }

    /**
     * Keeps the response's Set-Cookie values; a new value replaces the old one of the same name.
     */
    public static synchronized void saveCookies(HttpURLConnection conn, String logSubTag)
    {
        // Names are matched without regard to case; the status line's entry has a null key, which
        // equalsIgnoreCase rejects.
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String value : header.getValue()) {
                // One header value may give several cookies. Attributes such as path or expiry are
                // dropped, and a malformed value makes parse throw.
                for (HttpCookie cookie : HttpCookie.parse(value)) {
                    s_Cookies.put(cookie.getName(), cookie.getValue());
                    TorrozaLog.d(logSubTag, "Cookie kept: " + cookie.getName());
                }
            }
        }
    }

    /**
     * A new form body that starts with the URL-encoded DCN.
     */
    public static StringBuilder getTorrozaRequestParams()
    {
        try {
            // Encoding turns a space into +, so the DCN "dcn 1" is sent as dcn=dcn+1; a null DCN,
            // before init, makes encode throw.
            return new StringBuilder("dcn=").append(URLEncoder.encode(TorrozaAdManager.getDCN(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
