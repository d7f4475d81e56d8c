/*
 * Adds a Session-Expiration-Date header to every response, giving the current clock reading plus
 * the session's expiry seconds in RFC 1123 form, then passes the request on.
 */
package com.syratec.core.security;

import com.syratec.core.app.Clock;
import com.syratec.core.security.util.SecurityUtil;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.web.filter.OncePerRequestFilter;

public class SessionExpirationFilter extends OncePerRequestFilter {

    /**
     * Always UTC with English day and month names, as RFC 1123 requires.
     */
    private static final DateTimeFormatter RFC1123_DATE_TIME_FORMATTER =
        DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZoneUTC().withLocale(Locale.US);

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

        int maxInactiveInterval = SecurityUtil.getCurrentSessionExpirySeconds();

        long serverTime = Clock.systemClock().read();
        // Example: 1800 seconds adds 1800000 ms to the clock reading.
        long expiryTime = serverTime + maxInactiveInterval * 1000;

        // Added before the chain runs, while the response is not yet committed.
        response.addHeader("Session-Expiration-Date", RFC1123_DATE_TIME_FORMATTER.print(expiryTime));
        filterChain.doFilter(request, response);
    }
}
