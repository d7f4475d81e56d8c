/*
 * Maps interfaces to dynamic proxies and describes each of their methods. Calls on a proxy become
 * serialized InvokeInfo requests, and incoming requests are dispatched to registered
 * implementations. register builds one descriptor per interface, with a proxy whose handler is
 * this registrator and one method descriptor per declared method; each method's role and
 * invocation type come from the registrator's role and the method's annotations. A proxy call is
 * looked up by declaring class and method key and passed to the Invoker. performInvocation
 * deserializes an InvokeInfo, finds the same descriptors by name and key, and calls the
 * implementation by reflection. Lookups are linear scans of an unsynchronized ArrayList.
 */
package com.syratec.svc.irc;

import com.syratec.svc.base.serialize.ISerializer;
import com.syratec.svc.irc.annotation.AppMethod;
import com.syratec.svc.irc.annotation.Oneway;
import com.syratec.svc.irc.annotation.VccMethod;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IRCRegistrator implements InvocationHandler {
	private static final Logger LOG = LogManager.getLogger(IRCRegistrator.class);
	
	public static class ObjectDescriptor {
		public Object impl;
		public Object proxy;
	}
	public static class MethodDescriptor {
		public Method method;
		public Role role;
		public InvocationType invocationType;
	}
	
	/**
	 * key is the methodKey string of the described method and is what lookups compare against.
	 */
	private static class MethodDescriptorFull extends MethodDescriptor{
		private String key;
		private MethodDescriptorFull(String key) {
			this.key = key;
		}
		
	}
	
	private static class ObjectDescriptorFull extends ObjectDescriptor {
		private String key;
		private MethodDescriptorFull[] methods;
		private ObjectDescriptorFull(String key, Object impl, Object proxy, int methodCount) {
			this.impl = impl;
			this.proxy = proxy;
			this.key = key;
			this.methods = new MethodDescriptorFull[methodCount];
		}
	}
	
    /**
     * Receives every proxy call except Object's own methods, together with the descriptors
     * resolved for it.
     */
    public static interface Invoker {
    	Object invoke(ObjectDescriptor objD, MethodDescriptor methodD, Object[] args) throws Throwable;
    }
	
    public static class InvokeException extends Exception {
    	private static final long serialVersionUID = 1L;

		public InvokeException(String message) {
            super(message);
        }

		public InvokeException(Throwable cause) {
            super(cause);
        }
	}

	/**
	 * clazz holds the interface's canonical name and method holds its methodKey, so the sending
	 * and receiving sides must register the same interface.
	 */
	public static class InvokeInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public String clazz;
		public String method;
		public Object[] args;
		
		public InvokeInfo(String clazz, String method, Object[] args) {
			super();
			this.clazz = clazz;
			this.method = method;
			this.args = args;
		}

		@Override
		public String toString() {
			return "InvokeInfo [clazz=" + clazz + ", method=" + method + ", args=" + Arrays.toString(args) + "]";
		}

	}
	
	/**
	 * Kept in registration order; registering an interface twice adds a second entry, but getFull
	 * always returns the first match.
	 */
	private ArrayList<ObjectDescriptorFull> objects = new ArrayList<>();
	private Role role; 
	private Invoker invoker;
	private ISerializer serializer;

	
	public IRCRegistrator(Role role, Invoker invoker, ISerializer serializer) {
		this.role = role;
		this.invoker = invoker;
		this.serializer = serializer;
	}
	
	public void register(Object impl) {
		// profile registration
		Class<?>[] ifaces = impl.getClass().getInterfaces();
		assert(ifaces.length == 1);
		registerImpl(impl, ifaces[0]);
	}
	
	/**
	 * Leaves impl null, so performInvocation rejects calls to this interface while its proxy can
	 * still be used for outgoing calls.
	 */
	public void register(Class<?> iface) {
		// profile registration
		registerImpl(null, iface);
	}
	
	public ObjectDescriptor get(Class<?> cl){
		return getFull(cl);
	}
	
	private ObjectDescriptorFull getFull(Class<?> c) {
		return getFull(c.getCanonicalName());
	}
	
	private ObjectDescriptorFull getFull(String key) {
		for(ObjectDescriptorFull descriptor : objects) {
			if(descriptor.key.equals(key)) {
				return descriptor;
			}
		}
		return null;
	}
	
	/**
	 * Proxy method, delegates the call to the invoker
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Object methods are handled locally and not sent through the invoker: equals compares
		// identity and hashCode uses the identity hash.
		if(method.getDeclaringClass().equals(Object.class)) {
			if(method.getName().equals("equals")) {
				return proxy == args[0];
			}
			if(method.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			// Any other Object method, such as toString, is invoked on the interface's Class
			// object rather than the proxy, so the result describes the interface.
			return method.invoke(proxy.getClass().getInterfaces()[0] /* iface */, args);
		}
		
		ObjectDescriptorFull obj = getFull(method.getDeclaringClass());
		return invoker.invoke(obj, methodDescriptor(obj, method), args);
	}
	

	public byte[] performInvocation(byte[] request) throws InvokeException {
		LOG.trace("performInvocation");
		
		try {
			InvokeInfo info = (InvokeInfo) serializer.deserialize(request);
			LOG.trace("invokationInfo {}", info);
			
			// A null info, an unknown class, an interface registered without an implementation and
			// an unknown method key all end in the same InvokeException.
			ObjectDescriptorFull d  = info == null ? null : getFull(info.clazz);
			MethodDescriptor mD = d == null || d.impl == null ? null : methodDescriptor(d, info.method);
				
			if(mD == null) { 
				throw new InvokeException("No object or method found");
			}
			
			// The return value is serialized as it is, so a void method yields the serialized
			// null.
			return serializer.serialize(mD.method.invoke(d.impl, info.args));
		} catch(InvocationTargetException e) {
			// The reflective wrapper is removed, so the cause is the implementation's own
			// exception.
			throw new InvokeException(e.getTargetException());
		} catch(IllegalAccessException e) {
			throw new InvokeException(e);
		}		
	}
	
	public byte[] serialize(Method m, Object[] args) {
		// Builds the request in the form performInvocation expects: interface canonical name,
		// methodKey and the raw argument array.
		return serializer.serialize(new InvokeInfo(m.getDeclaringClass().getCanonicalName(), methodKey(m), args));
	}
	
	
	private void registerImpl(Object impl, Class<?> iface) {
		Method[] methods = iface.getDeclaredMethods();
		// The proxy implements only iface, and all its calls come back to invoke on this
		// registrator.
		Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, this);
		ObjectDescriptorFull obj = new ObjectDescriptorFull(iface.getCanonicalName(), impl, proxy, methods.length);
		objects.add(obj);
		int index = 0;
		for(Method m : methods) {
			MethodDescriptorFull mD = new MethodDescriptorFull(methodKey(m));
			obj.methods[index++] = mD;
			mD.method = m;
			mD.invocationType = InvocationType.REGULAR;
			// Without annotations, a method takes the registrator's own role when an
			// implementation exists; with no implementation, VCC becomes APP and any other role
			// becomes VCC.
			mD.role = impl == null ?
					this.role.equals(Role.VCC) ? Role.APP : Role.VCC 
					: this.role;
			
			boolean broadcast = false;
			// Annotations override the defaults, and if both role annotations are present, the
			// last one seen wins. AppMethod with broadcast true makes the method BROADCAST even
			// when Oneway is also present, in either order.
			for(Annotation a : m.getAnnotations()) {
				if(a instanceof VccMethod) {
					mD.role = Role.VCC;
				} else if(a instanceof AppMethod) {
					mD.role = Role.APP;
					
					broadcast = ((AppMethod)a).broadcast();
				} else if(a instanceof Oneway) {
					mD.invocationType = InvocationType.ONEWAY;
				}
			}
			
			if(broadcast) {
				mD.invocationType = InvocationType.BROADCAST;
			}
		}		
	}	
	
	/**
	 * Example: foo(String, int) gives "foo|java.lang.String|int", so overloads get distinct keys.
	 */
	private static String methodKey(Method m) {
		StringBuilder b = new StringBuilder();
		b.append(m.getName());
		for(Class<?> c : m.getParameterTypes()) {
			b.append("|").append(c.getCanonicalName());
		}
		return b.toString();
	}
	
	private static MethodDescriptorFull methodDescriptor(ObjectDescriptorFull obj, Method method) {
		return methodDescriptor(obj, methodKey(method));
	}
	
	/**
	 * Returns null when no declared method has this key.
	 */
	private static MethodDescriptorFull methodDescriptor(ObjectDescriptorFull obj, String methodKey) {
		for(MethodDescriptorFull m : obj.methods) {
			if(m.key.equals(methodKey)) {
				return m;
			}
		}
		return null;
	}
	
}
