/*
 * Declares a Bean Validation constraint annotation that is kept at runtime, so the validator can
 * find it on fields, methods and parameters, together with the three members every Constraint
 * annotation must declare.
 */
package com.syratec.svc.base.validations.constraints;

import com.syratec.svc.base.validations.constraints.impl.LengthLimitCheck;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The string may be at most value chars long. Null passes. Checked by LengthLimitCheck.
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = LengthLimitCheck.class)
public @interface LengthLimit {

    // The braces make the validator resolve err.length as a key in its message bundle instead of
    // using the text as written.
    String message() default "{err.length}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Has no default, so every use must give a limit, for example @LengthLimit(50).
    int value();
}
