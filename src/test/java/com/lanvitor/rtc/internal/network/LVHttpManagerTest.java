/*
 * Runs LVHttpManager against a real HttpServer on a free loopback port and checks both what goes
 * out on the wire and what the message listener reports back. The server handler queues each
 * request's method, URI, Content-Type and body in received. Each listener callback is flattened
 * into one string in results, so a test sends, waits on results, then checks received. The /slow
 * path holds its reply on a latch that tearDown releases, so the join test can hit the manager's
 * read timeout without leaving a handler thread blocked.
 */
package com.lanvitor.rtc.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvitor.rtc.internal.entity.LVRequestParams;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** LVHttpManager (as RtcNetManager's vendor and room requests use it) against a server on 127.0.0.1. */
public class LVHttpManagerTest {
    /**
     * Each test makes at most two server calls, so a capacity of 4 is ample;
     * ArrayBlockingQueue.add throws IllegalStateException once it is full.
     */
    private final BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
    /**
     * Filled by send's listener and by the join test's callback alike, one string per outcome.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
    /**
     * Released only in tearDown, so a /slow request never answers while its test is running.
     */
    private final CountDownLatch slowReply = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back into base; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getFirst gives null when no Content-Type was sent, which is why the GET expectation
            // reads "null" followed by an empty body.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    slowReply.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            // Only /ok gets 200 and JSON; every other path, /fail and /slow included, gets 500 and
            // "broken".
            byte[] reply = (ok ? "{\"code\":200,\"message\":\"好\"}" : "broken").getBytes(StandardCharsets.UTF_8);
            // This extra header shows whether response headers reach the listener's map: the
            // expected strings read "1" in its place.
            exchange.getResponseHeaders().add("Xtest", "1");
            exchange.sendResponseHeaders(ok ? 200 : 500, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Counted down before stop so a /slow handler still waiting is let go; stop(0) itself does
        // not wait for handlers.
        slowReply.countDown();
        server.stop(0);
    }

    private String send(String url, LVHttpMsg.Method method, String body) throws InterruptedException {
        LVHttpMsg msg = new LVHttpMsg(url);
        msg.setMethod(method);
        msg.setReqTextData(body);
        msg.setListener(new LVHttpMsg.AbstractHttpMsgListener() {
            @Override
            public void onError(LVHttpException exception) {
                results.add("error " + exception.getMessage());
            }

            @Override
            public void onResponse(int httpCode, HashMap<String, String> headers, int dataLength, String data) {
                results.add(httpCode + " " + headers.get("Xtest") + " " + dataLength + " " + data);
            }

            @Override
            public void onSocketTimeOut(Exception exception) {
                results.add("timeout");
            }
        });
        LVHttpManager.getInstance().send(msg);
        // A missing callback yields null after 10 s, so the assertion fails instead of the test
        // hanging.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void postSendsJsonAndHandsBackTheReply() throws Exception {
        // The 28 is the reply's UTF-8 byte length, not its character count: the JSON has 26
        // characters, but 好 takes 3 bytes, giving 25 + 3 = 28.
        assertEquals("200 1 28 {\"code\":200,\"message\":\"好\"}", send(base + "/ok", LVHttpMsg.Method.POST, "{\"room_id\":\"房\"}"));
        // POST bodies go out labelled application/json; charset=utf-8, and the Chinese text
        // arrives as intact UTF-8.
        assertEquals("POST /ok application/json; charset=utf-8 {\"room_id\":\"房\"}", received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void errorStatusIsAResponseAndARefusedConnectionAnError() throws Exception {
        // A 500 still arrives through onResponse, not onError, and the query string reaches the
        // server unchanged.
        assertEquals("500 1 6 broken", send(base + "/fail?x=1", LVHttpMsg.Method.GET, null));
        assertEquals("GET /fail?x=1 null ", received.poll(1, TimeUnit.SECONDS));
        // Once the server is stopped, the connection is refused; that failure comes through
        // onError, with a message that begins with the exception's class name.
        server.stop(0);
        assertTrue(send(base + "/ok", LVHttpMsg.Method.POST, "{}").startsWith("error java.net.ConnectException"));
    }

    @Test
    public void joinTimeoutReachesTheCaller() throws Exception {
        // URL_JOIN is a mutable static, so it is saved here and restored in finally; other tests
        // then see the real endpoint.
        String join = LVNetHelper.URL_JOIN;
        LVNetHelper.URL_JOIN = base + "/slow";
        try {
            LVNetHelper.requestJoin(new LVRequestParams(), null, (json, e) -> results.add(json + " " + e));
            // Waits TIMEOUT_MS plus a 10 s margin; the callback gets a null json and the
            // read-timeout exception.
            assertEquals("null java.net.SocketTimeoutException: Read timed out",
                    results.poll(LVHttpManager.TIMEOUT_MS + 10000, TimeUnit.MILLISECONDS));
        } finally {
            LVNetHelper.URL_JOIN = join;
        }
    }
}
