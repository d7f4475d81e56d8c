package com.syratec.svc.base.validations.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;
import javax.validation.ReportAsSingleViolation;

/**
 * The string must not be null and must hold at least one non-whitespace char. Composed of the
 * Bean Validation NotBlank, reported as this constraint's own message.
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
@ReportAsSingleViolation
@javax.validation.constraints.NotBlank
public @interface NotBlank {

    String message() default "{err.notblank}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
