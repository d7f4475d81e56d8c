/*
 * Holds one configured service provider: its name, success and failure redirect URLs, and app key.
 * The base create methods return the configured URLs as they are and ignore the context.
 * Subclasses override them and use isSPInitiated to tell how a login began.
 */
package com.syratec.core.security.service.saml;

import org.apache.commons.lang.StringUtils;
import org.opensaml.saml2.core.Response;
import org.springframework.security.saml.context.SAMLMessageContext;

public class ServiceProviderEntry {
    public static final String DEFAULT_ALIAS = "defaultAlias";
    private static final String SSO_ALIAS_URL = "/saml/SSO/alias";

    private String name;
    private String successRedirectURL;
    private String failureRedirectURL;
    private String appKey;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSuccessRedirectURL(String successRedirectURL) {
        this.successRedirectURL = successRedirectURL;
    }

    public String getSuccessRedirectURL() {
        return successRedirectURL;
    }

    public void setFailureRedirectURL(String failureRedirectURL) {
        this.failureRedirectURL = failureRedirectURL;
    }

    public String getFailureRedirectURL() {
        return failureRedirectURL;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String createSuccessRedirectURL(SAMLMessageContext context) {
        return successRedirectURL;
    }

    public String createFailureRedirectURL(SAMLMessageContext context) {
        return failureRedirectURL;
    }

    /**
     * A login counts as SP-initiated if the response has an InResponseTo value, or the relay state
     * matches either FederationHandler resource pattern, or it contains '/saml/SSO/alias'. A null
     * response only turns off the first test; the inbound message is cast to Response.
     */
    protected boolean isSPInitiated(SAMLMessageContext context) {
        Response response = (Response) context.getInboundSAMLMessage();
        boolean hasInResponseTo = response != null && StringUtils.isNotBlank(response.getInResponseTo());
        boolean relayStatePointsToSP =
                StringUtils.isNotBlank(context.getRelayState())
                        && (FederationHandler.SP_RESOURCE_URI_PATTERN_OLD.matcher(context.getRelayState()).matches()
                        || FederationHandler.SP_RESOURCE_URI_PATTERN_NEW.matcher(context.getRelayState()).matches());
        boolean relayStatePointsToAcceptor =
                StringUtils.isNotBlank(context.getRelayState())
                        && context.getRelayState().contains(SSO_ALIAS_URL);
        return hasInResponseTo || relayStatePointsToSP || relayStatePointsToAcceptor;
    }

}
