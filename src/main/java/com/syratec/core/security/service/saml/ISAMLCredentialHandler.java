package com.syratec.core.security.service.saml;

import com.syratec.core.security.service.auth.data.Token;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.context.SAMLMessageContext;

/**
 * The interface to handle the SAMLCredential
 */
public interface ISAMLCredentialHandler {

    /**
     * Handle SAMLCredential received from identity provider and return token
     *
     * @param samlContext context on the sp side
     * @param credential  credential passed from Identity provider
     *
     * @return authentication token
     */
    Token handleCredential(SAMLMessageContext samlContext, SAMLCredential credential) throws AuthenticationException;
}
