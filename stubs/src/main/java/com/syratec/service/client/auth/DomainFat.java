/*
 * Stand-in for the in-house service-client library (com.syratec.service.client), which was never
 * shipped with these parts: the access token of a domain's session, with the domain's id.
 */
package com.syratec.service.client.auth;

public class DomainFat {

    private final String token;
    private final String domainId;

    public DomainFat(String token, String domainId) {
        this.token = token;
        this.domainId = domainId;
    }

    public String getToken() {
        return token;
    }

    public String getDomainId() {
        return domainId;
    }
}
