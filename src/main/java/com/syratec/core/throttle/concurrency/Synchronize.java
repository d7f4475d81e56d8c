/*
 * Marks a method whose calls run under a lock. value is the key namespace, level picks the org or
 * user id, and distributed chooses a distributed lock over a local one.
 */
package com.syratec.core.throttle.concurrency;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the aspect read the annotation at call time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
@Documented
public @interface Synchronize {
    String value() default "";

    ConcurrencyLevel level() default ConcurrencyLevel.USER;

    boolean distributed() default true;
}
