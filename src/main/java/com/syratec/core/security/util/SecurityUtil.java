package com.syratec.core.security.util;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.data.DataStoreConfiguration;
import com.syratec.core.data.IDataStore;
import com.syratec.core.data.store.AerospikeDataStore;
import com.syratec.core.security.data.UserPrincipal;
import com.github.f4b6a3.ulid.Ulid;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SecurityUtil {

    private static final Logger logger = LogManager.getLogger(SecurityUtil.class);

    /**
     * Count of 100-nanosecond intervals between the UUID v1 timestamp origin and the Java epoch;
     * subtracting it rebases a v1 timestamp onto epoch time.
     */
    private static final long NUM_100NS_INTERVALS_SINCE_UUID_EPOCH = 0x01b21dd213814000L;

    /**
     * Request-scope attribute key under which the current response is stored; it is derived from
     * the class name so it stays unique.
     */
    private static final String RESPONSE_NAME_AT_ATTRIBUTES = ServletRequestAttributes.class.getName() + ".ATTRIBUTE_NAME";
    private static final String LB_FORWARDED_FOR = "x-forwarded-for";
    static final String BEARER_PREFIX = "Bearer-";
    static final String BEARER_PREFIX_ENDING_SPACE = "Bearer ";
    static final String WS_UPGRADE = "websocket";
    static final String HTTP_UPGRADE_PARAM = "Upgrade";
    /**
     * 8 * 60 * 60 = 28800 seconds, that is eight hours.
     */
    private static final int DEFAULT_TTL_SECONDS = 8 * 60 * 60;

    /**
     * Returns current servlet context path, taken from the current servlet request.
     * 
     * @return the context path or <code>null</code> if there is no current request
     */
    public static String getServletContextPath() {
        logger.entry("getServletContextPath");
        HttpServletRequest request = getCurrentHttpServletRequest();
        return logger.traceExit(request != null ? request.getContextPath() : null);
    }

    /**
     * Returns a dynamic map of security variables. These variables are retrieved from the current servlet HTTP request or the
     * current session
     * 
     * @return a map of the security variables found, empty if none can be found (e.g. we are not in an HTTP web container
     *         context or not authenticated yet)
     */
    public static Map<String, String> getRequestContext() {
        Map<String, String> map = new HashMap<>();

        HttpServletRequest httpRequest = getCurrentHttpServletRequest();
        if (httpRequest != null) {
            map.put("tokenId", getAuthorizationBearerToken(httpRequest));
            // String concatenation turns a missing path or query into the text "null", for example
            // "/a?null".
            map.put("pathInfo", httpRequest.getPathInfo() + "?" + httpRequest.getQueryString());
        }

        Session session = SessionHolder.getSession();
        UserPrincipal user = null;
        // user is assigned inside the condition, so the principal is read from the session only
        // once.
        if (session != null && ((user = session.getUser()) != null)) {
            map.put("userPrincipal", user.toString());
        }
        return map;
    }

    /**
     * Gets authorization bearer from current request or <code>null</code> in any error case.
     * 
     * @see #getAuthorizationBearerToken(HttpServletRequest)
     */
    public static String getCurrentAuthorizationBearerToken() {
        HttpServletRequest request = getCurrentHttpServletRequest();
        String tokenId = getAuthorizationBearerToken(request);

        // "expired" is treated the same as no token.
        return "expired".equals(tokenId) ? null : tokenId;
    }

    /**
     * Returns current HTTP servlet request from Spring request attributes.
     *
     * @see RequestContextHolder#getRequestAttributes()
     * @return current HTTP servlet request or null
     */
    public static HttpServletRequest getCurrentHttpServletRequest() {
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        // Assumes servlet-based request attributes; any other RequestAttributes type would fail
        // this cast.
        return attrs != null ? ((ServletRequestAttributes) attrs).getRequest() : null;
    }

    public static void setCurrentHttpServletResponse(HttpServletResponse response) {
        ServletRequestAttributes attrs = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
        if (attrs != null) {
            // Outside a request there are no attributes, so the response is silently not stored
            // and the getter later returns null.
            attrs.setAttribute(RESPONSE_NAME_AT_ATTRIBUTES, response, RequestAttributes.SCOPE_REQUEST);
        }
    }

    public static HttpServletResponse getCurrentHttpServletResponse() {
        ServletRequestAttributes attrs = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
        return attrs == null ? null : (HttpServletResponse) attrs.getAttribute(RESPONSE_NAME_AT_ATTRIBUTES, RequestAttributes.SCOPE_REQUEST);
    }

    /**
     * Returns current HTTP servlet session from current servlet request
     *
     * @see #getCurrentHttpServletRequest()
     * @return current HTTP servlet session, <code>null</code> no session or in any error cases
     */
    public static HttpSession getCurrentHttpSession() {
        HttpServletRequest request = getCurrentHttpServletRequest();
        // getSession(false) never creates a session; it returns null when none exists.
        return request != null ? request.getSession(false) : null;
    }

    /**
     * Returns the bearer token from Authorization parameter, whatever is the source. In practice, that parameter can be passed as
     * several ways supported by this executed method.
     * 
     * @see #getParameterValue(HttpServletRequest, String)
     * @see #extractToken(String)
     * @param request
     *            HTTP servlet request
     * @return extracted bearer token or <code>null</code>
     */
    public static String getAuthorizationBearerToken(HttpServletRequest request) {
        return extractToken(getParameterValue(request, "Authorization"));
    }

    /**
     * Parses a value in form of authorization string and returns the bearer token as string.
     * 
     * @param mixed
     *            authorization value.
     * @return bearer token string or <code>null</code> if the string is <code>null</code> or empty.
     */
    public static String extractToken(String mixed) {
        if (StringUtils.isBlank(mixed)) {
            return null;
        }
        // Strips the first "Bearer-" prefix; for example, "Bearer-abc" gives "abc". The pattern
        // contains no regex metacharacters.
        String token = mixed.replaceFirst(BEARER_PREFIX, "").trim();
        if (token.contains(BEARER_PREFIX_ENDING_SPACE)) {
            token = mixed.replaceFirst(BEARER_PREFIX_ENDING_SPACE, "").trim();
        }
        return StringUtils.isBlank(token) ? null : token;
    }

    /**
     * Retrieve the value of a parameter but as a string, whatever is the source. The parameter is seeking first as an HTTP
     * header, then as query parameter if the HTTP "Upgrade" header is "websocket" HTTP header and finally as a cookie.
     * 
     * @see #getCurrentHttpServletRequest()
     * @see #getParameterValue(HttpServletRequest, String)
     * @param parameterName
     *            the query parameter to be seeked
     * @return parameter value or <code>null</code>
     */
    public static String getParameterValue(String parameterName) {
        return getParameterValue(getCurrentHttpServletRequest(), parameterName);
    }

    /**
     * Retrieve the value of a parameter as a string, whatever is the source. The parameter is seeking first as an HTTP header,
     * then as query parameter if the HTTP "Upgrade" header is "websocket" HTTP header and finally as a cookie.
     * 
     * @param request
     *            HTTP servlet request to be executed (not supposed to be <code>null</code> but protected by a check)
     * @param parameterName
     *            the query parameter to be seeked
     * @return parameter value or <code>null</code>
     */
    public static String getParameterValue(HttpServletRequest request, String parameterName) {
        if (request == null || StringUtils.isBlank(parameterName)) {
            return null;
        }
        // Lookup order is header, then the query parameter only for websocket upgrades, then
        // cookie; the first non-null value wins.
        String value = request.getHeader(parameterName);
        // values may be credentials, so only their presence is logged
        logger.debug("HttpHeader parameter={} value={}", parameterName, value == null ? null : "****");
        if (value == null) {
            if (WS_UPGRADE.equalsIgnoreCase(request.getHeader(HTTP_UPGRADE_PARAM))) {
                value = request.getParameter(parameterName);
                logger.debug("WS query parameter={} value={}", parameterName, value == null ? null : "****");
            }
            if (value == null) {
                value = getCookieValue(request, parameterName);
                logger.debug("Cookie parameter={} value={}", parameterName, value == null ? null : "****");
            }
        }
        // Blank values and "expired" become null; anything else is trimmed, so " abc " gives
        // "abc".
        return StringUtils.isBlank(value) || value.equals("expired") ? null : value.trim();
    }

    /**
     * Returns the value of a cookie
     * 
     * @param request
     * @param cookieName
     * @return
     */
    public static String getCookieValue(HttpServletRequest request, String cookieName) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null && StringUtils.isNotBlank(cookieName)) {
            for (Cookie cookie : cookies) {
                // Cookie names compare case-insensitively, and the first match wins.
                if (cookieName.equalsIgnoreCase(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Get ip from client (load-balancer IP prior to remote address)
     * 
     * @return
     */
    public static String getClientIP() {
        HttpServletRequest currentRequest = getCurrentHttpServletRequest();
        if (currentRequest == null) {
            return null;
        }

        String lbAddr = currentRequest.getHeader(LB_FORWARDED_FOR);
        // The forwarded header is returned whole and may list several comma-separated addresses;
        // the remote address is used only when it is absent or empty.
        return (lbAddr == null || lbAddr.isEmpty() ? currentRequest.getRemoteAddr() : lbAddr);
    }

    public static String getClientIpAddresses() {
        HttpServletRequest currentRequest = getCurrentHttpServletRequest();
        if (currentRequest == null) {
            return null;
        }

        StringBuilder out = new StringBuilder(256);
        Enumeration<String> hdrs = currentRequest.getHeaders(LB_FORWARDED_FOR);
        // Every forwarded header value is joined with the remote address last; values a and b with
        // remote address r give "a,b,r".
        while (hdrs.hasMoreElements()) {
            String hdr = hdrs.nextElement();
            if (hdr != null) {
                out.append(hdr).append(',');
            }
        }
        out.append(currentRequest.getRemoteAddr());
        return out.toString();
    }

    /**
     * Returns the expiry in seconds (TTL) of the current servlet HTTP session.
     * 
     * @see #getCurrentHttpSession()
     * @return the expiry in seconds (TTL) of the current servlet HTTP session or <code>DEFAULT_TTL_SECONDS</code> in any error
     *         case.
     */
    public static int getCurrentSessionExpirySeconds() {
        HttpSession session = getCurrentHttpSession();
        if (session != null) {
            // The servlet value is returned unchanged, including zero or negative values, which by
            // servlet rules mean the session never times out.
            return session.getMaxInactiveInterval();
        } else {
            try {
                // without an HTTP session, fall back to the TTL configured on the session data store
                IDataStore store = (IDataStore) SpringApplicationContext.getBean("sessionDataStore");
                // Only an AerospikeDataStore exposes a TTL; any other store, a missing bean or a
                // lookup error falls back to DEFAULT_TTL_SECONDS.
                if (store != null && store instanceof AerospikeDataStore) {
                    DataStoreConfiguration config = ((AerospikeDataStore) store).getDataStoreConfiguration();
                    return config == null ? DEFAULT_TTL_SECONDS : config.getTimeToLiveSeconds();
                }
            } catch (Exception e) {
                logger.error("Unable to retrieve sessionDataStore", e);
            }
            return DEFAULT_TTL_SECONDS;
        }
    }

    /**
     * Adds a P3P compact policy header to the response.
     */
    public static void addP3PHeader(HttpServletResponse response) {
        logger.entry("addP3PHeader");
        if (response == null) {
            return;
        }
        response.addHeader("P3P", "CP=\"IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT\"");
    }

    /**
     * Verifies if a token is older than a given timeout.
     * 
     * @param tokenId
     *            the UUIDv1 token. (<code>null</code> yields defaultValue)
     * @param seconds
     *            age limit in seconds
     * @param defaultValue
     *            the boolean to return in any error case
     * @return <code>TRUE</code> if the age of token (token current time minus token birth time) is older than the specified
     *         limit
     */
    public static boolean isTokenAgeOlderThan(String tokenId, int seconds, boolean defaultValue) {
        // The comparison is inclusive, so a token exactly `seconds` old counts as older.
        return verifyTokenAge(tokenId, TimeUnit.SECONDS, seconds, false, defaultValue);
    }

    /**
     * Verifies if a token is younger than a given timeout.
     * 
     * @param tokenId
     *            the UUIDv1 token. (<code>null</code> yields defaultValue)
     * @param seconds
     *            age limit in seconds
     * @param defaultValue
     *            the boolean to return in any error case
     * @return <code>TRUE</code> if the age of token is younger than or equal to the specified limit
     */
    public static boolean isTokenAgeYoungerThan(String tokenId, int seconds, boolean defaultValue) {
        return verifyTokenAge(tokenId, TimeUnit.SECONDS, seconds, true, defaultValue);
    }

    /**
     * Verifies if a token age is <= to or >= to a given timeout.
     * 
     * @param tokenId
     *            the UUIDv1 token. (<code>null</code> yields defaultValue)
     * @param timeunit
     *            the unit for the age parameter
     * @param ageInTimeUnit
     *            age limit in timeUnit unit
     * @param younger
     *            if <code>TRUE</code> verifies that age of the token is younger or equals to the specified timeout -
     *            <code>FALSE</code> verifies that age of the token is older or equals to the specified timeout.
     * @param defaultValue
     *            the boolean to return in any error case
     * @return <code>TRUE</code> if the age of token (token current time minus token birth time) is below (or equals) the
     *         specified limit or <code>FALSE</code> if the age of token (token current time minus token birth time) is over (or
     *         equals) the specified limit.
     */
    public static boolean verifyTokenAge(String tokenId, TimeUnit timeunit, long ageInTimeUnit, boolean younger, boolean defaultValue) {
        // UUID.timestamp() in v1 is a long representing the number of 100-nanos intervals (1/10,000,000 sec), this is by
        // standards

        /**
         * Extract birth MS from UUID v1. <br/>
         * The UUID v1 timestamp counts 100-nanosec intervals from October 15, 1582 in UTC. Subtracting the number of such
         * intervals between that date and the Java epoch and dividing by 10 000 gives a Java timestamp in milliseconds.
         */
        if (tokenId != null && timeunit != null) {
            try {
                // Unparseable strings throw here and end in defaultValue through the catch.
                UUID uid = UUID.fromString(tokenId);
                long bornMs = 0;
                // A version nibble of 10 is read as a ULID, whose time field is already in epoch
                // milliseconds; every other version goes through the v1 timestamp, which throws
                // for non-v1 UUIDs and yields defaultValue.
                if (uid.version() == 10) {
                    // Extract timestamp from ulid
                    Ulid ulid = Ulid.from(uid);
                    bornMs = ulid.getTime();

                } else {
                    // Example: a timestamp equal to the offset plus 10,000,000 gives bornMs =
                    // 1000, one second after the Java epoch.
                    bornMs = (uid.timestamp() - NUM_100NS_INTERVALS_SINCE_UUID_EPOCH) / 10000;
                }
                // A zero birth time is treated as unknown rather than as a token born at the
                // epoch.
                if (bornMs == 0) {
                    return defaultValue;
                }

                long now = System.currentTimeMillis();
                // toMillis saturates at Long.MAX_VALUE instead of overflowing for very large ages.
                long ageMS = timeunit.toMillis(ageInTimeUnit);

                if (younger) {
                    // Both comparisons are inclusive, so an age exactly equal to the limit
                    // satisfies both younger and older.
                    return (now - bornMs) <= ageMS;
                }
                return (now - bornMs) >= ageMS;

            } catch (Exception e) {
                logger.catching(e);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Returns the token's timestamp as Java date. This information is deserialized from the UUIDv1 spec. The result should be
     * considered as approximate since the date is truncated to the MS resolution.
     * 
     * @param tokenId
     *            the UUIDv1 token. (null not allowed)
     * @return the token's timestamp as Java date, or <code>null</code> on error
     */
    public static Date getTokenBirthTime(String tokenId) {
        try {
            UUID uid = UUID.fromString(tokenId);
            // A null id or any non-v1 UUID throws, and the method returns null.
            long time = uid.timestamp();
            // Same rebasing as in verifyTokenAge; integer division drops the sub-millisecond
            // remainder.
            long bornMS = (time - NUM_100NS_INTERVALS_SINCE_UUID_EPOCH) / 10000;
            logger.debug("bornMS:" + bornMS);
            return new Date(bornMS);
        } catch (Exception e) {
            logger.catching(e);
            return null;
        }
    }
}
