package com.syratec.svc.base.validations.constraints;

import com.syratec.svc.base.validations.constraints.impl.InRangeCheck;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The number must lie between min and max, both inclusive. Null passes only when isNullable is
 * set. Checked by InRangeCheck.
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = InRangeCheck.class)
public @interface InRange {

    String message() default "{err.range}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    long min() default Long.MIN_VALUE;

    long max() default Long.MAX_VALUE;

    boolean isNullable() default false;
}
