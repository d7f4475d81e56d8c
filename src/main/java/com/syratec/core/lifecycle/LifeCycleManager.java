/*
 * Keeps the application's state in an AppInfo and passes lifecycle changes on to Spring beans. On
 * start it gathers the state-change listeners and announces STARTED. Each security session event
 * is handed to the session listeners on an asynchronous executor. On shutdown it announces
 * STOPPED, calls shutdown listeners in ascending priority, stops the async monitor and then
 * log4j2. The constructor registers a JVM hook that calls shutdown, and a synchronized completion
 * flag lets that work run once whether the hook or a caller gets there first. init must run first,
 * because every state change reads appInfo.
 */
package com.syratec.core.lifecycle;

import com.syratec.core.app.Session;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.async.AsyncCommand;
import com.syratec.core.async.IAsyncCommandCallbackHandler;
import com.syratec.core.async.IAsyncExecutor;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.farm.FarmInfoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Application Lifecycle manager manages Spring init and shutdown methods
 */
public class LifeCycleManager implements ILifeCycleManager
{
    /*===========================================================================
      C L A S S   M E M B E R S
    ===========================================================================*/
    private static final ILogger LOG = Log4jLogger.build(LifeCycleManager.class);

    /*===========================================================================
      I N S T A N C E   M E M B E R S
    ===========================================================================*/
    protected List<ISessionListener> sessionListeners = new ArrayList<>();
    /**
     * Both lists start empty, are filled from the Spring context on first use and then kept; each
     * list is also the lock that guards its own filling.
     */
    protected List<IAppStateChangeListener> stateChangeListeners = new ArrayList<>();

    @Resource(name="asyncExecutor")
    private IAsyncExecutor asyncExecutor;

    @Resource
    private IAsyncMonitor asyncMonitor;

    @Resource(name = "securityService")
    private ISecurityService securityService;

    @Resource(name = "farmInfoService")
    private FarmInfoService farmInfoService;

    protected AppInfo appInfo;

    private int sessionListenersCallbackTimeoutSeconds = 60;

    /**
     * One handler shared by every session-event command; it only logs the outcome, never retries
     * or rethrows.
     */
    private final IAsyncCommandCallbackHandler callbackHandler = new IAsyncCommandCallbackHandler()
    {
        @Override
        public void onError(AsyncCommand command, boolean rejected, Throwable t)
        {
            LOG.warn("sessionListener AsyncCommand.onError rejected:" + rejected + " command: " + command, t);
        }

        @Override
        public void onComplete(AsyncCommand command)
        {
            LOG.info("sessionListener AsyncCommand.onComplete " + command);
        }
    };

    /*===========================================================================
      C O N S T R U C T O R
    ===========================================================================*/
    /**
     * Registers a JVM shutdown hook that shuts the application down.
     */
    public LifeCycleManager()
    {
        // Kept in a field so shutdown can deregister the hook after an explicit call.
        shutdownHook = new Thread(()->{
                    LOG.info("ShutdownHook ...");
                    shutdown(System.currentTimeMillis());
                    });
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    @PostConstruct
    public void init()
    {
        LOG.info("init()");
        // The instance id is built only when the farm service is injected and has both ids, so
        // farm 3 and member 2 give "Farm3_2", used for both of the first two AppInfo arguments;
        // otherwise a default AppInfo is used.
        if (farmInfoService != null && farmInfoService.hasClusterMemberId() && farmInfoService.hasFarmId())
        {
            String instanceId = "Farm" + farmInfoService.getFarmId() + "_" + farmInfoService.getClusterMemberId();
            appInfo = new AppInfo(instanceId, instanceId, farmInfoService.getFarm().getVersion().getRawVersion(), AppUtil.getHostName());
        }
        else
        {
            appInfo = new AppInfo();
        }
        LOG.info("Initialized " + appInfo);
        LOG.infoExit("init returns", null);
    }

    /* ------------------------------------------------------------------------------------------
       I L I F E C Y C L E M A N A G E R   --   C A L L B A C K S
       ------------------------------------------------------------------------------------------- */
    @Override public void appStarted(long timestamp)
    {
        LOG.info("appStarted(timestamp='<>')", timestamp);
        // The lock keeps concurrent start events from filling the list twice. STARTED is announced
        // only while the list is empty, so later start events are ignored once listeners are
        // loaded; with no listener beans at all, each call sets STARTED again.
        synchronized (stateChangeListeners)
        {
            if (stateChangeListeners.isEmpty())
            {
                Map<String, IAppStateChangeListener> map = SpringApplicationContext.getBeansMapOf(IAppStateChangeListener.class);
                stateChangeListeners.addAll(map.values());
                // Descending, so a listener with priority 10 hears of the change before one with
                // priority 1.
                sort(stateChangeListeners, false); // descending priority order
                changeAppState(AppState.STARTED, timestamp);
            }
        }
        LOG.infoExit("appStarted returns", null);
    }

    @Override public void appStopped(long timestamp)
    {
        LOG.info("appStopped(timestamp='<>')", timestamp);
        // Takes no lock and does not check the current state, so it can be called repeatedly and
        // each call notifies all listeners.
        changeAppState(AppState.STOPPED, timestamp);
        LOG.infoExit("appStopped returns", null);
    }

    private void changeAppState(AppState toState, long timestamp)
    {
        LOG.debug("changeAppState(toState='<>', timestamp='<>')", toState, timestamp);
        // The previous state is read before it is overwritten, so the event carries the
        // transition, for example STARTED to STOPPED.
        AppState prevState = appInfo.getState();
        appInfo.setState(toState);
        StateChangeEvent event = new StateChangeEvent(toState, prevState, timestamp);

        // A listener exception is not caught here; it skips the remaining listeners and reaches
        // the caller.
        for (IAppStateChangeListener listener :stateChangeListeners)
        {
            listener.stateChanged(event);
        }
        LOG.debugExit("changeAppState returns", null);
    }

    @Override
    public void propogateSessionEvent(ISecurityEventMessage event)
    {
        synchronized (sessionListeners)
        {
            // With no session listener beans the event is dropped, and the list stays empty so the
            // next event tries the lookup again.
            if (sessionListeners.isEmpty())
            {
                Map<String, ISessionListener> map = SpringApplicationContext.getBeansMapOf(ISessionListener.class);
                if (map.isEmpty())
                {
                    LOG.info("propogateSessionEvent-no-sessionListeners");
                    return;
                }
                sessionListeners.addAll(map.values());
                sort(sessionListeners, false); // descending priority order
            }
        }
        // The session is looked up on the calling thread and handed to the command, while the
        // listeners run later on the executor.
        Session session = securityService.getSession(event);
        AsyncCommand command = new AsyncCommand(session, sessionListenersCallbackTimeoutSeconds, callbackHandler)
        {
            @Override
            public void execute()
            {
                LOG.debug("AsyncCommand.run Invoking sessionListeners. event:" + event);
                for (ISessionListener listener : sessionListeners)
                {
                    try
                    {
                        // Event types not named below are ignored, and the try around each
                        // listener keeps one failure from stopping the others.
                        switch (event.getEventType())
                        {
                            case Login:
                            case LoginReissued:
                                listener.onLogin(event.getTimestamp(), event.getUsername(), event.getTokenId());
                                break;
                            case BeforeLogout:
                            case BeforeForceLogout:
                            case BeforeInternalLogout:
                                listener.onBeforeLogout(event.getTimestamp(), event.getUsername(), event.getTokenId());
                                break;
                            case Logout:
                                listener.onLogout(event.getTimestamp(), event.getUsername(), event.getTokenId());
                                break;
                            case LogoutFromAnotherDC:
                                listener.onLogoutFromAnotherDC(event.getTimestamp(), event.getUsername(), event.getTokenId(), event.getDomainId());
                                break;
                        }
                    }
                    catch (Throwable t)
                    {
                        LOG.catching(t);
                    }
                }
            }
        };
        // Returns as soon as the command is submitted, before any listener has run.
        asyncExecutor.execute(command);
        LOG.info("Submitted AsyncCommand: " + command + " event:" + event);
    }

    /**
     * Read and written only inside the synchronized shutdown method.
     */
    boolean shutdownComplete = false;

    private final Thread shutdownHook;

    /**
     * Stops the application and notifies shutdown listeners; runs only once.
     * @param timestamp
     */
    @Override
    public synchronized void shutdown(final long timestamp)
    {
        LOG.info("shutdown(timestamp='<>')", timestamp);
        System.out.println("enter onShutdown: " + timestamp + " shutdownComplete: " +shutdownComplete);
        // A second call, such as the hook running after an explicit shutdown, returns at once.
        if (shutdownComplete)
        {
            LOG.infoExit("shutdown returns", null);
            return;
        }
        appStopped(timestamp);

        // Unlike the other listeners, shutdown listeners are looked up fresh on each call and not
        // cached.
        Map<String, IShutdownListener> map = SpringApplicationContext.getBeansMapOf(IShutdownListener.class);
        List<IShutdownListener> shutdownListeners = new ArrayList<>(map.values());
        // Ascending, so priority 1 runs before 10, the reverse of the order used for start and
        // session events.
        sort(shutdownListeners, true); // shutdown in ascending priority order

        for (IShutdownListener listener :shutdownListeners)
        {
            try
            {
                listener.onShutdown(timestamp);
            }
            catch (Throwable t)
            {
                LOG.catching(t);
            }
        }
        asyncMonitor.stop();

        // Comes after the listeners and the monitor so that their log output is written before
        // log4j2 stops.
        shutdownLogger();
        try
        {
            // Deregistering stops the JVM from starting the hook after an explicit shutdown; when
            // this runs inside the hook itself, the call throws and is ignored below.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        catch (IllegalStateException e)
        {
            // The JVM is already shutting down and runs the hook itself.
        }
        shutdownComplete = true;
        System.out.println("exit onShutdown: " + timestamp + " shutdownComplete: " +shutdownComplete);
        LOG.infoExit("shutdown returns", null);
    }

    private void shutdownLogger()
    {
        LOG.debug("shutdownLogger()");
        // Only a log4j2 core context can be shut down this way; with any other context nothing is
        // stopped.
        if (LogManager.getContext() instanceof LoggerContext)
        {
            LOG.info("Shutting down log4j2");
            System.out.println("Shutting down log4j2");
            Configurator.shutdown((LoggerContext)LogManager.getContext());
        }
        LOG.debugExit("shutdownLogger returns", null);
    }

    /**
     * Sort listeners according to specified instance priority
     * @param listeners
     * @param ascending
     */
    private static void sort(List<? extends IPrioritizedListener> listeners, final boolean ascending)
    {
        LOG.debug("sort(listeners='<>', ascending='<>')", listeners, ascending);
        // Integer.compare avoids the overflow that subtracting priorities could cause, and because
        // the sort is stable, equal priorities keep their bean-map order.
        Collections.sort(listeners, (a, b)-> ascending
                ? Integer.compare(a.getPriority(),b.getPriority())
                : Integer.compare(b.getPriority(),a.getPriority()));
        LOG.debugExit("sort returns", null);
    }

    @Override
    public AppInfo getAppInfo()
    {
        LOG.info("getAppInfo()");
        return (AppInfo)LOG.infoExit("getAppInfo returns '<>'", appInfo);
    }

    @Override
    public AppState getAppState()
    {
        LOG.info("getAppState()");
        // Before init has created appInfo, the state is reported as STARTING.
        if (appInfo != null) return (AppState)LOG.infoExit("getAppState returns '<>'", appInfo.getState());
        else return (AppState)LOG.infoExit("getAppState returns '<>'", AppState.STARTING);
    }
}
