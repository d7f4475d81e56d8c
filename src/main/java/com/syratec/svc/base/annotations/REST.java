package com.syratec.svc.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used in ASSURE for controlling producer HTTP method parameters
 * and message sections.
 * 
 * Apply to producer class that implement producer annotations.
 * Marked for generation.
 * 
 */
@Inherited
@Target( { ElementType.TYPE, ElementType.METHOD } )
@Retention( RetentionPolicy.SOURCE )
public @interface REST
{
	// Defaults are GET, an empty path and JSON for both directions. SOURCE retention leaves these
	// readable only during compilation.
	public abstract HTTPMethod http() default HTTPMethod.GET;
	
	public abstract String path() default "";
	
	public abstract ContentType produces() default ContentType.JSON;
	
	public abstract ContentType consumes() default ContentType.JSON;
}
