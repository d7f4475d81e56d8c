package com.syratec.core.security.service.saml;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.saml.context.SAMLMessageContext;

public class DefaultSPEntry extends ServiceProviderEntry {

    /**
     * RelayState is used by the cluster to save query string after a user is redirected to the IDP.
     * Once the IDP verifies the request and sends a message to SP landing page handler, Cluster can pick up query string
     * from the RelayState and continue working with the request
     *  
     * @param context SAML message context
     * @return RelayState if present
     */
    @Override
    public String createSuccessRedirectURL(SAMLMessageContext context) {
        if (context != null && StringUtils.isNotBlank(context.getRelayState()) && isLocalRedirect(context.getRelayState(), getSuccessRedirectURL()))
            return context.getRelayState();

        return super.createSuccessRedirectURL(context);
    }

    // A relative RelayState, or one on the host of the configured redirect URL.
    private static boolean isLocalRedirect(String url, String configuredURL) {
        if (url.startsWith("//") || url.indexOf('\\') >= 0)
            return false;
        try {
            URI uri = new URI(url);
            if (uri.getRawAuthority() == null)
                return uri.getScheme() == null;
            return configuredURL != null && uri.getRawAuthority().equalsIgnoreCase(new URI(configuredURL).getRawAuthority());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * RelayState is used by the cluster to save query string after a user is redirected to the IDP.
     * Once the IDP verifies the request and sends a message to SP landing page handler, Cluster can pick up query string
     * from the RelayState and continue working with the request
     *
     * @param context SAML message context
     * @return RelayState if present
     */
    @Override
    public String createFailureRedirectURL(SAMLMessageContext context) {
        if (context != null && StringUtils.isNotBlank(context.getRelayState()) && isLocalRedirect(context.getRelayState(), getFailureRedirectURL()))
            return context.getRelayState();

        return super.createFailureRedirectURL(context);
    }

}
