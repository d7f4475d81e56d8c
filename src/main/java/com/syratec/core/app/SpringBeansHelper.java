/*
 * Looks a bean up by name in a given ApplicationContext and returns null instead of throwing, with
 * one overload for each logger type.
 */
package com.syratec.core.app;

import com.syratec.logging.ILogger;

import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

public class SpringBeansHelper {

    private SpringBeansHelper() {}

    public static <T> T safeCreateBean(ApplicationContext applicationContext, String beanName, ILogger logger) {
        T bean = null;
        try {
            // The cast is unchecked, so a bean of the wrong type surfaces as ClassCastException
            // where the caller assigns the result, not here.
            bean = (T) applicationContext.getBean(beanName);
        } catch (NoSuchBeanDefinitionException nsbde) {
            // A missing bean is logged at info level, any other failure at warn level.
            logger.info("no {} bean", new Object[]{beanName});
        } catch (Exception e) {
            logger.warn("some problem with {} bean", new Object[]{beanName, e});
        }
        return bean;
    }

    public static <T> T safeCreateBean(ApplicationContext applicationContext, String beanName,
            Logger logger) {
        T bean = null;
        try {
            bean = (T) applicationContext.getBean(beanName);
        } catch (NoSuchBeanDefinitionException nsbde) {
            logger.info("no {} bean", beanName);
        } catch (Exception e) {
            // Log4j takes a trailing Throwable argument as the exception to log, so the stack
            // trace is kept.
            logger.warn("some problem with {} bean", beanName, e);
        }
        return bean;
    }

}
