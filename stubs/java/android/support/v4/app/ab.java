/*
 * Stand-in for an obfuscated class of the Android support library the app was built against (that
 * code can't be had): a Service base whose a(boolean, Notification) turns foreground on or off.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.Service;

public abstract class ab extends Service {

    private static final int FOREGROUND_ID = 1;

    /**
     * true: runs in the foreground showing the notification (nothing happens when it is null);
     * false: leaves the foreground and removes that notification.
     */
    public final void a(boolean foreground, Notification notification) {
        if (foreground) {
            if (notification != null) {
                startForeground(FOREGROUND_ID, notification);
            }
        } else {
            stopForeground(true);
        }
    }
}
