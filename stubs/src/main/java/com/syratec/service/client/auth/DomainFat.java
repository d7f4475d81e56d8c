/*
 * Stand-in for the in-house service-client library (com.syratec.service.client), which was never
 * shipped with these parts: the access token of a domain's session. The domain's id it is made
 * with is not kept, since nothing here reads it.
 */
package com.syratec.service.client.auth;

public class DomainFat {

    private final String token;

    public DomainFat(String token, String domainId) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
