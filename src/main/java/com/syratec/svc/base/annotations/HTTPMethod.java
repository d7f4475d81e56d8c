package com.syratec.svc.base.annotations;

/**
 * HTTP method of a REST operation, as named by the JAX-RS annotation the generated REST class
 * puts on it.
 */
public enum HTTPMethod
{
   GET,
   DELETE
}
