package com.syratec.svc.base.annotations;

/**
 * HTTP method of a REST operation, as named by the JAX-RS annotation the generated REST class
 * puts on it (GET, POST, PUT, DELETE).
 */
public enum HTTPMethod
{
   GET,
   POST,
   PUT,
   DELETE
}
