/*
 * Forwards Spring's context-stopped event to the bean named lifeCycleManager, passing the event
 * timestamp to appStopped.
 */
package com.syratec.core.lifecycle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextStoppedEvent;

public class SpringContextStoppedListener implements ApplicationListener<ContextStoppedEvent>
{
    private static final Logger logger=LogManager.getLogger(SpringContextStoppedListener.class);

    @Override
    public void onApplicationEvent(ContextStoppedEvent event)
    {
        System.out.println("SpringContextStartedListener.appStopped");
        // Any failure is logged and not rethrown, so a lookup or listener error does not break the
        // stop event.
        try
        {
            ILifeCycleManager mgr = (ILifeCycleManager)event.getApplicationContext().getBean("lifeCycleManager");
            if (mgr != null) mgr.appStopped(event.getTimestamp());
        }
        catch (Throwable t)
        {
            logger.catching(t);
        }
    }
}
