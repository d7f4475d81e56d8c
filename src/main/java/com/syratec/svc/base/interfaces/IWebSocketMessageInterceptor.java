package com.syratec.svc.base.interfaces;

import java.util.Map;

/**
 * interface for sub-class which wants to register with the particular interceptor 
 * which would listen on particular events
 *
 * @param <T>
 */
public interface IWebSocketMessageInterceptor<T>{
	/**
	 * Intercepts the message
	 * 
	 * @param obj
	 * @param commandContext
	 * @return
	 */
	public Object intercept(T obj,Map<String,Object> commandContext);

	/**
	 * returns the id of the event this interceptor listens to
	 * 
	 * @return
	 */
	public long getEventId();
}
