/*
 * Records this provider's authority in a static field, set either when the framework attaches the
 * provider or by searching the package's declared providers for one whose class name matches.
 * getAuthority throws until one of those two paths has run. insert is final: a URI that a subclass
 * marks as the call URI is turned into call() using the method, argument and marshalled bundle
 * stored in the values. Every other insert goes to the subclass's doInsert.
 */
package com.ksyun.family.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import cn.sybedor.android.log.LogUtil;

import java.lang.reflect.Method;

abstract class BaseContentProvider extends ContentProvider{
	private static String authority = null;

	private final static Method callMethod;

	static {
		// If the reflective lookup fails, the exception is swallowed and callMethod stays null.
		Method method = null;
		try {
			method = ContentResolver.class.getMethod("call", Uri.class,
					String.class, String.class, Bundle.class);
		} catch (Exception e) {
		}
		callMethod = method;
	}

	/**
	 * Rebuilds a Bundle from raw Parcel bytes, returning null for null input. The data position is
	 * reset to 0 because unmarshall leaves it at the end. The parcel is recycled in the finally
	 * block even if createFromParcel throws.
	 */
	private static Bundle unmarshalBundle(byte[] bcall) {
		if (bcall == null) {
			return null;
		}
		Parcel p = Parcel.obtain();
		try {
			p.unmarshall(bcall, 0, bcall.length);
			p.setDataPosition(0);

			return Bundle.CREATOR.createFromParcel(p);
		} finally {
			p.recycle();
		}
	}

	public static String getAuthority() {
		if (authority != null) {
			return authority;
		}
		throw new RuntimeException("The method must call after class instantiated"
				+ " by framework.");
	}

	/**
	 * Does nothing once an authority is set. A NameNotFoundException is only logged, so the
	 * provider list stays null and the call ends in IllegalArgumentException. Providers are
	 * matched by fully qualified class name against ProviderInfo.name, and the first match wins.
	 */
	public static void initAuthority(Context context, Class<?> providerClass) {
		if (authority != null) {
			return;
		}
		ProviderInfo[] infos = null;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_PROVIDERS);
			infos = pinfo.providers;
		} catch (PackageManager.NameNotFoundException nnf) {
			LogUtil.warn("AbsContentProvider", "Failed get Package info.", nnf);
		}

		ProviderInfo my = null;
		if (infos != null) {
			String className = providerClass.getName();
			for (int i = 0 ; i < infos.length ; i ++) {
				if (className.equals(infos[i].name)) {
					my = infos[i];
					break;
				}
			}
		}

		if (my == null) {
			throw new IllegalArgumentException(
					"Not found the definition for this Provider in " +
					"AndroidManifest.xml.");
		}
		authority = my.authority;
	}

	public abstract Uri doInsert(Uri uri, ContentValues values);

	/**
	 *  An insert on the call URI is turned into a call with the method,
	 *  argument and marshalled bundle taken from the values.
	 */
	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		if (isCallUri(uri)) {
			String method = values.getAsString("call_method");
			String arg = values.getAsString("call_arg");
			byte[] bc = values.getAsByteArray("call_bundle");
			call(method, arg, unmarshalBundle(bc));
			return null;
		}
		return doInsert(uri, values);
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// Set before super.attachInfo, which runs onCreate, so getAuthority already works inside a
		// subclass's onCreate.
		authority = info.authority;
		super.attachInfo(context, info);
	}

	/**
	 * By default no URI is a call URI, so every insert reaches doInsert.
	 */
	protected boolean isCallUri(Uri uri) {
		return false;
	}

	@Override
	public Bundle call(String method, String arg, Bundle data) {
		return null;
	}
}
