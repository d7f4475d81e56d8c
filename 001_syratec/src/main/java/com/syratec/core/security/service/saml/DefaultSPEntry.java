package com.syratec.core.security.service.saml;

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
        if (context != null && StringUtils.isNotBlank(context.getRelayState()))
            return context.getRelayState();

        return super.createSuccessRedirectURL(context);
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
        if (context != null && StringUtils.isNotBlank(context.getRelayState()))
            return context.getRelayState();

        return super.createFailureRedirectURL(context);
    }

}
