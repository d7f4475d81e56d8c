/*
 * A service invoker whose permission check is supplied through a security plugin setter.
 */
package com.syratec.svc.base.interfaces;

/**
 * Pluggable service invoker.
 *
 */
public interface IPluggableServiceInvoker extends IServiceInvoker {
	
	void setSecurityPlugin(ISecurityPlugin securityPlugin);
}
