/*
 * Marks code whose calls TracePerformanceAspect may time; value names the metric. Runtime
 * retention lets the aspect read it.
 */
package com.syratec.core.stat;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD,ElementType.TYPE})
@Inherited
@Documented
public @interface TracePerformance {
	String value();
}
