package com.syratec.svc.base.interfaces;

import java.util.Map;

/**
 * interface to be implemented by the mapper class
 *
 * @param <R>
 * @param <T>
 */
public interface IWebSocketMessageMapper<R,T>{
	
	/**
	 * performs mapping from one type to other type
	 * 
	 * @param obj
	 * @param commandContext
	 * @return
	 */
	public R map(T obj,Map<String,Object> commandContext);
}
