/*
 * Supplies Spring's pre-authentication processing with a fixed principal name and credentials,
 * both read on each request from the token held by the injected IAuthenticationConfig; the request
 * itself is not consulted.
 */
package com.syratec.core.security.service.web;

import com.syratec.core.security.service.IAuthenticationConfig;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

/**
 * This filter is used to pass of pre pre-configured authentication data.
 * No network operations required.
 */
public class PreConfiguredAuthenticationFilter extends AbstractPreAuthenticatedProcessingFilter {

    /**
     * Must be set through setAuthenticationConfig before the first request; while it is null both
     * overrides throw NullPointerException.
     */
    IAuthenticationConfig authenticationConfig = null;

    @Override
    protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
        return authenticationConfig.getAuthenticationToken().getName();
    }

    @Override
    protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
        return authenticationConfig.getAuthenticationToken().getCredentials();
    }

    public void setAuthenticationConfig(IAuthenticationConfig authenticationConfig) {
        this.authenticationConfig = authenticationConfig;
    }
}
