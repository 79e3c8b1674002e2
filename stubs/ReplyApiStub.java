// Stand-in for the platform's reply (MO) HTTP API that the gateway polls at
// http_reply_url and confirms at http_replyConfirm_url.
//   POST /add           SpCode, LoginName, mdn, callmdn, content  -> queues one reply, "result=0"
//   POST /reply         SpCode, LoginName, Password -> "result=0&id=<batch>&replys=<JSON array>"
//                       with every reply queued for the account, or an empty body when none;
//                       a batch not yet confirmed is answered again, with its id
//   POST /replyConfirm  id -> drops that batch, "result=0"
// Form bodies are url-decoded as UTF-8; answers are UTF-8 text.
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ReplyApiStub {

    private static final Map<String, List<JSONObject>> QUEUED = new HashMap<>();
    private static final Map<String, JSONArray> PENDING = new HashMap<>();
    private static final Map<String, String> SERVED = new HashMap<>(); // account -> its last batch id
    private static final AtomicLong IDS = new AtomicLong();

    /** Starts the API on 127.0.0.1:port; call stop(0) on the result to end it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/add", ex -> {
            Map<String, String> p = form(ex);
            add(p.get("SpCode"), p.get("LoginName"), p.get("mdn"), p.get("callmdn"), p.get("content"));
            answer(ex, "result=0");
        });
        server.createContext("/reply", ex -> {
            Map<String, String> p = form(ex);
            answer(ex, takeBatch(key(p.get("SpCode"), p.get("LoginName"))));
        });
        server.createContext("/replyConfirm", ex -> {
            Map<String, String> p = form(ex);
            synchronized (ReplyApiStub.class) {
                PENDING.remove(p.get("id"));
            }
            answer(ex, "result=0");
        });
        server.start();
        return server;
    }

    /** Queues one reply for the account spCode/loginName (same as POST /add). */
    public static synchronized void add(String spCode, String loginName, String mdn, String callmdn, String content) {
        JSONObject reply = new JSONObject();
        reply.put("mdn", mdn);
        reply.put("callmdn", callmdn);
        reply.put("content", content);
        QUEUED.computeIfAbsent(key(spCode, loginName), k -> new ArrayList<>()).add(reply);
    }

    /** Number of batches fetched and not yet confirmed. */
    public static synchronized int pending() {
        return PENDING.size();
    }

    private static synchronized String takeBatch(String key) {
        String served = SERVED.get(key);
        if (served != null && PENDING.containsKey(served)) {
            return "result=0&id=" + served + "&replys=" + PENDING.get(served).toJSONString();
        }
        List<JSONObject> list = QUEUED.remove(key);
        if (list == null || list.isEmpty()) {
            return "";
        }
        String id = String.valueOf(IDS.incrementAndGet());
        JSONArray batch = new JSONArray(new ArrayList<>(list));
        PENDING.put(id, batch);
        SERVED.put(key, id);
        return "result=0&id=" + id + "&replys=" + batch.toJSONString();
    }

    private static String key(String spCode, String loginName) {
        return spCode + "_" + loginName;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            body = body.isEmpty() ? query : body + "&" + query;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Usage: ReplyApiStub [port], port defaults to 8089; runs until the process is stopped. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("ReplyApiStub listening on 127.0.0.1:" + port);
    }
}
