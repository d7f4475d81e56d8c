/*
 * Stand-in for the in-house logging library (com.syratec.logging): the annotation of the
 * LogStrategy classes that set how a package's methods are logged.
 */
package com.syratec.logging.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StrategyAutoLog {

    AutoLogLevel publicMethods() default AutoLogLevel.INFO;

    AutoLogLevel nonPublicMethods() default AutoLogLevel.TRACE;

    LogVoidExit voidExit() default LogVoidExit.YES;

    Class<?>[] excludedParents() default {};
}
