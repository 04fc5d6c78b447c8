/*
 * Posts an AES-encrypted body to the settings URL and parses the JSON reply. requestSettings is
 * the entry point: it creates the connection through the base class, sets the Accept header and
 * 30-second timeouts, and sends the encrypted bytes. It then checks the status and parses the
 * body.
 */
package app.support;

import com.ainirobot.base.network.HttpMethod;
import com.github.kevinsawicki.http.HttpRequest;

import app.report.sdk.request.BaseRequest;
import orion.base.core.report.ReportSink;
import device.util.DebugLog;

import org.json.JSONObject;

public final class SettingsRequest extends BaseRequest {

	public final AesCipher cipher = new AesCipher();

	public SettingsRequest(String url, ReportSink sink) {
        super(url, sink, HttpMethod.POST);
	}

	public final HttpRequest addJsonHeaders(HttpRequest connection) {
		addHeader(connection, "Accept", "application/json");
		return connection;
	}

	public final void addHeader(HttpRequest conn, String key, String value) {
		if (value != null) {
			conn.header(key, value);
		}
	}

	public JSONObject requestSettings(String content) throws Exception {
		HttpRequest conn = createRequest();
		// Headers and timeouts are set before the body because writing the body starts the
		// request.
		addJsonHeaders(conn);
		conn.connectTimeout(30000);
		conn.readTimeout(30000);
		setEncryptedBody(conn, content);
		return parseResponse(conn);
	}

	public final HttpRequest setEncryptedBody(HttpRequest conn, String content) {
		// getBytes uses the platform default charset.
		byte[] source = content.getBytes();
		byte[] encrypted = cipher.encrypt(source);
		conn.send(encrypted);
		return conn;
	}

	public final boolean isSuccessStatus(int statusCode) {

		if (DebugLog.isDebug()) {
			DebugLog.log("OBAnalytics", "httpStatusCode = " + statusCode);
		}

		boolean result = false;
		// Only 200 to 203 count as success; for example, a 204 or a redirect status is treated as
		// a failure.
		switch (statusCode) {
			case 200:
			case 201:
			case 202:
			case 203:
				result = true;
				break;
			default:
				result = false;
		}

		return result;
	}

	public final JSONObject parseResponse(HttpRequest httpRequest) throws Exception {
		int statusCode = httpRequest.code();
		if (isSuccessStatus(statusCode)) {
			String body = httpRequest.body();
			return parseJson(body);
		} else {
			if (DebugLog.isDebug()) {
				DebugLog.log("OBAnalytics", "Failed to retrieve settings from " + getUrl());
			}
			// Callers get a RuntimeException naming the code, for example "HttpRequest error =
			// 500".
			throw new RuntimeException("HttpRequest error = " + statusCode);
		}
	}

	public final JSONObject parseJson(String content) throws Exception {
		// A body that is not a JSON object makes this throw.
		return new JSONObject(content);
	}

}
