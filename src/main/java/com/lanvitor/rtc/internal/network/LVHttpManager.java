package com.lanvitor.rtc.internal.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求管理: sends each LVHttpMsg on a worker thread with HttpURLConnection and calls its
 * listener back there. Every HTTP answer, whatever its status, goes to onResponse; a timeout goes
 * to onSocketTimeOut and any other failure to onError.
 */
public class LVHttpManager {
    public static final int TIMEOUT_MS = 15000;
    public static final LVHttpManager sInstance = new LVHttpManager();

    public final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "LVHttpManager");
        thread.setDaemon(true);
        return thread;
    });

    public static LVHttpManager getInstance() {
        return sInstance;
    }

    public void send(final LVHttpMsg msg) {
        mExecutor.execute(() -> execute(msg));
    }

    private void execute(LVHttpMsg msg) {
        LVHttpMsg.AbstractHttpMsgListener listener = msg.mListener;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(msg.mUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(msg.mMethod.name());
            for (Map.Entry<String, String> header : msg.mHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (msg.mMethod == LVHttpMsg.Method.POST && msg.mReqTextData != null) {
                // The requests carry JSON bodies; most of them set no Content-Type of their own.
                if (!msg.mHeaders.containsKey("Content-Type")) {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                byte[] body = msg.mReqTextData.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            HashMap<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            if (listener != null) {
                listener.onResponse(code, headers, data.length, new String(data, StandardCharsets.UTF_8));
            }
        } catch (SocketTimeoutException e) {
            if (listener != null) {
                listener.onSocketTimeOut(e);
            }
        } catch (IOException | RuntimeException e) {
            if (listener != null) {
                listener.onError(new LVHttpException(e.toString()));
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
