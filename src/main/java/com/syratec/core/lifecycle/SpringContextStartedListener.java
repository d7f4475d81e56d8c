/*
 * Forwards Spring's context-started event to the bean named lifeCycleManager, passing the event
 * timestamp to appStarted.
 */
package com.syratec.core.lifecycle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextStartedEvent;

/**
 * Event listener that notifies the lifeCycleManager bean that the application started.
 */
public class SpringContextStartedListener implements ApplicationListener<ContextStartedEvent>
{
    private static final Logger logger= LogManager.getLogger(SpringContextStartedListener.class);

    @Override
    public void onApplicationEvent(ContextStartedEvent event)
    {
        System.out.println("SpringContextStartedListener.appStarted");
        // Any failure, including a missing or wrongly typed bean, is logged and not rethrown, so
        // event publishing goes on.
        try
        {
            ILifeCycleManager mgr = (ILifeCycleManager)event.getApplicationContext().getBean("lifeCycleManager");
            if (mgr != null) mgr.appStarted(event.getTimestamp());
        }
        catch (Throwable t)
        {
            logger.catching(t);
        }
    }
}
