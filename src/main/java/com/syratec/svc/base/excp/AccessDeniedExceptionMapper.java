/*
 * Turns a Spring AccessDeniedException into an HTTP 403 JSON response. The body is a map holding
 * one Five9ExceptionDetail under the key five9ExceptionDetail, with a fixed message saying the
 * user lacks permission. F9RuntimeExceptionMapper also calls this mapper when a runtime
 * exception's direct cause is an access denial.
 */
package com.syratec.svc.base.excp;

import com.syratec.core.security.util.SecurityUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.springframework.security.access.AccessDeniedException;

@Provider
public class AccessDeniedExceptionMapper implements ExceptionMapper<AccessDeniedException> {

    private static Logger logger = Logger.getLogger(AccessDeniedExceptionMapper.class);

    private boolean prettyPrint = false;

    @Override
    public Response toResponse(AccessDeniedException ex) {
        // Records 403 under httpStatusCode in the log4j ThreadContext, where later log lines on
        // this thread can use it.
        ThreadContext.put("httpStatusCode", String.valueOf(Response.Status.FORBIDDEN.getStatusCode()));
        if (ex != null)
            logger.error(ex.getLocalizedMessage(), ex);

        Map<String, Five9ExceptionDetail> map = new HashMap<String,Five9ExceptionDetail>();
        Five9ExceptionDetail exception = new Five9ExceptionDetail(Response.Status.FORBIDDEN.getStatusCode(), "User does not have permission");
        map.put("five9ExceptionDetail", exception);

        try
        {
            ObjectMapper mapper =  new ObjectMapper();
            mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
            // The body is serialized here, before the request context is attached, so the context
            // appears only in the logged ERROR_RESPONSE line and not in the response.
            String errorMessage = prettyPrint?mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map):mapper.writeValueAsString(map);
            exception.setContext(SecurityUtil.getRequestContext());
            logger.error("[ERROR_RESPONSE] " + (prettyPrint?mapper.writerWithDefaultPrettyPrinter().writeValueAsString(exception):mapper.writeValueAsString(exception)));
            return Response.status(Response.Status.FORBIDDEN.getStatusCode()).header("Content-Type", "application/json").entity(errorMessage).build();
        }catch (IOException ioe)
        {
            logger.error(ioe);
            // A serialization failure is rethrown unchecked instead of producing a response.
            throw new RuntimeException(ioe);
        }
    }

    public boolean isPrettyPrint() {
        return prettyPrint;
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }
}
