/*
 * Base for analytics reports that are serialized to JSON, either for immediate UDP or TCP sending
 * or for storing to send later. The constructor stamps a creation time in seconds. Subclasses call
 * setBasicAttr to fill account, name and extra, and supply getValue and getSendFlag. getBasicData
 * merges environment fields from EnvInfo, the network type and a per-account uid with the
 * subclass's params object, and both getSendStr and getStoreData build on it. For UDP, getSendStr
 * trims the params detail field to keep the string within MAX_UDP_SIZE characters.
 */
package cn.sybedor.android.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.utils.EnvInfo;
import cn.sybedor.android.utils.EnvKey;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsReport {
	
	/**
	 * Top-level JSON keys; the extra and detail values live inside the params object, not at the
	 * top level.
	 */
	public static final String KEY_SOURCE = "source",
			KEY_APP_VER = "appver",
			KEY_PACKAGE = "package",
			KEY_TYPE = "type",
			KEY_NAME = "name",
			KEY_PARAMS = "params", 
			KEY_EXTRA = "extra",
			KEY_TIME = "t",
			KEY_NETWORK = "net",
			KEY_DEVICEID = "deviceid",
			KEY_DETAIL = "detail",
			KEY_UID = "uid",
			KEY_ACCOUNT = "account",
			KEY_CHANNEL = "channel";
	
	/**
	 * Shared-preferences file that maps an account string to its uid, read by getUid.
	 */
	public static final String PREF_USERID = "ksc_account";
	
	/** 数据的类型 */
	public final String type;
	
	/** 记录数据生成的时间，使用秒级时间。 */
	private long time;
	
	private String account;
	
	private String name;
	
	private String extra;
	
	private static final int ANDROID_SOURCE = 2;
	private static final int MAX_UDP_SIZE = 1500;
	
	/**
	 * Bit flags returned by getSendFlag and tested by isNeedStore, isUdpDirectSend and
	 * isTcpDirectSend; a subclass may OR several together.
	 */
	public static final int FLAG_TCP_PANDDING = 0x1,
			FLAG_UDP_DIRECT = 0x2, 
			FLAG_TCP_DIRECT = 0x4;
	
	private static final String LOG_TAG = "AbsReport";
	
	protected AbsReport(String type) {
		this.type = type;
		this.time = System.currentTimeMillis() / 1000;
	}
	
	private JSONObject getBasicData(Context context) {
		JSONObject data = new JSONObject();
		try {
			data.put(KEY_SOURCE, getSource());
			data.put(KEY_APP_VER, EnvInfo.get(
					context, EnvKey.APP_VERSION));
			data.put(KEY_TYPE, type);
			data.put(KEY_NAME, getName());
			data.put(KEY_DEVICEID, EnvInfo.get(
					context, EnvKey.DEVICE_ID));
			
			// Looks up the uid under the account field and writes "-1" when none is stored, so the
			// uid key is always present.
			String uid = getUid(context, account);
			data.putOpt(KEY_UID, uid == null ? "-1" : uid);
			String account = getAccount();
			data.put(KEY_ACCOUNT, account == null ? "" : account);
			
			String channel = EnvInfo.get(
					context, EnvKey.CHANNEL);
			data.put(KEY_CHANNEL, channel == null ? "" : channel);
			data.put(KEY_TIME, time);
			data.put(KEY_NETWORK, getNetType(context));
			data.put(KEY_PACKAGE, EnvInfo.get(
					context, EnvKey.APP_PACKAGE));
			
			// getValue may throw; any JSONException in this block is logged and the partly filled
			// object is still returned.
			JSONObject param = getValue();
			// putOpt skips a null extra, so params has no extra key when setBasicAttr got no extra
			// values.
			param.putOpt(KEY_EXTRA, extra);
			data.put(KEY_PARAMS, param);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "generate basic data failed", e);
		}
		return data;
	}
	
	/**
	 * Returns "none" with no active network. Mobile networks report only the subtype name. Other
	 * networks report the type name and subtype joined by '_', or the type name alone when the
	 * subtype is empty.
	 */
	public static String getNetType(Context context) {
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
	
	protected abstract JSONObject getValue()  throws JSONException;
	
	protected abstract int getSendFlag();
	
	/**
	 * Joins extra values with ", ", e.g. ("a", "b") gives "a, b"; no values, or a null array,
	 * leaves extra null.
	 */
	protected void setBasicAttr(String account, String name,
			String...extra) {
		this.account = account;
		this.name = name;
		if (extra != null && extra.length > 0) {
			StringBuilder extraStr = new StringBuilder();
			extraStr.append(extra[0]);
			for(int i = 1; i < extra.length; i++) {
				extraStr.append(", ");
				extraStr.append(extra[i]);
			}
			this.extra = extraStr.toString();
		} else {
			this.extra = null;
		}
	}
	
	public boolean isNeedStore() {
		return (getSendFlag() & FLAG_TCP_PANDDING) != 0;
	}
	
	public boolean isUdpDirectSend() {
		return (getSendFlag() & FLAG_UDP_DIRECT) != 0;
	}
	
	public boolean isTcpDirectSend() {
		return (getSendFlag() & FLAG_TCP_DIRECT) != 0;
	}
	
	/**
	 * Returns null only if serialization fails before the first toString. For UDP over
	 * MAX_UDP_SIZE characters, detail is cut by the overflow: with an 1800-char report and a
	 * 500-char detail, out = 500 - 1800 + 1500 = 200, so detail keeps 200 chars. If the overflow
	 * reaches the detail length, or there is no detail, the key is removed and the result can
	 * still exceed the limit.
	 */
	public String getSendStr(Context context, boolean isUdp) {
		String ret = null;
		try {
			JSONObject data = getBasicData(context);
			ret = data.toString();
			int reportSize = ret != null ? ret.length() : 0;
			if (isUdp && reportSize > MAX_UDP_SIZE) {
				JSONObject params = 
						data.getJSONObject(KEY_PARAMS);
				String detail = params.optString(KEY_DETAIL, null);
				int needSize = detail != null ? detail.length() : 0;
				int out = Math.max(needSize - reportSize + MAX_UDP_SIZE, 0);
				String sub = detail != null ? detail.substring(0, out) : null;
				
				if (TextUtils.isEmpty(sub)) {
					params.remove(KEY_DETAIL);
				} else {
					params.put(KEY_DETAIL, sub);
				}
				
				data.put(KEY_PARAMS, params);
				ret = data.toString();
			}
		} catch (JSONException e) {
			LogUtil.warn(LOG_TAG, "Failed create send string for type:" + type);
		}
		return ret;
	}
	
	protected JSONObject getStoreData(Context context) {
		return getBasicData(context);
	}
	
	public String getUid(Context context, String account) {
		return context.getSharedPreferences(PREF_USERID, 
				Context.MODE_MULTI_PROCESS).getString(account, null);
	}
	
	public String getAccount() {
		return account;
	}
	
	/**
	 * Hash of type, name and extra as a decimal string; a null name or extra takes part as the
	 * text "null".
	 */
	public String getKey() {
		return String.valueOf((type + getName() + getExtra()).hashCode());
	}

	protected int getSource() {
	    return ANDROID_SOURCE;
    }

	public String getExtra() {
	    return extra;
    }

	public String getName() {
	    return name;
    }
	
}
