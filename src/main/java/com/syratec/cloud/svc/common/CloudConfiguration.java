/*
 * Holds an organization's cloud config data together with the token provider built for it.
 * ServiceClientsCache keys its clients on the data's service and auth URIs and takes the provider
 * from here.
 */
package com.syratec.cloud.svc.common;

import com.syratec.core.security.service.cloud.CloudConfigData;
import com.syratec.service.client.auth.AuthTokenProvider;

/** Cloud Configuration. Used by {@link ICloudConfigProvider} impls.*/
public final class CloudConfiguration {

    private final CloudConfigData data;

    private final AuthTokenProvider authTokenProvider;

    public CloudConfiguration(final CloudConfigData data, final AuthTokenProvider authTokenProvider) {
        this.data = data;
        this.authTokenProvider = authTokenProvider;
    }

    public CloudConfigData getData() {
        return data;
    }

    public AuthTokenProvider getAuthTokenProvider() {
        return authTokenProvider;
    }
}
