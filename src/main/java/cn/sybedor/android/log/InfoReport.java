/*
 * Builds a flat JSON string of string parameters for a UDP report. Callers set infoType and add
 * fields with putParam. buildReport then adds device, account, network, package, version and model
 * fields and returns the JSON, trimming any "detail" value so the whole string stays near 1536
 * characters.
 */
package cn.sybedor.android.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.sybedor.android.utils.EnvInfo;
import cn.sybedor.android.utils.EnvKey;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class InfoReport {
	
	public String infoType;
	/**
	 * Sorted map kept across calls; buildReport writes its fields into it, so later calls
	 * overwrite those keys and keep earlier putParam entries.
	 */
	private Map params = new TreeMap();
	
	private static String getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = null;
		if (cm != null) {
			ni = cm.getActiveNetworkInfo();
		}
		
		String type = "none";
		if (ni != null) {
			type = ni.getTypeName();
			int typeCode = ni.getType();
			String sub = ni.getSubtypeName();
			
			if (!TextUtils.isEmpty(sub)) {
				if (ConnectivityManager.TYPE_MOBILE == typeCode) {
					type = sub;
				} else {
					type = type + "_" + sub;
				}
			}
		}
		
		return type;
	}

	public String buildReport(Context context, String account) {
		putParam("infoType", infoType);
		putParam("deviceId", EnvInfo.get(context, EnvKey.DEVICE_ID));
		putParam("account", account);
		putParam("network", getNetType(context));
		putParam("package", context.getPackageName());
		putParam("version", EnvInfo.get(context, EnvKey.APP_VERSION));
		putParam("model", EnvInfo.get(context, EnvKey.DEVICE_MODEL));
		
		// Works on a copy so the stored detail stays whole; with a 400-char base JSON, detail is
		// cut to 1536 - 414 = 1122 chars.
		TreeMap nParams = new TreeMap(params);
		String detail = (String) nParams.remove("detail");
		if(detail != null) {
			String baseData = 	new JSONObject(nParams).toString();
			int dSize = 1536 - (baseData.length() + 14);
			int out = Math.max(dSize, 0);
			if(detail.length() > out)
				detail = detail.substring(0, out);
			
			nParams.put("detail", detail);
		}
		return new JSONObject(nParams).toString();
	}
	
	public void putParam(String key, String val) {
		params.put(key, val);
	}
}
