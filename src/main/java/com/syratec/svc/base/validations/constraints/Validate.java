package com.syratec.svc.base.validations.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate services with this annotation if you need Validations to occur within them
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Validate {

    // Extra validation groups. ValidationAspect adds Default to a non-empty list, and an empty
    // list means Default alone.
    Class<?>[] groups() default {};

}
