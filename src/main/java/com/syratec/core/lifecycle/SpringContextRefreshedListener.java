/*
 * On each Spring context refresh, calls initialize on every bean that implements
 * IBeanInitProcessor, using the context Spring injects through setApplicationContext.
 */
package com.syratec.core.lifecycle;

import com.syratec.svc.base.interfaces.IBeanInitProcessor;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Event listener that calls beans IBeanInitProcessor on startup.
 */
public class SpringContextRefreshedListener implements ApplicationListener<ContextRefreshedEvent>, ApplicationContextAware
{

    ApplicationContext applicationContext;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event)
    {
        // The beans run in the map's order with no priority sort, and a context refreshed again
        // runs them again.
        Map<String,IBeanInitProcessor> mapOfBeans = applicationContext.getBeansOfType(IBeanInitProcessor.class);
        Collection<IBeanInitProcessor> beans = mapOfBeans.values();
        for (IBeanInitProcessor bean:beans) {

            try {
                bean.initialize();
            } catch (Throwable ex) {
                // The stack trace is printed and the error rethrown, so later beans are skipped
                // and the failure reaches the event publisher.
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
