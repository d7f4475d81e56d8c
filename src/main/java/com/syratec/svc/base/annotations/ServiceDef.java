package com.syratec.svc.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Apply to service before PUBLIC checkout to SVN.
 * 
 */
@Inherited
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.SOURCE )
public @interface ServiceDef
{
	/**
	 * Service name.
	 * 
	 * @return service name
	 */
	public abstract String name();

	/**
	 * Description of service. Will be used as artifact description in maven
	 * repository.
	 */
	public abstract String description();
}
