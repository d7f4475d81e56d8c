/*
 * Turns a WebApplicationException thrown during JAX-RS request handling into an error response by
 * wrapping a status and message in an F9RuntimeException and passing it to a new
 * F9RuntimeExceptionMapper. The status is taken from the exception's own response, defaulting to
 * 500, and is put into the log4j ThreadContext before the exception is logged. When the cause is
 * an InvalidActionException with an error map, that map is serialized to JSON with CXF's
 * JSONProvider and becomes the message.
 */
package com.syratec.svc.base.excp;

import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.svc.base.validations.adapter.data.ErrorMessageMapWrapper;
import com.syratec.svc.base.validations.exceptions.InvalidActionException;

import java.io.ByteArrayOutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.cxf.jaxrs.impl.MetadataMap;
import org.apache.cxf.jaxrs.provider.json.JSONProvider;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * define a basic, generic mapper for a WebApplicationException.
 */
@Provider
public class WebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {

	private static final Logger logger = LogManager.getLogger(WebApplicationExceptionMapper.class);

	@Override
	public Response toResponse(WebApplicationException ex) {
		// A null exception yields a plain 500 response, with nothing logged and no status put into
		// the context.
		if (ex == null) {
			return (new F9RuntimeExceptionMapper())
					.toResponse(F9ExceptionCodes.f9RuntimeException(500L));
		}

		// A missing response or a non-positive status keeps 500; a 404 response gives 404.
		long status = 500L;
		if (ex.getResponse() != null && ex.getResponse().getStatus() > 0) {
			status = ex.getResponse().getStatus();
		}
		// The value stays in this thread's context after the method returns, since it is never
		// removed here.
		ThreadContext.put("httpStatusCode", String.valueOf(status));
		logger.error(ex.getLocalizedMessage(), ex);

		if(ex != null && ex.getCause() != null && ex.getCause() instanceof InvalidActionException) {
			InvalidActionException e = (InvalidActionException)ex.getCause();
			// Without an error map, the response uses 500 rather than the derived status.
			if( e.getErrors() == null) {
				return (new F9RuntimeExceptionMapper())
						.toResponse( new F9RuntimeException (500L, e.getMessage()) );
			} else {
				ErrorMessageMapWrapper mapWrapper = new ErrorMessageMapWrapper();
				mapWrapper.setErrorMessageMap(e.getErrors());

				JSONProvider<ErrorMessageMapWrapper> provider = new JSONProvider<ErrorMessageMapWrapper>();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try {
					// Writes the wrapper as JSON into memory, passing an empty MetadataMap as the
					// headers.
					provider.writeTo( mapWrapper,
							mapWrapper.getClass(),
							mapWrapper.getClass(),
							mapWrapper.getClass().getAnnotations(),
							MediaType.APPLICATION_JSON_TYPE,
							(MultivaluedMap<String, Object>) new MetadataMap<String, Object>(),
							os );

					// Decodes the bytes with the platform default charset.
					String errorMessage = os.toString();
					return (new F9RuntimeExceptionMapper())
							.toResponse(new F9RuntimeException(status, errorMessage));
				} catch (Throwable th) {
					// A serialization failure still yields a response with the derived status and
					// the failure's message.
					logger.error(th.getLocalizedMessage(), th);
					logger.error("[ERROR_RESPONSE] " + th.getLocalizedMessage());
					return (new F9RuntimeExceptionMapper())
							.toResponse(new F9RuntimeException(status, th.getLocalizedMessage()));
				}
			}
		}

		logger.error("[ERROR_RESPONSE] " + ex.getLocalizedMessage());

		// Uses the cause's message when there is one, and otherwise falls back to the exception's
		// own message, which may be null.
		if( ex != null && ex.getCause() != null && ex.getCause().getLocalizedMessage() != null ) {
			return (new F9RuntimeExceptionMapper())
					.toResponse(new F9RuntimeException(status, ex.getCause().getLocalizedMessage() ));
		} else {
			return (new F9RuntimeExceptionMapper())
					.toResponse(new F9RuntimeException(status, ex.getLocalizedMessage()));
		}
	}
}
