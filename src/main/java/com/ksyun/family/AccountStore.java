/*
 * Keeps the signed-in account's data in preferences in two layers. The current mobile number sits
 * in the default PreferenceStore. Token, family id and name, appellation, member id and the
 * password flag sit in a store fetched with that number. Each no-argument getter and each setter
 * first resolves the current number through getMobile, so saveMobile or saveAccount must run
 * before they reach the right account.
 */
package com.ksyun.family;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.sybedor.android.utils.PreferenceStore;

public class AccountStore {
	private Context context;

	public AccountStore(Context context) {
		this.context = context;
	}

	/**
	 * An empty or null number is ignored, so the previously saved current mobile stays in place.
	 */
	public void saveMobile(String carrierNumber) {
		if (!TextUtils.isEmpty(carrierNumber)) {
			PreferenceStore pref = PreferenceStore.getInstance(context);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("mobile", carrierNumber);
			edit.commit();
		}
	}

	public String getMobile() {
		PreferenceStore pref = PreferenceStore.getInstance(context);
		return pref.getString("mobile", null);
	}

	public String getToken() {
		return getToken(getMobile());
	}

	/**
	 * Returns -1 when no member id was stored for that number.
	 */
	public long getMemberId(String mobile) {
		PreferenceStore pref = PreferenceStore.getInstance(context, mobile);
		return pref.getLong("member_id", -1);
	}

	public long getMemberId() {
		return getMemberId(getMobile());
	}

	public String getToken(String mobile) {
		PreferenceStore pref = PreferenceStore.getInstance(context, mobile);
		return pref.getString("token", null);
	}

	public String getFamilyId(String mobile) {
		PreferenceStore pref = PreferenceStore.getInstance(context, mobile);
		return pref.getString("family_id", null);
	}

	public String getFamilyId() {
		return getFamilyId(getMobile());
	}

	public String getFamilyName(String mobile) {
		PreferenceStore pref = PreferenceStore.getInstance(context, mobile);
		return pref.getString("family_name", null);
	}

	public String getFamilyName() {
		return getFamilyName(getMobile());
	}

	public String getAppellation(String mobile) {
		PreferenceStore pref = PreferenceStore.getInstance(context, mobile);
		return pref.getString("appellation", null);
	}

	public String getAppellation() {
		return getAppellation(getMobile());
	}

	public void setAppellation(String appellation) {
		String mobile = getMobile();
		PreferenceStore pref = PreferenceStore.getInstance(context, mobile);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("appellation", appellation);
		edit.commit();
	}

	public void setFamilyName(String familyName) {
		String mobile = getMobile();
		PreferenceStore pref = PreferenceStore.getInstance(context, mobile);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("family_name", familyName);
		edit.commit();
	}

	/**
	 * Removes five keys from the given number's store. member_id and no_pwd are left as they are,
	 * and the current mobile in the default store is not touched.
	 */
	public void clearAccount(String mobile) {
		PreferenceStore pref = PreferenceStore.getInstance(context, mobile);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove("mobile");
		edit.remove("family_id");
		edit.remove("token");
		edit.remove("appellation");
		edit.remove("family_name");
		edit.commit();
	}

	/**
	 * saveMobile runs first so later no-argument getters point at this account. If mobile is empty
	 * that step is skipped, but the per-number store is still written. All six values go out in
	 * one commit.
	 */
	public void saveAccount(String mobile, String familyId, String token, String appellation, String familyName, long memberId) {
		saveMobile(mobile);
		PreferenceStore pref = PreferenceStore.getInstance(context, mobile);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("mobile", mobile);
		edit.putString("family_id", familyId);
		edit.putLong("member_id", memberId);
		edit.putString("token", token);
		edit.putString("appellation", appellation);
		edit.putString("family_name", familyName);
		edit.commit();
	}

	/**
	 * Writes to the store of the current mobile, not of a number passed in.
	 */
	public void setNoPassword(boolean noPwd) {
		String mobile = getMobile();
		PreferenceStore pref = PreferenceStore.getInstance(context, mobile);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("no_pwd", noPwd);
		edit.commit();
	}

	/**
	 * Defaults to true when the flag was never set for that number.
	 */
	public boolean isNoPassword(String mobile) {
		PreferenceStore pref = PreferenceStore.getInstance(context, mobile);
		return pref.getBoolean("no_pwd", true);
	}

}
