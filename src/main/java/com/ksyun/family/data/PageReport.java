/*
 * Builds "page" reports whose payload is the state under key "st", always sent with
 * FLAG_TCP_PANDDING.
 */
package com.ksyun.family.data;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PageReport extends FamilyAbsReport {

    private static final String TYPE = "page";

    private static final String KEY_STATE = "st";

    private String state;

    public PageReport(String account, String name, String state, String... attrs) {
        super(TYPE);
        // The state is appended as a trailing "st" pair only when extra attrs exist: ["a","b"]
        // with state "open" becomes ["a","b","st","open"], while null or empty attrs pass through
        // unchanged.
        if (attrs != null && attrs.length > 0) {
            ArrayList alist = new ArrayList();
            alist.addAll(Arrays.asList(attrs));
            alist.add(KEY_STATE);
            alist.add(state);
            attrs = (String[]) alist.toArray(new String[alist.size()]);
        }
        setBasicAttr(account, name, attrs);
        this.state = state;
    }

    @Override
    protected JSONObject getValue() throws JSONException {
        JSONObject value = new JSONObject();
        value.put(KEY_STATE, state);
        return value;
    }

    @Override
    protected int getSendFlag() {
        return FLAG_TCP_PANDDING;
    }

}
