package com.syratec.core.security.service.auth.rs;

import java.io.Serializable;

/**
 * streaming output marker
 */
public interface IAuthServiceEndpointStreamingOutput extends Serializable {
}
