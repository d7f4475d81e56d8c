/*
 * Spring bean post-processor that acts after each bean's initialization. It does two things.
 * First, when no CommonAnnotationBeanPostProcessor bean is registered, it warns about
 * CGLIB-proxied beans whose class hierarchy declares a @PostConstruct method. Second, it
 * reflectively calls a configured no-argument method on beans whose names are listed in beansInfo.
 * The isSpringProcessor flag is written in setApplicationContext and read in
 * postProcessAfterInitialization.
 */
package com.syratec.core.spring;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class F9BeanPostProcessor implements BeanPostProcessor, ApplicationContextAware {

    private static Logger logger = LogManager.getLogger(F9BeanPostProcessor.class);

    /**
     * Stays false until setApplicationContext finds the annotation processor, so the warning check
     * runs by default.
     */
    private boolean isSpringProcessor = false;

    /**
     * Maps a bean name to the method name to call after initialization; a second put for the same
     * bean name replaces the earlier method.
     */
    private Map<String,String> beansInfo = new HashMap<>();

    public F9BeanPostProcessor() {
        // bean name -> no-arg method invoked after initialization
        this.beansInfo.put("loginServiceImpl", "init");

    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        try {
            // look up the annotation processor by type
            Class cls = Class.forName("org.springframework.context.annotation.CommonAnnotationBeanPostProcessor");
            // Includes non-singleton beans but does not force eager initialization; the flag
            // becomes true if at least one bean of that type is defined.
            isSpringProcessor = applicationContext.getBeanNamesForType(cls, true, false).length == 0 ? false : true;
        } catch (ClassNotFoundException cnfe) {
            // When the class is not on the classpath, the flag stays false and the exception is
            // logged only at trace level.
            logger.trace(cnfe);
            isSpringProcessor = false;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            isSpringProcessor = false;
        }

        logger.info("we use spring processor - {}", isSpringProcessor);
    }


    @Override
    public Object postProcessBeforeInitialization(Object o, String s) {
        return o;
    }

    private boolean processClass(Class type) {
        // Superclasses are checked before the class itself. For C extends B, B is checked first,
        // because B's superclass is Object and recursion stops there; C is checked only if B had
        // no @PostConstruct method.
        if (type.getSuperclass()!=null && !type.getSuperclass().equals(Object.class)) {
            boolean result = processClass(type.getSuperclass());
            if (result) {
                return result;
            }
        }
        Method[] methods = type.getMethods();
        if (methods == null) {
            return false;
        }

        for (Method m : methods) {
            if (m.getAnnotation(PostConstruct.class) != null) {
                return true;
            }
        }

        // getMethods sees only public methods, so declared methods are scanned as well to catch
        // non-public @PostConstruct methods.
        methods = type.getDeclaredMethods();
        if (methods == null) {
            return false;
        }

        for (Method m : methods) {
            if (m.getAnnotation(PostConstruct.class) != null) {
                return true;
            }
        }


        return false;
    }


    @Override
    public Object postProcessAfterInitialization(Object o, String s) {
        // The proxy is unwrapped to its target class, because the proxy subclass itself is not
        // where the annotated methods are declared.
        if (!isSpringProcessor) {
            if (o != null && AopUtils.isCglibProxy(o)) {
                if (processClass(AopUtils.getTargetClass(o))) {
                    // log that something wrong
                    logger.warn("please check that PostContruct worked as expected for {} {}", s, o);
                }
            }
        }
        if (beansInfo.containsKey(s)) {
            String methodName = beansInfo.get(s);
            Method[] methods = o.getClass().getMethods();
            if (methods != null) {
                for (Method m : methods) {
                    // Every public method with this name and no parameters is invoked; overloads
                    // that take parameters are skipped, and if nothing matches, nothing is called.
                    if (m.getName().equals(methodName)) {
                        if (m.getParameterCount() == 0) {
                            try {
                                m.invoke(o);
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                                // Wrapping the failure in BeanInitializationException makes
                                // creation of this bean fail instead of continuing
                                // half-initialized.
                                throw new BeanInitializationException("Init method '" + methodName + "' failed for bean '" + s + "'", e);
                            }
                        }
                    }
                }
            }
        }

        return o;
    }
}
