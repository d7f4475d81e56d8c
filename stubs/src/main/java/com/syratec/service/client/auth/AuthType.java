/*
 * Stand-in for the in-house service-client library (com.syratec.service.client), which was never
 * shipped with these parts: how a service client sends its token.
 */
package com.syratec.service.client.auth;

public enum AuthType {
    /** "Authorization: Bearer <token>" */
    BEARER
}
