package com.syratec.core.lifecycle;

import com.syratec.core.security.service.ISecurityService;

import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.support.AbstractRefreshableConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Test helper: the framework and data area files (framework-test-context.xml) with every bean lazy, so a
 * test builds only the beans of its job and what they inject. The refresh-time initialize() of every
 * IBeanInitProcessor is left out; a test initializes the beans it uses, as that listener would.
 */
public final class FrameworkTestContext {

    private FrameworkTestContext() {
    }

    public static XmlWebApplicationContext load(String... extraLocations) {
        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(new MockServletContext());
        String[] locations = new String[extraLocations.length + 1];
        locations[0] = "classpath:framework-test-context.xml";
        System.arraycopy(extraLocations, 0, locations, 1, extraLocations.length);
        context.setConfigLocations(locations);
        return refreshLazy(context);
    }

    /**
     * The given class path files alone, loaded the same way (every bean lazy, no refresh listener), with
     * a servlet context as the webapp's (the message-queue invokers take its context path).
     */
    public static ClassPathXmlApplicationContext loadLazy(String... locations) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(locations, false);
        context.addBeanFactoryPostProcessor(beanFactory -> beanFactory.registerResolvableDependency(ServletContext.class, new MockServletContext()));
        return refreshLazy(context);
    }

    private static <C extends AbstractRefreshableConfigApplicationContext> C refreshLazy(C context) {
        context.addBeanFactoryPostProcessor(beanFactory -> {
            for (String name : beanFactory.getBeanDefinitionNames()) {
                beanFactory.getBeanDefinition(name).setLazyInit(true);
            }
            ((BeanDefinitionRegistry) beanFactory).removeBeanDefinition("springContextRefreshedListener");
        });
        context.refresh();
        context.getBean("springApplicationContext");
        return context;
    }

    /**
     * Stands for the security area's service, which the lifecycle manager injects; the framework jobs
     * under test don't call it.
     */
    public static ISecurityService securityService() {
        return (ISecurityService) Proxy.newProxyInstance(ISecurityService.class.getClassLoader(),
                new Class<?>[]{ISecurityService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("toString")) {
                        return "test securityService";
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
