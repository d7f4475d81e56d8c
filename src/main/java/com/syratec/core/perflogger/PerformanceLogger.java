package com.syratec.core.perflogger;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 Annotation to log classes whose methods could be slow.
 <p>You can set the threshold for each class by setting the
 perflogger.{packageName.className}.thresholdMillis&nbsp;property using the standard properties overrides.
 Setting the property for a class overrides this annotations threshold value.</p>
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Inherited
@Documented
public @interface PerformanceLogger {

   /**
    * @return If true, the caller of the method will be captured and logged in the ET log message
    */
   boolean includeCaller() default false;

   /**
    * @return If true, the parameters that were passed to the annotated joinpoint will be captured(.toString()) and logged in the ET log message
    */
   boolean includeParams() default false;

   /**
    * set the threshold to be used in the logging of the elapsed time. for instance, if you are
    * putting an annotation
    * on a class that does RPC, you might use a higher threshold than a class that does no
    * serialization
    * @return number of milli second that will be considered the threshold.  values of 0 or less
    * fall back to the default threshold
    */
   long thresholdMillis() default 0;

}
