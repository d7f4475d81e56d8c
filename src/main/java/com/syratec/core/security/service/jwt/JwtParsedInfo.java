package com.syratec.core.security.service.jwt;

/**
 * What a verified JWT login token names: the user and the domain (org) the user belongs to.
 */
public class JwtParsedInfo {

    private final String username;
    private final Long domainId;

    public JwtParsedInfo(String username, Long domainId) {
        this.username = username;
        this.domainId = domainId;
    }

    public String getUsername() {
        return username;
    }

    public Long getDomainId() {
        return domainId;
    }
}
