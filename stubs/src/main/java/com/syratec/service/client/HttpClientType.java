/*
 * Stand-in for the in-house service-client library (com.syratec.service.client), which was never
 * shipped with these parts: the HTTP client a service client runs on.
 */
package com.syratec.service.client;

public enum HttpClientType {
    OKHTTP
}
