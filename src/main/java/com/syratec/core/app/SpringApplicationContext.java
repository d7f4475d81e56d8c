/*
 * Keeps the Spring ApplicationContext in a static field, so classes Spring does not manage, such
 * as Session, can look beans up through static methods. Spring fills the field through
 * setApplicationContext when this class is registered as a bean; setApplicationContextStatic does
 * the same from plain code. Lookups by name are cached, while lookups by type go to the context
 * every time.
 */
package com.syratec.core.app;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringApplicationContext implements ApplicationContextAware {

    private static final ILogger LOG = Log4jLogger.build(SpringApplicationContext.class);

    /** 
     * Spring application context. 
     */
    private static ApplicationContext context;

    /**
     * Name-keyed cache with no removal, so a bean, even a prototype-scoped one, is the same
     * instance after its first lookup, and a context set later does not replace cached entries.
     */
    private static Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // assign the ApplicationContext into a static variable
        context = applicationContext;  
    }

    /** 
     * Getting bean from application context. 
     */
    public static Object getBean(String beanName) {
        Object retVal = map.get(beanName);
        if (retVal != null) 
            return retVal;
        retVal = context.getBean(beanName);
        map.put(beanName, retVal);
        return retVal;
    }

    public static boolean containsBean(String beanName) {
        if (map.get(beanName) != null)
            return true;
        // A cached name answers true; with no context set yet the answer is false.
        return context != null ? context.containsBean(beanName) : false;
    }

    public static String[] getBeanNamesForType(Class<?> klass) {
        return context.getBeanNamesForType(klass);
    }

    public static <T> Collection<T> getBeansOfType(Class<T> klass) {
        return context.getBeansOfType(klass).values();
    }

    public static <T> Map<String, T> getBeansMapOf(Class<T> klass) {
        return context.getBeansOfType(klass);
    }

    public static <T> T getBean(Class<T> klass) {
        try {
            // A missing bean is logged as a warning and comes back as null;
            // NoUniqueBeanDefinitionException extends NoSuchBeanDefinitionException, so several
            // matches end the same way.
            return context.getBean(klass);
        } catch (NoSuchBeanDefinitionException e) {
            LOG.catching(Level.WARN,e);
            return null;
        }
    }

    public static void setApplicationContextStatic(ApplicationContext applicationContext) {
        // assign the ApplicationContext into a static variable
        context = applicationContext;
    }
}
