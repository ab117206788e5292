/*
 * Builds "appinfo" reports for app lifecycle and account events, named by the NAME_ constants, on
 * top of FamilyAbsReport. The constructor hands account and name to setBasicAttr, and the chained
 * setters setVersion and setAccountType then fill the JSON payload and may supply a uid of their
 * own. getSendFlag reads the name back and picks the send flag from the static sDirectNames set.
 */
package com.ksyun.family.data;

import android.content.Context;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoReport extends FamilyAbsReport {

    public static final String NAME_INIT = "init";
    public static final String NAME_VER_CHANGE = "update";
    public static final String NAME_START = "start";
    public static final String NAME_EXIT = "exit";
    public static final String NAME_LOGIN = "login";
    public static final String NAME_REGISTER = "register";
    public static final String NAME_SHOW = "show";
    public static final String NAME_HIDE = "hide";

    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_QQ = "[qq]";
    public static final String TYPE_WEIBO = "[sina]";
    public static final String TYPE_XIAOMI = "[xiaomi]";

    private static final String TYPE = "appinfo";

    @Override
    protected int getSendFlag() {
        // The six names init, update, start, exit, login and register get 5; show, hide and any
        // other name get FLAG_TCP_PANDDING.
        return sDirectNames.contains(getName()) ? 5
                : FLAG_TCP_PANDDING;
    }

    /**
     * Filled once in the static block below; getSendFlag is its only reader.
     */
    private static final HashSet sDirectNames = new HashSet();
    static {
        sDirectNames.add(NAME_INIT);
        sDirectNames.add(NAME_VER_CHANGE);

        sDirectNames.add(NAME_START);
        sDirectNames.add(NAME_EXIT);

        sDirectNames.add(NAME_LOGIN);
        sDirectNames.add(NAME_REGISTER);
    }

    private static final String KEY_OLDVER = "oldver";
    private static final String KEY_NEWVER = "newver";
    private static final String KEY_ACCOUNT_TYPE = "accounttype";

    /**
     * Boxed so that null can mean no uid was given, which getUid treats like zero.
     */
    private Long uid;

    private String accountType;

    private String oldVer;

    private String newVer;



    public AppInfoReport(Context context, String account, String name) {
        super(TYPE);
        setBasicAttr(account, name);
    }

    /**
     * A null, zero or negative uid falls back to the parent's id from context and account. A uid of
     * 42 reports "42".
     */
    @Override
    public String getUid(Context c, String account) {
        if (uid == null || uid <= 0l) {
            return super.getUid(c, account);
        } else {
            return String.valueOf(uid);
        }
    }

    /**
     * putOpt skips null values, so without setVersion or setAccountType this returns an empty
     * object.
     */
    @Override
    protected JSONObject getValue() throws JSONException {
        JSONObject value = new JSONObject();

        value.putOpt(KEY_OLDVER, oldVer);
        value.putOpt(KEY_NEWVER, newVer);
        value.putOpt(KEY_ACCOUNT_TYPE, accountType);

        return value;
    }

    /**
     * Overwrites both fields on each call, null included; a null type drops the accounttype key
     * from getValue.
     */
    public AppInfoReport setAccountType(Long uid, String type) {
        this.uid = uid;
        this.accountType = type;
        return this;
    }

    /**
     * A null version leaves its key out of the payload, since getValue uses putOpt.
     */
    public AppInfoReport setVersion(String oldVer, String newVer) {
        this.oldVer = oldVer;
        this.newVer = newVer;
        return this;
    }

}
