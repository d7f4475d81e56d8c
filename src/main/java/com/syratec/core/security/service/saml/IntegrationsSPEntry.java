/*
 * Builds the redirect URLs used after a SAML login, with a query string that depends on whether
 * the login was started by the service provider. The success and failure URLs both go through the
 * same helper. With no context, the configured URL is returned unchanged.
 */
package com.syratec.core.security.service.saml;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.springframework.security.saml.context.SAMLMessageContext;

public class IntegrationsSPEntry extends  ServiceProviderEntry {
    private static final ILogger LOG = Log4jLogger.build(IntegrationsSPEntry.class);

    @Override
    public String createSuccessRedirectURL(SAMLMessageContext context) {
        return createRedirectUrl(context, getSuccessRedirectURL());
    }

    @Override
    public String createFailureRedirectURL(SAMLMessageContext context) {
        return createRedirectUrl(context, getFailureRedirectURL());
    }

    private String createRedirectUrl(SAMLMessageContext context, String baseUrl) {
        if (context == null) {
            return baseUrl;
        } else {
            StringBuilder redirectUrl = new StringBuilder(baseUrl);
            // For SP-initiated logins, the URL-decoded relay state becomes the query: relay state
            // 'a%3D1' gives the base URL plus '?a=1'. If decoding fails, the error is logged and
            // the bare base URL is returned. Every other login gets '?ssoLogin=true' appended.
            if (isSPInitiated(context)) {
                if (StringUtils.isNotBlank(context.getRelayState())) {
                    try {
                         redirectUrl.append("?").append(new URLCodec().decode(context.getRelayState()));
                    } catch (DecoderException e) {
                        LOG.catching(e);
                    }
                }
            } else {
                redirectUrl.append("?ssoLogin=true");
            }
            return redirectUrl.toString();
        }
    }

}
