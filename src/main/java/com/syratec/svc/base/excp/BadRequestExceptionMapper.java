/*
 * Maps a BadRequestException, which is an F9RuntimeException, by giving it an id when it has none
 * and passing it to F9RuntimeExceptionMapper to build the JSON body.
 */
package com.syratec.svc.base.excp;

import com.syratec.core.excp.BadRequestException;
import com.syratec.core.excp.F9RuntimeException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps BadRequestException to HTTP response
 * Refer {F9ExceptionCodes} for list of error codes.
 *
 */
public class BadRequestExceptionMapper implements ExceptionMapper<BadRequestException> {

    private static final Logger logger = LogManager.getLogger(BadRequestExceptionMapper.class);

    @Override
    public Response toResponse(BadRequestException ex) {
        if( ex != null) {
            logger.error(ex.getLocalizedMessage(), ex);
            logger.error ( "[ERROR_RESPONSE] " + ex.getLocalizedMessage());
        }
        F9RuntimeException fx = ex;
        // Ids of zero or below become 400. An id of -1, for example, would otherwise become error
        // code 500, and its message would be replaced by the generic 500 text.
        if ( fx.getId() <= 0 ) {
            fx.setId(Response.Status.BAD_REQUEST.getStatusCode());
        }
        return new F9RuntimeExceptionMapper().toResponse(fx);
    }
}
