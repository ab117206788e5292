/*
 * A Robolectric test resolves the provider through the application's ContentResolver by its
 * declared authority. A query on reports fails with an unknown-URI message, and an insert on
 * /call, whose ContentValues carry a method name and an argument, fails with an unknown-method
 * message. Both failures surface as IllegalArgumentException.
 */
package com.ksyun.family.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KssProviderTest {

    /** The start finds the declared authority; no sub service hands it a handler, so each call fails as the provider says. */
    @Test
    public void callsFailWithoutHandlers() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri reports = Uri.parse("content://com.ksyun.family.kss/reports");
        assertEquals("Unknown URI: " + reports + " from (com.ksyun.family:KssProvider)",
                assertThrows(IllegalArgumentException.class, () -> resolver.query(reports, null, null, null, null)).getMessage());
        ContentValues call = new ContentValues();
        call.put("call_method", "setEnable");
        call.put("call_arg", "false");
        assertEquals("Unknown method: setEnable", assertThrows(IllegalArgumentException.class,
                () -> resolver.insert(Uri.parse("content://com.ksyun.family.kss/call"), call)).getMessage());
    }
}
