/*
 * Stand-in for the in-house service-client library (com.syratec.service.client), which was never
 * shipped with these parts: gives the token a service client sends with each request.
 */
package com.syratec.service.client.auth;

public interface AuthTokenProvider {

    String getToken();
}
