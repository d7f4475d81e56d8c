/*
 * An attribute-less marker annotation for methods, retained at runtime so reflection can find it.
 */
package com.syratec.svc.irc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface VccMethod {
}
