package com.syratec.svc.base.rabbitmq;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Test helper: makes every bean of the loaded area files lazy, so a test builds only the beans
 * it asks for and what they inject; the static context holder stays eager as in the webapp.
 */
public class LazyBeansPostProcessor implements BeanFactoryPostProcessor {

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        for (String name : beanFactory.getBeanDefinitionNames()) {
            beanFactory.getBeanDefinition(name).setLazyInit(!name.equals("springApplicationContext"));
        }
    }
}
