package com.syratec.svc.base.annotations;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Apply to producer class that implement ANY protocol.
 * Marked for generation.
 * 
 */
@Inherited
@Retention( RetentionPolicy.SOURCE )
public @interface Protocol
{
	
}
