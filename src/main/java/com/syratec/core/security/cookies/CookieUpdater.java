package com.syratec.core.security.cookies;

import com.syratec.core.security.util.SecurityUtil;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.util.Utils;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * CookieUpdater class.
 * <br>
 * Applying cookies and updating them only if there is something to apply.
 * <br>
 * Please note that the cookie path is "/".
 * </br>
 *
 */
class CookieUpdater {

    private static final ILogger LOG = Log4jLogger.build(CookieUpdater.class);

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private boolean cookiesUpdated;

    // Selected to be valid date which will always be older than any current/future real date.
    private static final String ANCIENT_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.format(
            Instant.ofEpochMilli(10_000).atZone(ZoneOffset.UTC));

    public CookieUpdater(
            HttpServletRequest request,
            HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public CookieUpdater update(final String cookieName, final String value) {
        LOG.debug("update(cookieName='<>', value='***')", cookieName);
        // we do (and should) never update with blank or null value
        if (StringUtils.isBlank(cookieName) || StringUtils.isBlank(value)) {
            return LOG.debugExit("update returns '<>'", this);
        }
        // A header is added only when the value differs from the one the request already carries,
        // so unchanged cookies add nothing to the response.
        String currentValue = SecurityUtil.getParameterValue(request, cookieName);
        if (!Objects.equals(value, currentValue)) {
            response.addHeader("Set-Cookie", toCookieString(cookieName, value, request, CookieManager.SECONDS_IN_TEN_YEARS));
            // The P3P header is added once per updater, on the first changed cookie.
            if (!cookiesUpdated) {
                SecurityUtil.addP3PHeader(response);
                cookiesUpdated = true;
            }
        }

        return LOG.debugExit("update returns '<>'", this);
    }

    /**
     * Expire cookie by name
     * @param cookieName Cookie name to expire.
     */
    public CookieUpdater expire(String cookieName) {
        LOG.debug("expire(cookieName='<>')", cookieName);
        // Unlike update, this checks response for null. An empty value with expiry 0 makes the
        // browser drop the cookie.
        if (response != null && StringUtils.isNotBlank(cookieName)) {
            response.addHeader("Set-Cookie", toCookieString(cookieName, StringUtils.EMPTY, request, 0));
        }
        return LOG.debugExit("expire returns '<>'", this);
    }

    public boolean updated() {
        LOG.debug("updated()");
        return LOG.debugExit("updated returns '<>'", cookiesUpdated);
    }

    private static String toCookieString(String name, String value, HttpServletRequest request, int expiry) {
        LOG.trace("toCookieString(name='<>', value='***', request='<>', expiry='<>')", name, request, expiry);
        String cookieExpires;
        // A non-zero expiry gives a future Expires. Zero uses ANCIENT_DATE, so a browser that
        // ignores Max-Age still drops the cookie.
        if (expiry != 0) {
            // expiry is in seconds, select cookie expiration time which
            // is expiry seconds from now
            OffsetDateTime expiresOffset = OffsetDateTime.now(ZoneOffset.UTC).plus(Duration.ofSeconds(expiry));
            cookieExpires = DateTimeFormatter.RFC_1123_DATE_TIME.format(expiresOffset);
        } else {
            cookieExpires = ANCIENT_DATE;
        }
       // Both Max-Age and Expires are set, e.g. expiry 0 gives "Max-Age=0;Expires=" followed by
       // ANCIENT_DATE.
       StringBuilder cookieBuilder = new StringBuilder(name).append("=").append(value)
                .append(";Path=").append(CookieManager.COOKIE_PATH)
                .append(";Domain=").append(Utils.getCookieDomain(request))
                .append(";HttpOnly;Secure;Max-Age=").append(expiry)
                .append(";Expires=").append(cookieExpires);

        if (isApplySameNone(request)) {
            cookieBuilder.append(";SameSite=None");
        }

        // the cookie string holds the value, so only the name is traced
        LOG.traceExit("toCookieString returns cookie '<>'", name);
        return cookieBuilder.toString();
    }

    private static boolean isApplySameNone(HttpServletRequest request) {

        LOG.trace("isApplySameNone(request='<>')", request);
        // A missing User-Agent header counts as non-Safari, so SameSite=None is added.
        String userAgent = request.getHeader("User-Agent");
        if (userAgent == null) {
            return LOG.traceExit("isApplySameNone returns '<>'", true);
        }

        // Chrome user agents also contain "safari", hence the chrome check. Only an agent with
        // "safari" and no "chrome" omits SameSite=None.
        userAgent = userAgent.toLowerCase();
        return LOG.traceExit("isApplySameNone returns '<>'",
                // we must be not safari, or we must be chrome derived safari.
                !userAgent.contains("safari") || (userAgent.contains("chrome"))
        );
    }
}
