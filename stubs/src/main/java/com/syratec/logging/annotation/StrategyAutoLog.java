/*
 * Stand-in for the in-house logging library (com.syratec.logging): the annotation of the
 * LogStrategy classes that set how a package's methods are logged. The stand-in only declares it:
 * nothing here reads it, so it changes no logging.
 */
package com.syratec.logging.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StrategyAutoLog {

    AutoLogLevel publicMethods();

    AutoLogLevel nonPublicMethods();

    LogVoidExit voidExit();

    Class<?>[] excludedParents();
}
