package com.syratec.core.security.service;

import org.springframework.security.core.Authentication;

/**
 * Base interface for service configs that have an Authentication Token
 */
public interface IAuthenticationConfig
{
    /**
     * Returns the Spring Security Authentication held by this config.
     */
    Authentication getAuthenticationToken();
}
