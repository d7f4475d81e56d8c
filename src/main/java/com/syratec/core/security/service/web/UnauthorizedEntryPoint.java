/*
 * Answers every request that reaches Spring Security without being logged in with a 401 status and
 * a JSON body. The exception is logged first, and the status is recorded in the Log4j
 * ThreadContext. The body is a map with the single key "five9ExceptionDetail", holding a detail
 * with code 401. Jackson turns it into text, indented when prettyPrint is set. If building or
 * writing the body throws, the container's sendError is used as the fallback.
 */
package com.syratec.core.security.service.web;

import com.syratec.svc.base.excp.Five9ExceptionDetail;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * Entry point used by Spring Security when the user is not logged in; answers with a 401 JSON error body.
 */
public class UnauthorizedEntryPoint implements AuthenticationEntryPoint {

    private static Logger logger = LogManager.getLogger(UnauthorizedEntryPoint.class);

    private boolean prettyPrint = false;

    @Override
    public void commence(final HttpServletRequest request,
                         final HttpServletResponse httpResponse,
                         final AuthenticationException authException)
            throws IOException, ServletException {

        logger.error(authException.getMessage(), authException);

        // Later log lines on this thread carry the status code, and it is not removed here.
        ThreadContext.put("httpStatusCode", String.valueOf(HttpServletResponse.SC_UNAUTHORIZED));
        Map<String, Five9ExceptionDetail> map = new HashMap<>();
        map.put("five9ExceptionDetail", new Five9ExceptionDetail(401L, "User is not logged in."));
        try {
            ObjectMapper mapper = new ObjectMapper();
            // With this setting, a bean that has no serializable properties is written as {}
            // instead of making serialization throw.
            mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
            String errorMessage = prettyPrint ?
                    mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map) : mapper.writeValueAsString(map);
            logger.error("[ERROR_RESPONSE] " + errorMessage);
            httpResponse.setContentType("application/json");
            // The status and content type are set before anything is written, because they cannot
            // change once the body commits the response.
            httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            httpResponse.getWriter().write(errorMessage);
        } catch (Exception ioe) {
            logger.error(ioe.getMessage(), ioe);
            // The fallback sends the 401 with the authentication exception's message instead of
            // the JSON body.
            httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, authException.getMessage());
        }
    }

    public boolean isPrettyPrint() {
        return prettyPrint;
    }

    public void setPrettyPrint(final boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }
}
