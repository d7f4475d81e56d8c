/*
 * Converts an F9RuntimeException into the JSON error response, and the other mappers here reuse it
 * for the same purpose. If the direct cause is one of the known types, that type's mapper builds
 * the response. Otherwise the exception becomes a Five9ExceptionDetail, wrapped in a map under
 * five9ExceptionDetail and returned with the fixed status 435. Any failure while building the
 * response falls back to a plain 500.
 */
package com.syratec.svc.base.excp;

import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.excp.F9ValidationException;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Maps F9RuntimeException to HTTP response
 * Refer {F9ExceptionCodes} for list of error codes.
 *
 */
@Provider
public class F9RuntimeExceptionMapper implements ExceptionMapper<F9RuntimeException> {

    private static final Logger logger = LogManager.getLogger(F9RuntimeExceptionMapper.class);

    private boolean prettyPrint = false;
    
    /**
     * Status used for every response this mapper builds itself, apart from the 500 fallback.
     */
    private static final int defaultHttpResponseCode = 435;

    @Override
    public Response toResponse(F9RuntimeException th) {
        // Set before any delegation happens; AccessDeniedExceptionMapper later overwrites it with
        // 403.
        ThreadContext.put("httpStatusCode", String.valueOf(defaultHttpResponseCode));
        if( th != null) {
            // Validation exceptions are logged without a stack trace, and all others with one.
            if ( th instanceof F9ValidationException) {
                logger.error(th.getLocalizedMessage());
            } else{
                logger.error(th.getLocalizedMessage(), th);
            }
        }
        try {
            // Only the immediate cause is checked. For example, an F9RuntimeException wrapping an
            // AccessDeniedException yields a 403 from AccessDeniedExceptionMapper rather than a
            // 435.
            if ( th != null && th.getCause() != null) {
                Throwable t = th.getCause();
                if ( t instanceof WebApplicationException) {
                    return new WebApplicationExceptionMapper().toResponse((WebApplicationException) t);
                } else if ( t instanceof UsernameNotFoundException) {
                    return new UsernameNotFoundExceptionMapper().toResponse((UsernameNotFoundException) t);
                } else if ( t instanceof AccessDeniedException) {
                    return new AccessDeniedExceptionMapper().toResponse((AccessDeniedException) t);
                }
            }
            Map<String,Five9ExceptionDetail> map = new HashMap<String, Five9ExceptionDetail>();
            // A null exception gives error code 500, and an id of -1 also becomes 500.
            Five9ExceptionDetail five9ExceptionDetail = new Five9ExceptionDetail ( th);
            // For code 500, the exception's own message is replaced by the generic text
            // F9ExceptionCodes holds for 500.
            if (500L == five9ExceptionDetail.getErrorCode()) {
                five9ExceptionDetail.setMessage(F9ExceptionCodes.getMessage(five9ExceptionDetail.getErrorCode()));
            }
            map.put("five9ExceptionDetail", five9ExceptionDetail);
            ObjectMapper mapper =  new ObjectMapper();
            mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
            // Map entries with null values, including those in the detail's context, are left out
            // of the JSON.
            mapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
            String errorMessage = prettyPrint?mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map):mapper.writeValueAsString(map);
            logger.error ( "[ERROR_RESPONSE] " + errorMessage);
            return Response.status(defaultHttpResponseCode).header("Content-Type", "application/json").entity(errorMessage).build();
        } catch ( Exception ioe) {
            // This catch also covers exceptions thrown by the delegated mappers. The fallback body
            // is the exception's message as plain text, or an empty body when there is no message.
            logger.error(ioe);
            if ( th != null && th.getLocalizedMessage() != null) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(th.getLocalizedMessage()).build();
            }
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("").build();
        }
    }

    public boolean isPrettyPrint() {
        return prettyPrint;
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }
}
