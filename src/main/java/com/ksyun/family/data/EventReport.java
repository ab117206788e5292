/*
 * Builds "event" reports that pass account, name and any extra attrs to setBasicAttr, send an
 * empty JSON payload and always use send flag 5.
 */
package com.ksyun.family.data;

import android.content.Context;

import org.json.JSONObject;

public class EventReport extends FamilyAbsReport {

    private static final String TYPE = "event";

    public EventReport(Context context, String account, String name,
            String... attrs) {
        super(TYPE);
        setBasicAttr(account, name, attrs);
    }

    @Override
    protected JSONObject getValue() {
        return new JSONObject();
    }

    @Override
    protected int getSendFlag() {
        return 5;
    }

}
