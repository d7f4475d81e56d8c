package com.syratec.core.security.service.cloud;

/**
 * A domain's cloud addresses: the auth service that exchanges tokens and the base URI of the
 * cloud services.
 */
public class CloudConfigData {

    private final String authUri;
    private final String serviceUri;

    public CloudConfigData(String authUri, String serviceUri) {
        this.authUri = authUri;
        this.serviceUri = serviceUri;
    }

    public String getAuthUri() {
        return authUri;
    }

    public String getServiceUri() {
        return serviceUri;
    }
}
