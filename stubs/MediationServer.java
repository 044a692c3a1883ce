// A stand-in for the mediation server's report endpoint, which can't be had here: it takes the
// SDK's uploads on 127.0.0.1 and prints them. Run: java stubs/MediationServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MediationServer
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/adEvents", MediationServer::adEvents);
        server.start();
        System.out.println("Mediation server stand-in on http://127.0.0.1:" + port);
    }

    // POST /adEvents: the form body dcn=..&data=<report JSON>&vr=..
    private static void adEvents(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        String data = form.getOrDefault("data", "").trim();
        int status = 400;
        if ("POST".equals(exchange.getRequestMethod()) && data.startsWith("{") && data.endsWith("}")) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie == null) {
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID());
            } else {
                System.out.println("cookie " + cookie);
            }
            System.out.println("dcn=" + form.get("dcn") + " vr=" + form.get("vr") + " report " + data);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
