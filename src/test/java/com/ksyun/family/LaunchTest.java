package com.ksyun.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** On a fresh install the splash routes to the user guide, which shows its first page. */
    @Test
    public void freshInstallRoutesToUserGuide() {
        Activity screen = AppStart.launch();
        assertTrue(screen.getClass().getName(), screen instanceof UserGuideActivity);
        assertEquals(0, ((UserGuideActivity) screen).currentPage);
    }
}
