/*
 * Holds the injected map of service provider entries keyed by alias name and exposes it either
 * whole or by alias; the metadata manager reads all entries to add one service provider per entry.
 */
package com.syratec.core.security.service.saml;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;

public class Five9SAMLSettings {

    private Map<String, ServiceProviderEntry> serviceProviderMap;

    /**
     * Injects the service provider entries, keyed by alias name.
     * @param serviceProviderMap - service provider entries by alias name
     */
    @Resource(name="serviceProviderMap")
    public void setServiceProviderMap(Map<String, ServiceProviderEntry> serviceProviderMap) {
        this.serviceProviderMap = serviceProviderMap;
    }

    public Five9SAMLSettings() {

    }

    public Collection<ServiceProviderEntry> getServiceProviderEntries() {
        // Returns the map's values view rather than a copy.
        return serviceProviderMap.values();
    }

    public ServiceProviderEntry getServiceProviderEntry(String aliasName) {
        // A null map, an empty map, or a null or empty alias all yield null without a lookup.
        if (!((serviceProviderMap == null) || serviceProviderMap.isEmpty() || StringUtils.isEmpty(aliasName))) {
            return serviceProviderMap.get(aliasName);
        }
        return null;
    }
}
