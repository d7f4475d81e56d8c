/*
 * Bean Validation check for InRange: initialize copies min, max and isNullable from the
 * annotation, and isValid tests the number against that inclusive range.
 */
package com.syratec.svc.base.validations.constraints.impl;

import com.syratec.svc.base.validations.constraints.InRange;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class InRangeCheck implements ConstraintValidator<InRange, Number> {

    long min;
    long max;
    boolean isNullable;

    @Override
    public void initialize(InRange inRange) {
        min = inRange.min();
        max = inRange.max();
        isNullable = inRange.isNullable();
    }

    @Override
    public boolean isValid(Number aNumber, ConstraintValidatorContext constraintValidatorContext) {
        // Compares longValue, so fractions are truncated: with min 1 and max 10, 10.7 passes as 10
        // and 0.5 fails as 0.
        return (aNumber == null ? isNullable : (aNumber.longValue() >= min && aNumber.longValue() <= max));
    }

}
