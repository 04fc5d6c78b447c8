/*
 * Builds the shared JSON object of device and app fields that is attached to reports. prepare must
 * run first: it creates a new object and lets the callback add its own fields. buildPublicData
 * then writes the device fields into that same object on each call and returns it. Without
 * prepare, debug builds throw and other builds get null.
 */
package app.support;

import android.content.Context;
import android.text.TextUtils;

import sdk.client.core.AppHolder;
import e.b.a.k.callback.ReportCallback;

import device.util.AppInfo;
import device.util.DeviceInfo;
import device.util.DebugLog;
import device.util.NetworkUtil;

import org.json.JSONObject;

public class PublicData {

	/**
	 * When set and non-empty, getNetworkType returns this value instead of asking the device.
	 */
	public static String cachedNetworkType;

	public static JSONObject publicData;

	public static void prepare(Context context, ReportCallback callback) {
		publicData = new JSONObject();
		if (callback != null) {
			try {
				callback.process(publicData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static JSONObject buildPublicData() {
		if (publicData == null && DebugLog.isDebug()) {
			// This only happens in debug builds; elsewhere the null object is returned.
			throw new RuntimeException("Run preparePublicData firstly!!");
		}

		try {

			if (publicData != null) {
				Context context = AppHolder.getContext();

				String xaid = DeviceInfo.getAndroidId(context);
				String mcc = DeviceInfo.getMcc(context);
				String ver = AppInfo.getVersionName(context);
				String cn = AppInfo.getChannel();
				String cl = DeviceInfo.getLanguage();
				String apilevel = DeviceInfo.getAndroidVersionName();
				String brand = DeviceInfo.getBrand();
				String os_type = "1";
				String mobile_model = DeviceInfo.getBuildModel();
				String nettype = getNetworkType();
				String mnc = DeviceInfo.getMnc(context);
				String country = DeviceInfo.getCountry();
				String vga = DeviceInfo.getScreenResolution(context);
				String send_time = String.valueOf(System.currentTimeMillis());

				// put overwrites same-named keys on every call, so callback fields survive unless
				// they share a name, and send_time is renewed each time.
				publicData.put("xaid", xaid);

				publicData.put("mcc", mcc);
				publicData.put("ver", ver);
				publicData.put("cn", cn);
				publicData.put("cl", cl);
				publicData.put("apilevel", apilevel);
				publicData.put("brand", brand);
				publicData.put("os_type", os_type);
				publicData.put("mobile_model", mobile_model);
				publicData.put("nettype",nettype);
				publicData.put("mnc", mnc);
				publicData.put("country", country);
				publicData.put("vga", vga);
				publicData.put("send_time", send_time);
			}

		} catch (Exception e) {
			// A failure partway through keeps the fields put so far and still returns the object.
			e.printStackTrace();
		}
		return publicData;
	}
	public static String getNetworkType() {
		if (TextUtils.isEmpty(cachedNetworkType)) {
			// Nothing is stored back into cachedNetworkType, so every call without a cached value
			// queries the device again.
			return String.valueOf(NetworkUtil.getNetworkType(AppHolder
					.getContext()));
		}
		return cachedNetworkType;
	}

}
