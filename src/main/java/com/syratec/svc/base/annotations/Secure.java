/*
 * Marks a method with a single string value. SOURCE retention keeps it out of class files, so only
 * source-level processing can read it.
 */
package com.syratec.svc.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Marks method which required salt.
 * 
 */
@Inherited
@Target( ElementType.METHOD )
@Retention( RetentionPolicy.SOURCE )
public @interface Secure
{
	String value();
}
