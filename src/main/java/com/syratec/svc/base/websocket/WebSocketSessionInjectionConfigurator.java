/*
 * Endpoint configurator that gives the container one shared instance per endpoint class instead of
 * a new one per connection. The first request for a class creates the instance through the default
 * configurator and caches it. The method is synchronized so that concurrent first requests still
 * create only one instance.
 */
package com.syratec.svc.base.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.server.ServerEndpointConfig;

public class WebSocketSessionInjectionConfigurator extends ServerEndpointConfig.Configurator {
    
    private final Map<Class<?>, Object> instanceMap = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
        T ret = (T) this.instanceMap.get(endpointClass);
        if (ret == null) {
            ret = super.getEndpointInstance(endpointClass);
            this.instanceMap.put(endpointClass, ret); // force singleton
        }
        return ret;
    }
}
