/*
 * Sends a form-encoded POST body to a URL and turns the outcome into an integer status, where 1000
 * means success. postReport stores the listener in the inherited callback field and signals a
 * start event. It then runs doPost synchronously on the calling thread and signals a finish event
 * carrying the status, the inherited resultCode and, on failure, the errorMessage that doPost
 * records in its catch blocks. Because callback and errorMessage are instance fields, one instance
 * should serve one report at a time.
 */
package push.report;

import android.text.TextUtils;

import push.util.Logger;

import java.io.IOException;

/**
 * HttpReporter上报
 */
public class HttpReporter extends ReportBase {

    /**
     * @param sUrl   上报的URL
     * @param sParam 上报的数据
     * @return 上报成功返回true，否则返回false
     */
    public boolean postReport(String sUrl, String ip, ReportListener listener, String sParam) {
        // bRet stays false unless doPost returns exactly 1000, so 2000, the 10xx error codes and
        // any exception all give false.
        boolean bRet = false;
        // A null URL returns before the listener is stored or called, so the caller gets no event
        // at all.
        if (sUrl == null) {
            return false;// 是否能够上报
        }
        // The listener must not be null, because onReport is called on it directly, including
        // inside the catch block.
        callback = listener;

        try {
            // The first event, status 1 with code 1000 and count 0, marks the start of a report
            // before any network work.
            callback.onReport(1, 1000, 0, null);
            Logger.log("sUrl: " + sUrl + " \nparam: " + sParam);
            int status = doPost(sUrl, sParam); // 上报状态

            Logger.log("========上报结果====：" + status);

            if (status == 1000) {
                bRet = true;
                callback.onReport(3, status, resultCode, null);
            } else {
                // errorMessage is set only by doPost's catch blocks, so a 2000 server rejection
                // passes whatever errorMessage already held, which is null on a fresh instance.
                callback.onReport(3, status, resultCode, errorMessage);
            }
        } catch (Exception e) {
            // doPost catches its own exceptions, so this branch handles exceptions thrown by
            // logging or by a listener call, and reports them as 1017.
            Logger.log("========上报异常====：" + e.getMessage());
            callback.onReport(3, 1017, resultCode, null);
        }
        return bRet;
    }

    /**
     * @param sUrl   上报的URL
     * @param sParam 上报的数据
     * @return 1000表示上报成功，其它为错误码
     */
    public int doPost(String sUrl, String sParam) {
        // A null body returns 1001 without opening a connection, but an empty string is still
        // posted.
        if (sParam == null) {
            return 1001;
        }
        java.net.HttpURLConnection conn = null;
        java.io.InputStream in = null;
        try {
            java.net.URL u = new java.net.URL(sUrl);
            conn = (java.net.HttpURLConnection) u.openConnection();
            // Both the connect and read timeouts are 30 000 ms, and a timeout surfaces as
            // SocketTimeoutException, which maps to 1019.
            int timeoutms = 30 * 1000;
            conn.setConnectTimeout(timeoutms);
            conn.setReadTimeout(timeoutms);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // Every setter must run before getOutputStream, because that call connects and sends
            // the headers.
            conn.setDoOutput(true);// 使用 URL 连接进行输出
            conn.setRequestProperty("Charset", "UTF-8");// 设置请求编码
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            java.io.DataOutputStream out = new java.io.DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the body must already be ASCII,
            // as URL-encoded form data is.
            out.writeBytes(sParam);
            out.flush();
            out.close();
            {// 获取网络包回应数据
                in = conn.getInputStream();
                if (in != null) {
                    // 解析返回的数据
                    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in));
                    // Lines are joined without separators and decoded with the platform default
                    // charset.
                    String result = "";
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                    reader.close();
                    // A non-empty body decides the result from its JSON "code" field, and optInt
                    // yields 0 when the key is missing. So {"code":0} or {} give 1000, {"code":5}
                    // gives 2000, and a body that is not JSON ends as 1010.
                    if (!TextUtils.isEmpty(result)) {
                        org.json.JSONObject object = new org.json.JSONObject(result);
                        int code = object.optInt("code");
                        if (code == 0) {
                            return 1000;
                        } else {
                            return 2000;
                        }
                    }

                    // This is reached only for an empty body, and falls back to the HTTP status:
                    // 200–299 give 1000, anything else 2000.
                    int responseCode = conn.getResponseCode();
                    if (responseCode >= 200 && responseCode < 300) {
                        return 1000;
                    } else {
                        return 2000;
                    }
                }
                // HTTP statuses of 400 and above make getInputStream throw, so those responses
                // normally end in the IOException branch as 1020 rather than here.
                int responseCode = conn.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    return 1000;
                } else {
                    return 2000;
                }
            }
        } catch (java.net.UnknownHostException ex) {
            // The two subclasses of IOException must be caught before IOException so they keep
            // their own codes, 1011 and 1019.
            errorMessage = ex.getMessage();
            return 1011;
        } catch (java.net.SocketTimeoutException ste) {
            errorMessage = ste.getMessage();
            return 1019;
        } catch (java.io.IOException e) {
            errorMessage = e.getMessage();
            return 1020;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            // This catches the JSONException from a non-JSON body. A malformed URL is an
            // IOException and gives 1020 instead.
            return 1010;
        } finally {
            // The finally block also runs after the early returns, and close errors are ignored.
            // On the normal path reader.close has already closed this stream.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                // The connection is disconnected on every path that got past openConnection.
                conn.disconnect();
            }
        }
    }
}
