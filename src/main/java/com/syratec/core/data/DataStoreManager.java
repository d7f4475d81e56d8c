/*
 * Keeps data stores under unique names in a concurrent map and runs a periodic TTL cleanup over
 * the hash-map-based ones. After injection, init gets a scheduled executor from asyncMonitor and
 * schedules LocalTTLCleanupTask, with the first run one interval in. Listeners attached before the
 * Spring context refresh are queued and notified on the refresh event. After that the list is
 * nulled, and later listeners are notified at once.
 */
package com.syratec.core.data;

import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.data.store.HashMapBasedDataStore;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class DataStoreManager implements IDataStoreManager, ApplicationListener<ContextRefreshedEvent>{
    private static final ILogger LOG = Log4jLogger.build(DataStoreManager.class);
    /**
     * Thread count requested from asyncMonitor for the cleanup executor.
     */
    private static final int POOL_SIZE = 4;
    /**
     * putIfAbsent makes the duplicate-name check atomic, and the cleanup task can iterate while
     * stores are being added.
     */
    private final Map<String, IDataStore> cacheMap = new ConcurrentHashMap<>();
    @Resource private IAsyncMonitor asyncMonitor;
   
    // Scheduling
    private int ttlCleanupTaskIntervalSec = 60;

    // spring managed listener
    private ArrayList<Listener> listeners = new ArrayList<>();
    
    private ScheduledExecutorService localTTLCleanupService;

    public DataStoreManager(){
        
    }
    
    /**
     * The interval is read once here, so setTtlCleanupTaskIntervalSec must run before init to
     * change the schedule.
     */
    @PostConstruct
    public void init(){
        LOG.info("init()");
        runScheduler(asyncMonitor.createScheduledExecutorService(POOL_SIZE, "datastore-clean"));
    }
    
    private void runScheduler(ScheduledExecutorService scheduler) {
        LOG.debug("runScheduler(scheduler='<>')", scheduler);
        localTTLCleanupService = scheduler;
        localTTLCleanupService.scheduleAtFixedRate(
                new LocalTTLCleanupTask(), getTtlCleanupTaskIntervalSec(),
                getTtlCleanupTaskIntervalSec(), TimeUnit.SECONDS);
    }

    /**
     * A null list means the refresh event has already fired, so the listener is called
     * immediately.
     */
    public void attach(Listener lst){
        LOG.info("attach(lst='<>')", lst);
        if (listeners == null){
            // means the manager was initialized/started
            lst.managerReady(this);
        } else {
            listeners.add(lst);
        }
    }
    @Override
    public void addDataStore(IDataStore store) {
        LOG.info("addDataStore(store='<>')", store);
        String name = store == null ? null : store.getName();
        if (name == null)
            throw new F9RuntimeException(
                    "Configuration Error. Store can't be empty "
                    + "or without a name");
        // A second store with a name already present is rejected, and the first one stays
        // registered.
        if (cacheMap.putIfAbsent(name, store) != null) {
            throw new F9RuntimeException(
                    "Configuration Error. Cannot add 2 Data Stores of same "
                    + "class type. name:"+name);
        }
    }
    
    @Override
    public IDataStore getDataStore(String name) {
        LOG.info("getDataStore(name='<>')", name);
        // infoExit logs its argument and hands it back, so the cast restores the store type.
        return (IDataStore) LOG.infoExit("getDataStore returns '<>'", cacheMap.get(name));
    }
    
    @Override
    public String toString() {
        return "DataStoreManager keys: " + cacheMap.keySet();
    }

    public int getTtlCleanupTaskIntervalSec() {
        LOG.info("getTtlCleanupTaskIntervalSec()");
        return (Integer) LOG.infoExit("getTtlCleanupTaskIntervalSec returns '<>'", 
                ttlCleanupTaskIntervalSec);
    }

    public void setTtlCleanupTaskIntervalSec(int ttlCleanupTaskIntervalSec) {
        LOG.info("setTtlCleanupTaskIntervalSec(ttlCleanupTaskIntervalSec='<>')",
                ttlCleanupTaskIntervalSec);
        this.ttlCleanupTaskIntervalSec = ttlCleanupTaskIntervalSec;
    }

    
    public interface Listener{
        void managerReady(DataStoreManager manager);
    }

    /**
     * Only the first refresh notifies the queued listeners; any later refresh finds the list null
     * and does nothing.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        LOG.info("onApplicationEvent(event='<>')", event);
        if (listeners != null){
            for(Listener l : listeners){
                l.managerReady(this);
            }
            listeners.clear();
            listeners = null;
        }
    }
    
    /**
     * Periodically runs the TTL cleanup of the
     * hash map based data stores.
     */
    public class LocalTTLCleanupTask implements Runnable {
        @Override
        public void run() {
            LOG.info("run()");
            if (cacheMap == null || cacheMap.isEmpty())
                return;

            for (IDataStore store : cacheMap.values()) {
                // Only HashMapBasedDataStore instances get local expiry. Exceptions are caught per
                // store so one failure neither skips the rest nor ends the fixed-rate schedule,
                // which would stop after a thrown exception.
                if (store != null && store instanceof HashMapBasedDataStore){
                    try{
                        ((HashMapBasedDataStore)store).runTTLCleanup();
                    } catch(Exception e){
                        LOG.catching(e);
                    }
                }
            }
        }
    }
}
