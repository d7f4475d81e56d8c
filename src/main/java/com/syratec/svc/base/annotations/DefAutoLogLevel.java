/*
 * Marks a method with a default AutoLogLevel. SOURCE retention means the mark exists only for
 * source-level processing and is dropped from class files.
 */
package com.syratec.svc.base.annotations;

import com.syratec.logging.annotation.AutoLogLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Apply to invoker params with default value
 * 
 */
@Target( ElementType.METHOD )
@Retention( RetentionPolicy.SOURCE )
public @interface DefAutoLogLevel
{
   AutoLogLevel value();
}
