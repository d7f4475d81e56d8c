/*
 * Extends the REST endpoint implementation and declares it JaxRSSearchContextAware, adding no
 * members of its own.
 */
package com.syratec.core.security.service.auth.rs.ext;

import com.syratec.core.security.service.auth.rs.AuthServiceEndpointRestImpl;
import com.syratec.svc.base.interfaces.JaxRSSearchContextAware;

public class AuthServiceEndpointRestExtImpl extends AuthServiceEndpointRestImpl implements JaxRSSearchContextAware {
}
