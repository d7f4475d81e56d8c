/*
 * Per-request filter that lets an OriginChecker veto a request, then adds the configured CORS
 * response headers and answers OPTIONS requests itself. A request the checker rejects gets no
 * further headers and never reaches the rest of the chain. An OPTIONS request gets status 200 with
 * body OK and also stops here, while every other method continues down the chain. Header values
 * come from the fields below, which setters can replace.
 */
package com.syratec.core.security;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class CorsFilter extends OncePerRequestFilter {

    @Resource(name = "corsOriginChecker")
    OriginChecker originChecker;

    private String  allowHeaders  = "X-Requested-With,Origin,Content-Type, Accept";// allowed headers
    /**
     * Only a positive value adds Access-Control-Max-Age; the default of -1 leaves the header out.
     */
    private int maxAge = -1;

    //allowMethods
    private String allowMethods = "GET, POST, PUT, DELETE, OPTIONS";

    //exposed headers
    private String exposeHeaders = "";

    @Override
	protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain)
            throws ServletException, IOException {

            // On false the filter returns at once, so the response carries only what the checker
            // itself set.
            if (!originChecker.checkRequestSource(request, response)) {
                return;
            }

            // Adding data when allowing cross-domain access
            if (maxAge > 0) {
                response.addHeader("Access-Control-Max-Age", String.valueOf(maxAge));
            }

           // Set allowed request methods, which can cross domain
            response.addHeader("Access-Control-Allow-Methods", getAllowMethods());

           // Set allowable Headers
            response.addHeader("Access-Control-Allow-Headers", allowHeaders);

            response.addHeader("Allow", getAllowMethods());

            // The value is empty by default, so Access-Control-Expose-Headers is sent only after a
            // non-empty value is configured.
            if (exposeHeaders!=null && !exposeHeaders.isEmpty()) {
                response.addHeader("Access-Control-Expose-Headers", exposeHeaders);
            }

            if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
                response.addHeader("Accept-Ranges", "bytes");
                response.setStatus(200);
                response.getWriter().print("OK");
                response.flushBuffer();
                return;
            }

            filterChain.doFilter(request, response);
	}

    public String getAllowHeaders() {
        return allowHeaders;
    }

    public void setAllowHeaders(String allowHeaders) {
        this.allowHeaders = allowHeaders;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public String getAllowMethods() {
        return allowMethods;
    }

    public void setAllowMethods(String allowMethods) {
        this.allowMethods = allowMethods;
    }

    public String getExposeHeaders() {
        return exposeHeaders;
    }

    public void setExposeHeaders(String exposeHeaders) {
        this.exposeHeaders = exposeHeaders;
    }
}
