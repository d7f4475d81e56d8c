/*
 * Stand-in for the Spring AOP class helper of CXF 2.7.0 (cxf-api), which the JAX-RS front end uses to
 * find the real class of each service bean and provider. CXF 2.7.0's own copy calls
 * AopUtils.isCglibProxyClass(Class), which Spring 4.2 no longer has (NoSuchMethodError when the
 * jaxrs:server starts); this one asks Spring's ClassUtils instead and unwraps proxies the same way.
 * Classes of the webapp come before its libraries, so this copy is the one loaded.
 */
package org.apache.cxf.common.util;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.util.ClassUtils;

class SpringAopClassHelper extends ClassHelper {

    SpringAopClassHelper() throws Exception {
        Class.forName("org.springframework.aop.support.AopUtils");
        Class.forName("org.springframework.aop.framework.Advised");
    }

    @Override
    protected Class<?> getRealClassFromClassInternal(Class<?> cls) {
        if (ClassUtils.isCglibProxyClass(cls)) {
            return getRealClassFromClassInternal(cls.getSuperclass());
        }
        return cls;
    }

    @Override
    protected Object getRealObjectInternal(Object o) {
        if (o instanceof Advised) {
            try {
                return getRealObjectInternal(((Advised) o).getTargetSource().getTarget());
            } catch (Exception ex) {
                // not unwrapped: the proxy itself
            }
        }
        return o;
    }

    @Override
    protected Class<?> getRealClassInternal(Object o) {
        if (AopUtils.isAopProxy(o) && o instanceof Advised) {
            try {
                TargetSource targetSource = ((Advised) o).getTargetSource();
                Object target;
                try {
                    target = targetSource.getTarget();
                } catch (BeanCreationException ex) {
                    // a target that cannot be made yet (e.g. another scope): its declared class
                    return getRealClassFromClassInternal(targetSource.getTargetClass());
                }
                if (target == null) {
                    Class<?> targetClass = AopUtils.getTargetClass(o);
                    if (targetClass != null) {
                        return getRealClassFromClassInternal(targetClass);
                    }
                } else {
                    return getRealClassInternal(target);
                }
            } catch (Exception ex) {
                // fall through to the proxy's own class
            }
        } else if (ClassUtils.isCglibProxyClass(o.getClass())) {
            return getRealClassFromClassInternal(AopUtils.getTargetClass(o));
        }
        return o.getClass();
    }
}
