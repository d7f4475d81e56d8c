/*
 * Runs a background loop that keeps calling rmqInit on singleton IRabbitMQResourceInitializer
 * beans until each one reports success. Spring injects asyncMonitor and entityUtil and calls
 * setApplicationContext before the PostConstruct init. init creates a one-thread scheduler and,
 * when the configured flag allows, schedules retry with a fixed delay. Each retry pass scans the
 * context while holding a lock on this object and passes the beans that allow retrying to
 * callRetry, which records successes in initializedBeans so that later passes skip them.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.db.EntityUtil;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RabbitMQResourceInitializer implements ApplicationContextAware{

    private static final ILogger LOG = Log4jLogger.build(RabbitMQResourceInitializer.class);
    private static final String RMQ_RESOURCE_RETRY_ENABLED = "rmq.resource.init.retry.enabled";
    private static final String RMQ_RESOURCE_RETRY_PERIOD_MS = "rmq.resource.init.retry.period.ms" ;
    private static final String RMQ_RESOURCE_RETRY_INIT_DELAY_MS = "rmq.resource.init.retry.delay.ms";

    private ScheduledExecutorService scheduledThreadPool;

    @Resource
    private IAsyncMonitor asyncMonitor;

    private static final long RETRY_INIT_DELAY_MS = 60 * 1000;
    private static final long RETRY_PERIOD_MS = 60 * 1000;

    private ApplicationContext applicationContext;

    /**
     * Keyed by bean instance, and a bean is marked true only after rmqInit returned true. Nothing
     * here removes entries, so this class initialises each bean successfully at most once.
     */
    private Map<IRabbitMQResourceInitializer,Boolean>  initializedBeans = new HashMap<>();



    @Resource(name = "entityUtil")
    private EntityUtil entityUtil;

    @PostConstruct
    public void init() {
        try {
            // If this or the scheduling throws, the catch below logs the error and no retry is
            // ever scheduled.
            this.scheduledThreadPool = this.asyncMonitor.createScheduledExecutorService(1, "rmq-resource-rmqInit");
            if(this.isRMQResourceRetryEnabled()){
                long delayInMs = getRetryDelayPeriodInMs();
                long waitInMs = getRetryPeriodInMs();
                LOG.info("Scheduling RMQ rmqInit delay {}, wait {}",delayInMs,waitInMs);
                // Fixed delay, not fixed rate: with the 60,000 ms defaults the first pass starts
                // one minute after init and each later pass one minute after the previous one
                // ends, so passes never overlap.
                this.scheduledThreadPool.scheduleWithFixedDelay(() -> retry(), delayInMs, waitInMs, TimeUnit.MILLISECONDS);
            }else {
                LOG.info("RMQ resource rmqInit is disabled");
            }

        } catch (Exception e) {
            LOG.error("Error while initialing RabbitMQResourceInitializer.init() {}" , e);
        }
    }

    private void retry() {
         try {
             if(this.applicationContext != null){
                 synchronized (this){
                     // The two false arguments limit the scan to singletons and prevent eager
                     // initialisation of lazy or factory beans, so the scan does not create beans
                     // itself.
                     Map<String,IRabbitMQResourceInitializer> mapOfBeans = this.applicationContext.getBeansOfType(IRabbitMQResourceInitializer.class,false,false);
                     Collection<IRabbitMQResourceInitializer> beans = mapOfBeans.values();
                     LOG.info("Retry enabled RMQ beans {}",beans.size());
                     for(IRabbitMQResourceInitializer bean : beans){
                         if(bean.canRetry()){
                             callRetry(bean);
                         }
                     }
                 }
             }
         }catch (Exception e){
             // Catching here keeps the exception inside the task; a task that throws would stop
             // the executor from running it again.
             LOG.error("Error while initialing RMQ beans {}",e);
         }



    }

    private void callRetry(IRabbitMQResourceInitializer  bean){
        try{
             Boolean initBean = this.initializedBeans.get(bean);

            // Null means the bean has never succeeded; false is never written here but is handled
            // the same way.
            if(initBean == null || initBean == false){
                LOG.info("RMQ bean {} is not initialized. Attempt Retry ",bean.getClass().getName());
                // A false result leaves the bean unrecorded and an exception is caught below, so
                // in either case the next pass tries again.
                if(bean.rmqInit()){
                    this.initializedBeans.put(bean,true);
                    LOG.info("RMQ bean {} is  initialized.",bean.getClass().getName());
                }
            }
        }catch (Exception e){
            LOG.error("Error while re-initialing RMQ bean {}. Will attempt retry",bean.getClass().getName(),e);
        }

    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public boolean isRMQResourceRetryEnabled(){
        // Passes true as the fallback, so retries run unless the key is set to false.
        return this.entityUtil.getBoolean(RMQ_RESOURCE_RETRY_ENABLED,true);
    }

    private long getRetryPeriodInMs(){
        return this.entityUtil.getLong(RMQ_RESOURCE_RETRY_PERIOD_MS, RETRY_PERIOD_MS);
    }

    private long getRetryDelayPeriodInMs(){
        return this.entityUtil.getLong(RMQ_RESOURCE_RETRY_INIT_DELAY_MS, RETRY_INIT_DELAY_MS);
    }
}
