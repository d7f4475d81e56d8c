/*
 * A method annotation kept at runtime for reflection. It has one broadcast flag, which defaults to
 * false.
 */
package com.syratec.svc.irc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AppMethod {
	boolean broadcast() default false;
}
