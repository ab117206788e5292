/*
 * Application subclass that keeps a static reference to itself for getInstance and, in onCreate,
 * builds the shared AppInfo and ImageLoader, calls WeixinRegistrar.register, then runs
 * registerPush. registerPush skips push SDK registration when the current process is the one
 * running the ":pushservice" service, and otherwise registers with pushCallback, which a field
 * initializer has already created by then. setPushId stores the id and, when a mobile is saved in
 * preferences under "mobile", passes that mobile to two SDK calls. An uncaught exception goes to
 * the base handler first, and then an action_exit broadcast is sent.
 */
package com.ksyun.family;

import android.app.ActivityManager;
import android.content.Intent;
import android.text.TextUtils;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.base.BaseApplication;
import com.ksyun.family.builder.ImageLoader;
import com.ksyun.family.transfer.AppInfo;
import com.ksyun.family.util.NotificationHelper;
import com.ksyun.family.weixin.WeixinRegistrar;
import com.xiaomi.mipush.sdk.b;

import java.util.List;

public class FamilyApplication extends BaseApplication {
	
    static {
        com.xiaomi.mipush.sdk.a_2.a();
        new PushLogger();
    }

    NotificationHelper pushHelper;
	
	public AppInfo appInfo;
	
	private ImageLoader imageLoader;
	
	private static FamilyApplication sInstance;
	
	/**
	 * Throws a RuntimeException rather than returning null when called before onCreate has
	 * assigned sInstance; nothing in this class sets it back to null.
	 */
	public static FamilyApplication getInstance() {
		if (sInstance == null)
			 throw new RuntimeException("Not support calling this, before create app or after terminate app.");
		return sInstance;
	}

    /**
     * Stores the id first, then reads the saved mobile; when loadMobile returns null or an empty
     * string, both SDK calls are skipped.
     */
    final void setPushId(String pushId) {
        this.pushId = pushId;
        String storedMobile = loadMobile();
        if (!TextUtils.isEmpty(storedMobile)) {
            b.a(this, storedMobile, null);
            b.b(this, storedMobile, null);
        }
    }

    // Registers with the push service unless this is the push service process itself.
    private boolean registerPush() {
        pushHelper = new NotificationHelper();

        ActivityManager myManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Scans at most 1000 running services for one whose pid equals this process and whose
        // process name is the package name plus ":pushservice"; a match means this code is running
        // inside that process.
        List<ActivityManager.RunningServiceInfo> runningServices = myManager.getRunningServices(1000);
        String targetProcess = getPackageName() + ":pushservice";
        boolean startServiceNeeded = true;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            if (serviceInfo.pid == myPid && targetProcess.equals(serviceInfo.process)) {
                startServiceNeeded = false;
                break;
            }
        }

        // Returns true when the SDK registration call was made and false when it was skipped.
        if (startServiceNeeded) {
            String id = "YOUR_MIPUSH_APP_ID";
            String key = "YOUR_MIPUSH_APP_KEY";
            b.a(this, id, key, pushCallback);
            return true;
        }
        return false;
    }

    /**
     * Set by a field initializer, so it exists before onCreate calls registerPush.
     */
    com.xiaomi.mipush.sdk.c pushCallback = new PushReceiver(this);
    public void setToken(String token) {
        this.token = token;
    }

    private String token;
    private String pushId;

    @Override
    public void handleUncaughtException(Thread t, Throwable e) {
    	// The base handling runs before the exit broadcast, so action_exit receivers hear about
    	// the crash only after the base class has dealt with it.
    	super.handleUncaughtException(t, e);
    	sendExitBroadcast();
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

	public void sendExitBroadcast() {
		Intent intent = new Intent();
		intent.setAction("action_exit");
		sendBroadcast(intent);
	}

    @Override
    public void onConnected() {
        super.onConnected();

    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
    }

    /**
     * Returns null when no mobile has been saved yet; both setPushId and getStoredMobile go
     * through this method.
     */
    protected String loadMobile() {
        return PreferenceStore.getInstance(getApplicationContext()).getString("mobile", null);
    }

    public NotificationHelper getPushHelper() {
        return pushHelper;
    }


	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned right after super.onCreate so that the later steps in this method can already
		// use getInstance.
		sInstance = this;
		appInfo = AppInfo.getInstance(getApplicationContext());
        WeixinRegistrar.register(this);
        imageLoader = new ImageLoader(this);
        registerPush();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		
	}



    public String getStoredMobile() {
        return loadMobile();
    }

    public String getPushId() {
        return pushId;
    }
}
