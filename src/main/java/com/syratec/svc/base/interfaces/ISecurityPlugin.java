package com.syratec.svc.base.interfaces;

import com.syratec.svc.base.context.ServiceContext;

/**
 * Interface to be implemented by the particular security plug-in so that
 * particular service invocation can be authorized and can fail on the security
 * constraint check.
 *
 */
public interface ISecurityPlugin {
	/**
	 * checks the permission based on the ServiceContext object passed
	 * 
	 * @param context
	 */
	public void checkPermissions(ServiceContext context);

}
