/*
 * Reports an unknown user by building an F9RuntimeException from code 401 through F9ExceptionCodes
 * and rendering it with F9RuntimeExceptionMapper. F9RuntimeExceptionMapper also routes here when a
 * runtime exception's direct cause is a UsernameNotFoundException.
 */
package com.syratec.svc.base.excp;

import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.excp.F9RuntimeException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Maps UsernameNotFoundException to HTTP response
 * Refer {F9ExceptionCodes} for list of error codes.
 *
 */

@Provider
public class UsernameNotFoundExceptionMapper implements ExceptionMapper<UsernameNotFoundException> {
	
	
	private static final Logger logger = LogManager.getLogger(UsernameNotFoundExceptionMapper.class);

	@Override
	public Response toResponse(final UsernameNotFoundException ex) {

		F9RuntimeException fx = F9ExceptionCodes.f9RuntimeException(401L);

		if(ex != null){
			logger.error(ex.getLocalizedMessage(), ex);
			logger.error ( "[ERROR_RESPONSE] " + ex.getLocalizedMessage());
			// The original text is added to the exception's context under the key message, so it
			// appears among the body's context entries.
			if(ex.getLocalizedMessage() != null){
				fx.addContext("message", ex.getLocalizedMessage());
			}
		}

		return new F9RuntimeExceptionMapper().toResponse(fx);
	}
}
