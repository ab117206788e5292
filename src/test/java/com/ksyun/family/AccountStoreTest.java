/*
 * Checks where AccountStore keeps its data: two accounts are saved and the second is made current,
 * then the preference stores are read directly to see which values sit in the default store and
 * which in each mobile's own store.
 */
package com.ksyun.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import cn.sybedor.android.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    /** The current account lives in the default store, each account's data in its own store. */
    @Test
    public void keepsDefaultAndAccountStoresApart() {
        Application app = RuntimeEnvironment.getApplication();
        AccountStore store = new AccountStore(app);
        store.saveAccount("13800000001", "11", "tokenA", "Mum", "Bao", 5);
        store.saveAccount("13800000002", "22", "tokenB", "Dad", "Bei", 6);
        store.saveMobile("13800000002");
        // Saving an empty mobile after the second one still leaves the second as the current
        // mobile, as the first assertion shows.
        store.saveMobile("");

        assertEquals("13800000002", PreferenceStore.getInstance(app).getString("mobile", null));
        assertEquals("tokenB", store.getToken());
        assertEquals("tokenA", PreferenceStore.getInstance(app, "13800000001").getString("token", null));
        assertEquals("22", PreferenceStore.getInstance(app, "13800000002").getString("family_id", null));
        assertNull(PreferenceStore.getInstance(app).getString("token", null));
        assertNull(PreferenceStore.getInstance(app, null).getString("token", null));
    }
}
