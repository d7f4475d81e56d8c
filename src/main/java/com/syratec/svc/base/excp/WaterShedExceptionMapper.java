package com.syratec.svc.base.excp;

import com.syratec.core.excp.F9RuntimeException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Water shed exception mapper. Useful to trap the generic exception/error thrown
 * by the application or it's libraries.
 *
 */
@Provider
public class WaterShedExceptionMapper implements ExceptionMapper<Throwable> {
	
	private static final Logger logger = LogManager.getLogger(WaterShedExceptionMapper.class);


	/**
	 * Catches any Throwable that no more specific mapper handles.
	 */
	public Response toResponse(Throwable th) {
		if( th != null) {
			logger.error(th.getLocalizedMessage(), th);
			logger.error ( "[ERROR_RESPONSE] " + th.getLocalizedMessage());
		}
		// Wrapping in F9RuntimeException gives any Throwable the same response format as
		// F9RuntimeExceptionMapper.
		return new F9RuntimeExceptionMapper().toResponse( new F9RuntimeException(th));
	}

}
