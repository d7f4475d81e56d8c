/*
 * Bean Validation check for LengthLimit, where the annotation's value is the maximum length
 * allowed.
 */
package com.syratec.svc.base.validations.constraints.impl;

import com.syratec.svc.base.validations.constraints.LengthLimit;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class LengthLimitCheck implements ConstraintValidator<LengthLimit, String> {

    private int maxLength;

    @Override
    public void initialize(LengthLimit lengthLimit) {
        maxLength = lengthLimit.value();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext constraintValidatorContext) {
        // Null passes; with value 5, "abcde" passes and "abcdef" fails, counting UTF-16 chars.
        return value == null || value.length() <= maxLength;
    }

}
