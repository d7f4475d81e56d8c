package com.syratec.svc.base.util;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.springframework.util.MethodInvoker;

/**
 * Utility class for invoking method on the target object. 
 * This utility class uses reflection for method invocation. So method arguments if any 
 * should be specified as object argument types. 
 */
public class InvocationUtil {

	private static final Logger logger = Logger.getLogger(InvocationUtil.class.getName());

	/**
	 * Not implemented; always throws a RuntimeException.
	 * @param targetObject - Object on which the provided method needs to be invoked. 
	 * @param methodName - Name of the method needs to be invoked. 
	 * @param inputs - Input arguments for the method being invoked. 
	 * @return Never returns normally. 
	 */
	public static Object invokeMethodjava7(Object targetObject, String methodName, Object[] inputs) {
		throw new RuntimeException("Not Implemented yet.");
	}

	/**
	 * Invokes a method through MethodInvoker, logging the invocation and
	 * returning invocation failures instead of throwing them.
	 * @param targetObject - Object on which the provided method needs to be invoked. 
	 * @param methodName - Name of the method needs to be invoked. 
	 * @param inputs - Input arguments for the method being invoked. 
	 * @return Returns either result of method invocation as an Object or the exception that occurred. 
	 */
	public static Object invokeMethod(Object targetObject, String methodName, Object[] inputs) {
		// Stays null when the target method returns null or is void.
		Object result = null;
		MethodInvoker methodInvoker = new MethodInvoker();
		methodInvoker.setTargetObject(targetObject);
		methodInvoker.setTargetMethod(methodName);
		methodInvoker.setArguments(inputs);
		// The check skips the string building and Arrays.toString work unless debug logging is on.
		if(logger.isDebugEnabled()){
			if(inputs != null && inputs.length > 0){
				logger.debug("InvocationUtil.invokeMethod invoking Method ["+methodName+"] on Target Object ["+targetObject+"] input parameters for method invocation are "+ Arrays.toString(inputs));
			}else{
				logger.debug("InvocationUtil.invokeMethod invoking Method ["+methodName+"] on Target Object ["+targetObject+"]");
			}
		}
		
		try{
			// prepare resolves the method by name and argument types. Primitive parameters must be
			// passed in their boxed form.
			methodInvoker.prepare();
			result = methodInvoker.invoke();
		}	catch(InvocationTargetException e){
		    logger.error("Invocation Error"+e);
			logger.error("Invocation Error"+e.getTargetException());
			if(e.getTargetException() != null)
				result = e.getTargetException();
			else
				result = new RuntimeException(e.toString());
		}catch(IllegalAccessException e){
			logger.error("IllegalAccessException Error"+e);
			result = new RuntimeException(e.toString());
		}catch(ClassNotFoundException e){
			logger.error(e);
			result = e;
		}catch(NoSuchMethodException e){
			logger.error(e);
			result = new RuntimeException(e.toString());
		}
		
		return result;
	}

}
