/*
 * Declares a runtime-retained Bean Validation annotation for fields, getters and parameters, whose
 * members are exactly the three that every Constraint annotation is required to have.
 */
package com.syratec.svc.base.validations.constraints;

import com.syratec.svc.base.validations.constraints.impl.NotNullCheck;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value must not be null. Checked by NotNullCheck.
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = NotNullCheck.class)
public @interface NotNull {

    // Resolved as the key err.notnull in the validator's message bundle.
    String message() default "{err.notnull}";

    // Left empty, the check runs in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
