package com.syratec.svc.base.interfaces;

import com.syratec.svc.base.context.ServiceContext;
import com.syratec.svc.base.context.SubscriptionContext;

import java.util.concurrent.Future;

/**
 * interface to be implemented by all service invokers.
 *
 */
public interface IServiceInvoker {

	/**
	 * invoke a service in a non blocking way
	 * 
	 * @param context
	 * @return
	 */
	Future<Object> invokeServiceAsync(ServiceContext context);

	/**
	 * invoke a service in a blocking way
	 * 
	 * @param context
	 * @return
	 */
	Object invokeService(ServiceContext context);

	/**
	 * publish to all subscription events to all registered subscribers
	 * 
	 * @param context
	 */
	void publish(SubscriptionContext context);

	/**
	 * processes the invocation result after the invocation
	 * 
	 * @param context
	 * @param result
	 */
	void postProcessInvocation(ServiceContext context, Object result);

	/**
	 * processes the context before the invocation
	 * 
	 * @param context
	 */
	void preProcessContext(ServiceContext context);

}
