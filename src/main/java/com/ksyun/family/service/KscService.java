/*
 * Android Service that hosts pluggable sub services, built by reflection from names in the
 * configuration and ordered so that each one's dependencies come first. Intents delivered through
 * onStart are routed by action to the sub service that claimed that action. Events between sub
 * services are posted with sendEvent and delivered either by component class or by action to
 * registered receivers. Delayed messages on a monitor handler watch each delivery and are
 * cancelled when the receiver returns. The service stops itself when no client is bound and
 * needKeepService reports that nothing needs it, and it rechecks this on a delayed timer.
 */
package com.ksyun.family.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ab;
import android.text.TextUtils;

import cn.sybedor.android.log.LogUtil;
import cn.sybedor.android.utils.ContextHolder;
import cn.sybedor.android.utils.SystemProperties;
import cn.sybedor.android.utils.ReflectUtils;

import com.ksyun.family.provider.KssProvider;
import com.ksyun.family.service.subservice.ReportService;
import com.ksyun.family.service.subservice.ScheduleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class KscService extends ab implements SubService {
    private static final String TAG = "KscService";
    /**
     * Read once when the class loads; turns on verbose logging of monitors, events and sub service
     * creation.
     */
    private static final boolean midLogEnabled = SystemProperties.getBoolean("ksc.mid.log.serv", false);
    /**
     * Last monitor id handed out; it starts at -1, so the first id is 0.
     */
    private static int messageSequence = -1;
    /**
     * Maps each configurable sub service name to its class; any name not found here makes loading
     * throw IllegalStateException.
     */
    private static final HashMap subServiceClasses = new HashMap();
    private static HandlerThread eventThread;
    /**
     * Set in onCreate and cleared in onDestroy; dispatchEvent discards events while it is false.
     */
    private boolean started = false;
    private KscServiceHandler eventHandler;
    /**
     * Number of clients bound with the bindServiceManager action; while it is above zero,
     * needKeepService returns -1.
     */
    private int bindCount = 0;
    private static MnrLogHandler monitorLogHandler;
    private ServiceManagerClient serviceManager;
    private ServiceConfig config;
    /**
     * Sub service names in dependency order, used to start and destroy the sub services in that
     * order.
     */
    private final ArrayList subServiceNames = new ArrayList();
    /**
     * Maps an action to the single sub service that handles it; the first registration wins.
     */
    private final HashMap actionReceivers = new HashMap();
    /**
     * Maps an event action to an insertion-ordered set of receivers, so delivery follows
     * registration order and each receiver is held once.
     */
    private final HashMap eventReceivers = new HashMap();
    private HandlerThread commonThread;
    private Handler commonHandler;
    private final HashMap subServices = new HashMap();

    static {
        subServiceClasses.put("report", ReportService.class);
        subServiceClasses.put("schedule", ScheduleService.class);
    }

    public KscService() {
        LogUtil.debug("KscService","KscService");
    }

    /**
     * When there is no event handler or the post fails, stopIfIdle runs at once on the caller's
     * thread, so the check still happens.
     */
    private void scheduleStopCheck(long delay) {
        if ((eventHandler == null) || (!eventHandler.postDelayed(new StopCheckTask(this), delay)))
            stopIfIdle();
    }

    /**
     * Resolves each configured name with its dependencies first and skips names already added. For
     * example, with configured names A and B where A depends on B, resolving A adds B and then A,
     * and B is then skipped, giving B, A. A null name array gives an empty list.
     */
    public static ArrayList loadSubServiceNames(Context context) {
        ArrayList names = new ArrayList();
        String[] subServiceNames = ServiceConfigFactory.getConfig(context).getSubServiceNames();
        if (subServiceNames != null) {
            int length = subServiceNames.length;
            for (int i = 0; i < length; i++)
                resolveDependencies(names, subServiceNames[i], null);
        }
        return names;
    }

    /**
     * Calls the class's static createProvider(KssProvider, String) by reflection. An empty name, a
     * missing method or any failure in the call gives null, and failures are only logged. An
     * unknown name throws IllegalStateException.
     */
    public static Collection createSubServiceProvider(String serviceName, KssProvider provider, String extra) {
        if (TextUtils.isEmpty(serviceName)) {
            return null;
        }
        Class clazz = findSubServiceClass(serviceName);
        if (clazz == null) {
            throw new IllegalStateException("Miss required subservices in map:" + serviceName);
        }
        try {
            return (Collection) clazz.getMethod("createProvider", KssProvider.class, String.class)
                    .invoke(null, provider, extra);
        } catch (NoSuchMethodException exception) {
            LogUtil.verbose(TAG, "Not found createProvider(KssProvicer, String) in service: " + serviceName);
        } catch (Exception exception) {
            LogUtil.debug(TAG, "Failed call createProvider(KssProvicer, String) in service: " + serviceName, exception);
        }
        return null;
    }

    // Accessors used by the handler classes of this package.
    static void finishMonitor(int messageId) {
        stopMonitor(messageId);
    }

    static void handleAction(KscService service, Intent intent) {
        service.dispatchAction(intent);
    }

    static void handleEvent(KscService service, SubService from, Intent intent) {
        service.dispatchEvent(from, intent);
    }

    /**
     * Uses the sub service registered for the intent's action and falls back to this service when
     * the action is empty or unclaimed. Monitor type 2 marks action delivery, and a throwing
     * receiver is only logged, so the monitor is still stopped.
     */
    private void dispatchAction(Intent intent) {
        SubService subService = this;
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            subService = (SubService) this.actionReceivers.get(action);
        }
        if (subService == null) {
            subService = this;
        }
        int monitorId = startMonitor(2, null, intent, subService.getClass());
        try {
            subService.onReceiveAction(intent);
        } catch (Throwable throwable) {
            LogUtil.error(TAG, "Exception in onReceiveAction() on service:" + subService.getClass(), throwable);
        }
        stopMonitor(monitorId);
    }

    /**
     * Depth-first resolution: serviceList holds the chain of names currently being resolved, and
     * list holds the finished order. A name enters list only after all its dependencies. A class
     * with no getDepends, or one whose call fails, counts as having no dependencies.
     */
    private static void resolveDependencies(List list, String serviceName, List serviceList) {
        if (TextUtils.isEmpty(serviceName) || list == null) {
            return;
        }
        if (list.contains(serviceName)) {
            return;
        }
        // For example, if A depends on B and B depends on A, resolving A pushes A and then B, then
        // finds A in the chain, and the message lists [A, B, A].
        if (serviceList != null && serviceList.contains(serviceName)) {
            serviceList.add(serviceName);
            throw new IllegalStateException("Circular dependency subservices:" + Arrays.toString(serviceList.toArray()));
        }
        Class clazz = findSubServiceClass(serviceName);
        if (clazz == null) {
            throw new IllegalStateException("Miss required subservices in map:" + serviceName);
        }
        String[] deps = null;
        try {
            deps = (String[]) ReflectUtils.invokeStaticMethod(clazz, "getDepends", new Object[0]);
        } catch (Exception exception) {
            LogUtil.debug(TAG, "Not found getDepends() in service: " + serviceName, exception);
        }
        if (deps != null && deps.length > 0) {
            if (serviceList == null)
                serviceList = new ArrayList();
            serviceList.add(serviceName);
            for (String str : deps) {
                resolveDependencies(list, str, serviceList);
            }
            // Popped off the chain once its dependencies are done; the list.contains check then
            // skips it on later visits.
            serviceList.remove(serviceName);
        }
        list.add(serviceName);
    }

    // Posts a delayed watchdog message; stopMonitor() removes it again when the work finished in time.
    static int startMonitor(int type, NamedHandler handler, Intent intent, Object extra) {
        // -1 means no monitor was posted, and stopMonitor ignores it.
        int monitorId = -1;
        if (midLogEnabled) {
            LogUtil.verbose("KscService", "startMNRMoniter action:" + intent + ", type=" + type);
        }
        MnrLogHandler logHandler = monitorLogHandler;
        if (logHandler != null) {
            // Any type other than 1 or 2 is stored as 3.
            if (type != 1) {
                if (type != 2) {
                    type = 3;
                }
            }
            // The id doubles as the message's what, so stopMonitor can remove the message by id.
            // When the counter overflows and climbs back to -1, it is reset to 0, which keeps -1
            // reserved.
            messageSequence++;
            if (messageSequence == -1)
                messageSequence = 0;
            Message msg = logHandler.obtainMessage(messageSequence, new MonitorEvent(type, handler, intent, extra));
            // If stopMonitor has not been called within 5000 ms, the message is delivered to the
            // monitor handler.
            logHandler.sendMessageDelayed(msg, 5000L);
            monitorId = messageSequence;
        }
        return monitorId;
    }

    /**
     * Synchronized so that concurrent callers share one thread. A missing or dead thread is
     * replaced by a newly started one, whose looper getLooper waits for.
     */
    static synchronized Looper getEventLooper() {
        HandlerThread thread = eventThread;
        if ((thread == null) || (!thread.isAlive())) {
            thread = new HandlerThread("KscService Event thread");
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
            eventThread = thread;
        }
        return thread.getLooper();
    }

    private static Class findSubServiceClass(String serviceName) {
        return (Class) subServiceClasses.get(serviceName);
    }

    /**
     * A negative value keeps the service running, zero stops it now, and a positive value rechecks
     * after that value plus 2000 ms; for example, 3000 schedules the next check in 5000 ms.
     */
    final void stopIfIdle() {
        long keep = needKeepService();
        if (keep >= 0) {
            if (keep == 0) {
                stopSelf();
            } else {
                scheduleStopCheck(keep + 2000);
            }
        }
    }

    /**
     * Cancels the pending monitor message before it fires; -1 is skipped because startMonitor
     * returns it without posting anything.
     */
    private static void stopMonitor(int messageId) {
        if (messageId == -1)
            return;
        if (midLogEnabled) {
            LogUtil.verbose("KscService", "stopMNRMoniter");
        }
        MnrLogHandler logHandler = monitorLogHandler;
        if (logHandler != null)
            logHandler.removeMessages(messageId);
    }

    /**
     * The extra KscService.NO_MNR turns off monitoring. KscService.HAS_RESULT asks for the
     * sender's onEventSent after delivery and is honoured only when there is a sender.
     */
    private void dispatchEvent(SubService from, Intent intent) {
        int monitorId = -1;
        if (!started) {
            LogUtil.warn(TAG, "Service has been stoped. Discard event: " + intent);
            return;
        }
        ComponentName component = intent.getComponent();
        boolean monitor = !intent.getBooleanExtra("KscService.NO_MNR", false);
        boolean hasResult = from != null && intent.getBooleanExtra("KscService.HAS_RESULT", false);
        if (midLogEnabled) {
            String msg = "Receive event: " + intent;
            LogUtil.verbose(TAG, from != null ? msg + ", from " + from.getClass().getSimpleName() : msg);
        }
        if (component != null) {
            // Events addressed to a component only reach the sub service with that class name.
            if (TextUtils.equals(component.getPackageName(), getPackageName())) {
                // Only the first sub service whose class name matches receives the event; a
                // component in another package is dropped with no result callback.
                String className = component.getClassName();
                for (Object value : subServices.values()) {
                    SubService target = (SubService) value;
                    if (!TextUtils.equals(target.getClass().getName(), className)) {
                        continue;
                    }
                    if (monitor) {
                        monitorId = startMonitor(1, null, intent, className);
                    }
                    try {
                        target.onReceiveEvent(from, intent);
                    } catch (Throwable throwable) {
                        LogUtil.error(TAG, "Exception in onReceiveEvent() on service:" + className, throwable);
                    }
                    if (monitor) {
                        stopMonitor(monitorId);
                    }
                    break;
                }
                // onEventSent runs here even when no sub service matched the class name.
                if (hasResult) {
                    from.onEventSent(intent);
                }
            }
        } else {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                LogUtil.warn(TAG, "Event not special define action or component. event: " + intent + ", Sender: "
                        + from.getClass().getName());
            } else {
                // With no receivers registered for the action, the event is dropped and
                // onEventSent is not called.
                Set receivers = (Set) eventReceivers.get(action);
                if (receivers != null) {
                    // Iterates over a copy, so a receiver may register or unregister receivers
                    // during delivery without a ConcurrentModificationException.
                    for (Object value : new LinkedHashSet(receivers)) {
                        SubService target = (SubService) value;
                        int id = monitor ? startMonitor(1, null, intent, target.getClass()) : -1;
                        try {
                            target.onReceiveEvent(from, intent);
                        } catch (Throwable throwable) {
                            LogUtil.error(TAG, "Exception in onReceiveEvent() on service:" + target.getClass(), throwable);
                        }
                        if (monitor) {
                            stopMonitor(id);
                        }
                    }
                    if (hasResult) {
                        from.onEventSent(intent);
                    }
                }
            }
        }
    }

    /**
     * Runs before the sub services are created, so the service claims these three system actions
     * first, and because the first registration wins, no sub service can take them.
     */
    private void registerSystemReceivers()
    {
        registerAction("android.net.conn.CONNECTIVITY_CHANGE", this);
        registerAction("android.intent.action.MEDIA_MOUNTED", this);
        registerAction("android.intent.action.MEDIA_EJECT", this);
        registerEventReceiver("KscService.START", this);
        registerEventReceiver("KscService.TRY_STOP", this);
    }

    private void scheduleQuickStop()
    {
        scheduleStopCheck(2000L);
    }

    /**
     * Hands the event to eventHandler as message 21000, with the sender as obj and the intent in a
     * Bundle, so it is processed later rather than inside this call. A null sender or intent is
     * ignored, and an event with neither component nor action is refused with a logged stack
     * trace.
     */
    public void sendEvent(SubService subService, Intent intent) {
        if (subService != null && intent != null) {
            if (eventHandler == null) {
                LogUtil.warn(TAG, "KscService has been stoped.");
            } else if (intent.getComponent() == null && TextUtils.isEmpty(intent.getAction())) {
                LogUtil.error(TAG, "An event without action & component has been sent by " + subService.getClass().getName(), new Exception());
            } else {
                Message msg = eventHandler.obtainMessage(21000, subService);
                Bundle bundle = new Bundle();
                bundle.putParcelable("KscService.INTENT", intent);
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Clears eventReceivers so registrations from an earlier run do not survive. It must run
     * before registerSystemReceivers, or those registrations would be wiped.
     */
    private void initEventHandler()
    {
        if (eventHandler == null) {
            eventHandler = new KscServiceHandler(this);
        }
        eventReceivers.clear();
    }

    public void unregisterAction(String action) {
        actionReceivers.remove(action);
    }

    public void registerEventReceiver(String event, SubService subService) {
        Set subServices = (Set) eventReceivers.get(event);
        if (subServices == null) {
            subServices = new LinkedHashSet();
            eventReceivers.put(event, subServices);
        }
        subServices.add(subService);
    }

    /**
     * Works in two passes: every sub service is constructed before any onCreate runs, then
     * onCreate runs in dependency order and sub services that are binders are added to
     * serviceManager. The unmonitored START event later makes onReceiveEvent call each onStart in
     * the same order.
     */
    private void initSubServices()
    {
        ArrayList names = loadSubServiceNames(this);
        for (Object name : names) {
            SubService svc = createSubService((String) name);
            if (svc != null) {
                if (midLogEnabled) {
                    LogUtil.verbose("KscService", "Add SubService: " + name);
                }
                subServices.put(name, svc);
            }
        }
        for (Object name : names) {
            SubService svc = (SubService) subServices.get(name);
            if (svc != null) {
                svc.onCreate();
                if (svc instanceof IBinder)
                    this.serviceManager.addService((IBinder) svc);
            }
        }
        this.subServiceNames.clear();
        this.subServiceNames.addAll(names);
        Intent startIntent = new Intent("KscService.START");
        startIntent.putExtra("KscService.NO_MNR", true);
        sendEvent(this, startIntent);
    }

    /**
     * An empty action is ignored. If another sub service already holds the action, the new one is
     * only logged and not registered.
     */
    public void registerAction(String action, SubService subService) {
        if (TextUtils.isEmpty(action)) {
            return;
        }
        SubService other = (SubService) actionReceivers.get(action);
        if (other != null) {
            LogUtil.warn(TAG, "Service action is hold by service" + other.getClass());
        } else {
            actionReceivers.put(action, subService);
        }
    }

    /**
     * Quitting the looper ends the event thread, and clearing the static eventThread makes
     * getEventLooper build a new one on the next call.
     */
    private void releaseEventHandler()
    {
        if (eventHandler != null) {
            Looper looper = eventHandler.getLooper();
            if (looper != null) {
                looper.quit();
            }
            eventHandler = null;
            eventThread = null;
        }
        eventReceivers.clear();
    }

    public void unregisterEventReceiver(String event, SubService subService) {
        Set receivers = (Set) eventReceivers.get(event);
        if (receivers != null) {
            receivers.remove(subService);
        }
    }

    /**
     * Needs a public constructor taking KscService. An unknown name or a null result from
     * construction throws IllegalStateException, which aborts initSubServices.
     */
    private SubService createSubService(String name) {
        Class<?> subServiceClass = findSubServiceClass(name);
        if (subServiceClass == null)
            throw new IllegalStateException("Can't find subservice class in Map:" + name);
        SubService svc = (SubService) ReflectUtils.newInstance(subServiceClass, this);
        if (svc == null)
            throw new IllegalStateException(String.format("Failed create subservice by: public %s(KscService service)", new Object[] { subServiceClass.getSimpleName() }));
        return svc;
    }

    /**
     * While any client is bound this returns -1, so the service is kept. Otherwise it returns the
     * largest value reported, unless a sub service reports -1, which keeps it and ends the loop.
     * -2 marks "no sub service" and becomes 0. For example, values 0 and 3000 give 3000.
     */
    @Override
    public long needKeepService() {
        if (bindCount > 0) {
            return -1;
        }
        long result = -2;
        Iterator iter = subServices.values().iterator();
        while (iter.hasNext()) {
            SubService service = (SubService) iter.next();
            long keep = service.needKeepService();
            result = keep == -1 ? -1 : Math.max(result, keep);
            if (result == -1)
                break;
        }
        if (result == -2) {
            result = 0;
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder only for the bindServiceManager action while serviceManager exists, and
        // other binds get null. The first such bind calls a with the config's notification, and
        // from then on bindCount keeps the service from stopping.
        IBinder ib = null;
        if ((TextUtils.equals(intent.getAction(), "bindServiceManager")) && (serviceManager != null)) {
            if (this.bindCount == 0)
                a(true, config.createNotification(this));
            this.bindCount += 1;
            ib = serviceManager.getManager().asBinder();
        }
        return ib;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        config = ServiceConfigFactory.getConfig(this);
        ContextHolder.init(getApplication());
        // The started guard turns repeated onCreate calls into no-ops. The order matters: the
        // common thread and the monitor handler exist before any sub service is created, and
        // eventReceivers is cleared before the system receivers register.
        if (!started) {
            started = true;
            synchronized (this) {
                // Created under the same lock that onDestroy takes to tear it down.
                commonThread = new HandlerThread("Api common Thread");
                commonThread.start();
                commonHandler = new Handler(commonThread.getLooper());
            }
            monitorLogHandler = new MnrLogHandler();
            serviceManager = new ServiceManagerClient(this, null);
            initEventHandler();
            registerSystemReceivers();
            initSubServices();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (started) {
            started = false;
            synchronized (this) {
                if (commonHandler != null) {
                    Looper looper = commonHandler.getLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    commonHandler = null;
                    commonThread = null;
                }
            }
            // Quitting the event looper discards queued events before the sub services are
            // destroyed. destroySubServices still uses serviceManager, so serviceManager is nulled
            // only afterwards.
            releaseEventHandler();
            destroySubServices();
            serviceManager = null;
            // Reset so that a later onCreate starts with no bound clients.
            bindCount = 0;
        }
    }

    private void destroySubServices()
    {
        // Destroys the sub services in the same dependency order used to create them; an exception
        // from one is logged and the rest are still destroyed.
        Iterator iterator = this.subServiceNames.iterator();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            SubService subService = (SubService) this.subServices.get(name);
            if (subService != null) {
                try {
                    subService.onDestroy();
                } catch (Throwable t) {
                    LogUtil.debug("KscService", "Meet exception when destroy subservice - " + name, t);
                }
            }
        }
        this.subServiceNames.clear();
        this.subServices.clear();
        this.serviceManager.clearAll();
    }

    @Override
    public void onEventSent(Intent intent) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks for a stop check in 2000 ms; the service stops only if nothing is bound and no sub
        // service needs it.
        scheduleQuickStop();
    }

    @Override
    public void onReceiveAction(Intent intent) {
        String action = intent.getAction();
        boolean tryStop = intent.getBooleanExtra("KscService.TRY_STOP", false);
        // Connectivity and media changes are re-sent as the service's own events, with the
        // original action kept in KscService.ORG_ACTION. The component is cleared so that
        // dispatchEvent routes them by action to registered receivers.
        if (TextUtils.equals(action, "android.net.conn.CONNECTIVITY_CHANGE")) {
            intent.setAction("KscService.CONNECTIVITY_CHANGE");
            intent.putExtra("KscService.ORG_ACTION", action);
            intent.setComponent(null);
            sendEvent(this, intent);
        }
        if ((TextUtils.equals(action, "android.intent.action.MEDIA_MOUNTED")) || (TextUtils.equals(action, "android.intent.action.MEDIA_EJECT")))
        {
            intent.setAction("KscService.MOUNT_STATE");
            intent.putExtra("KscService.ORG_ACTION", action);
            intent.setComponent(null);
            sendEvent(this, intent);
        }
        // The presence of the extra decides whether a is called: true passes the config's
        // notification, false passes null.
        if (intent.hasExtra("KscService.SET_FOREGROUND_ACTION")) {
            if (intent.getBooleanExtra("KscService.SET_FOREGROUND_ACTION", false)) {
                a(true, config.createNotification(this));
            } else {
                a(false, null);
            }
        }
        if (tryStop) {
            scheduleQuickStop();
        }
    }

    @Override
    public void onReceiveEvent(SubService sender, Intent event) {
        // The START event posted by initSubServices triggers each sub service's onStart in
        // dependency order; a TRY_STOP event from any sender schedules a stop check.
        if (sender == this && TextUtils.equals(event.getAction(), "KscService.START")) {
            for (Object name : subServiceNames) {
                SubService subService = (SubService) subServices.get(name);
                if (subService != null) {
                    subService.onStart();
                }
            }
        } else if (TextUtils.equals(event.getAction(), "KscService.TRY_STOP")) {
            scheduleQuickStop();
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent only schedules a stop check.
        if (intent == null) {
            scheduleQuickStop();
        } else {
            boolean sent = false;
            if (eventHandler != null) {
                // Actions are normally posted to eventHandler as message 21001. When there is no
                // handler or the send fails, they are dispatched right here on the calling thread.
                Message msg = eventHandler.obtainMessage(21001, intent);
                sent = eventHandler.sendMessage(msg);
            }
            if (!sent) {
                LogUtil.warn(TAG, "Failed send Action by handler.");
                dispatchAction(intent);
            }
        }
        super.onStart(intent, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only unbinds of the bindServiceManager action are counted; once the count reaches zero,
        // a is called with false and null.
        if ((TextUtils.equals(intent.getAction(), "bindServiceManager")) && (this.serviceManager != null)) {
            this.bindCount -= 1;
            if (this.bindCount <= 0)
                a(false, null);
        }
        return super.onUnbind(intent);
    }
}
