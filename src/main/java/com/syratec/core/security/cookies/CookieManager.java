/*
 * Writes and expires the authorization, session and routing cookies on the current servlet
 * response. Each public method builds a fresh CookieUpdater from the request and response obtained
 * through SecurityUtil, then chains update or expire calls on it. The update methods report
 * whether any Set-Cookie header was emitted. An update skips blank values and values equal to what
 * the request already carries, while an expiry always writes a header. Sessions whose COOKIE_LESS
 * attribute is true skip cookie writes but still report true.
 */
package com.syratec.core.security.cookies;

import com.syratec.core.app.Session;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class handles all authentication/authorization and session related cookies.
 *
 */

public class CookieManager {

    private static final ILogger LOG = Log4jLogger.build(CookieManager.class);

    public static final String COOKIE_PATH = "/";
    /**
     * Cookie for SaaS routing (apiRouteKey=Oregon.1)
     */
    public static final String COOKIE_API_ROUTE_KEY = "apiRouteKey";

    /**
     * Cookie for SaaS routing (uiRouteKey=Oregon.1)
     */
    public static final String COOKIE_UI_ROUTE_KEY = "uiRouteKey";

    /**
     * Cookie for SaaS routing (streamRouteKey=Oregon.1)
     */
    public static final String COOKIE_STREAM_ROUTE_KEY = "streamRouteKey";

    /**
     * Cookie for (bearer token)
     */
    public static final String COOKIE_AUTHORIZATION = "Authorization";

    /**
     * Cookie for session id
     */
    public static final String COOKIE_JSESSIONID = "JSESSIONID";

    /**
     * Cookie for f9 agent id
     */
    public static final String COOKIE_F9_AGENT_ID = "f9-agentId";

    /**
     * Cookie for f9 auth token
     */
    public static final String COOKIE_F9_AUTH_TOKEN = "f9-authToken";

    /**
     * Cookie for f9 tenant id
     */
    public static final String COOKIE_F9_TENANT_ID = "f9-tenantId";

    /**
     * Cookie for Integration Authorization
     */
    public static final String COOKIE_INT_AUTHORIZATION = "Integration-Authorization";

    /**
     * Cookie for Integration tenantId
     */
    public static final String COOKIE_INT_TENANT_ID = "Integration-TenantId";

    /**
     * Cookie for app key
     */
    public static final String COOKIE_APP_KEY = "app_key";

    /**
     * 3650 days times 86400 gives 315,360,000 seconds, well within int range; used as Max-Age for
     * every updated cookie.
     */
    public static final int SECONDS_IN_TEN_YEARS = (int) TimeUnit.DAYS.toSeconds(10 * 365);

    static final String BEARER_PREFIX="Bearer-";

    /**
     * The twelve names cleared by expireCookies, including the literal farmId written by both
     * update variants.
     */
    public static final List<String> F9_COOKIES = Arrays.asList(
            COOKIE_AUTHORIZATION,
            COOKIE_JSESSIONID,
            COOKIE_APP_KEY,
            COOKIE_API_ROUTE_KEY,
            COOKIE_UI_ROUTE_KEY,
            COOKIE_STREAM_ROUTE_KEY,
            COOKIE_INT_AUTHORIZATION,
            COOKIE_INT_TENANT_ID,
            COOKIE_F9_AGENT_ID,
            COOKIE_F9_AUTH_TOKEN,
            COOKIE_F9_TENANT_ID,
            "farmId"
    );


    private CookieManager() {
    }

    /**
     * Update all cookies.
     *
     * @param session Session information.
     * @return true if any cookie has been updated/added, otherwise false
     */
    public boolean updateCookies(Session session) {
        LOG.debug("updateCookies(session='<>')", session);
        // If present, COOKIE_LESS must hold a Boolean or the cast fails with ClassCastException; a
        // true value returns true while writing nothing.
        Object cookieLessAttr = session.getAttribute("COOKIE_LESS");
        Boolean cookieLess = cookieLessAttr != null ? (Boolean) cookieLessAttr : false;
        if(cookieLess != null && cookieLess){
            return LOG.debugExit("updateCookies returns '<>'", true);
        }

        // All six updates share one updater, so the result is true if any single cookie changed;
        // Authorization gets the Bearer- prefix, so token abc becomes Bearer-abc.
        return LOG.debugExit("updateCookies returns '<>'", cookieUpdater()
                .update(COOKIE_AUTHORIZATION, BEARER_PREFIX+session.getTokenId())
                .update(COOKIE_API_ROUTE_KEY, session.getApiRouteKey())
                .update(COOKIE_UI_ROUTE_KEY, session.getUiRouteKey())
                .update(COOKIE_STREAM_ROUTE_KEY, session.getStreamRouteKey())
                .update(COOKIE_APP_KEY, session.getUser().getAppKey())
                .update("farmId", String.valueOf(session.getFarmId()))
                .updated());
    }

    /**
     * Rewrites only Authorization with the Bearer- prefix; a blank bearer still yields a non-blank
     * value, so the header is written unless it matches the request.
     */
    public boolean updateBearerToken(String bearer) {
        LOG.debug("updateBearerToken(bearer='***')");
        return LOG.debugExit("updateBearerToken returns '<>'",  updateCookie(COOKIE_AUTHORIZATION, BEARER_PREFIX+bearer));
    }




    /**
     * Update all cookies.
     *
     * @param session  Session information.
     * @param metadata cluster metadata.
     * @return true if any cookie has been updated/added, otherwise false
     */
    public boolean updateCookies(Session session, Metadata metadata) {
        LOG.debug("updateCookies(session='<>', metadata='<>')", session, metadata);
        // Unlike the session-only variant, this accepts a null session and treats it as not
        // cookie-less; it then writes only the routing and farmId cookies, never Authorization or
        // app_key.
        Object cookieLessAttr = session != null ? session.getAttribute("COOKIE_LESS") : null;
        Boolean cookieLess = cookieLessAttr != null ? (Boolean) cookieLessAttr : false;
        if(cookieLess != null && cookieLess){
            return LOG.debugExit("updateCookies returns '<>'", true);
        }
        return LOG.debugExit("updateCookies returns '<>'", updateCookies(metadata));
    }

    public boolean updateCookies(Metadata metadata) {
        LOG.debug("updateCookies(metadata='<>')", metadata);
        return LOG.debugExit("updateCookies returns '<>'", cookieUpdater()
                .update(COOKIE_API_ROUTE_KEY, metadata.getAPIRouteKey())
                .update(COOKIE_UI_ROUTE_KEY, metadata.getUIRouteKey())
                .update(COOKIE_STREAM_ROUTE_KEY, metadata.getStreamRouteKey())
                .update("farmId", String.valueOf(metadata.getFarmId()))
                .updated());
    }

    /**
     * A blank name or blank value writes nothing and returns false.
     */
    public boolean updateCookie(String param, String value) {
        LOG.debug("updateCookie(param='<>', value='***')", param);
        return LOG.debugExit("updateCookie returns '<>'", cookieUpdater()
                .update(param, value)
                .updated());
    }

    /**
     * Expire all F9 cookies.
     */
    public void expireCookies() {
        LOG.debug("expireCookies()");
        CookieUpdater cookieUpdater = cookieUpdater();
        // Each name gets an empty value, Max-Age 0 and an Expires far in the past, whether or not
        // the request carries that cookie.
        F9_COOKIES.stream().forEach(cookieUpdater::expire);
        LOG.debugExit("expireCookies returns", null);
    }

    public void expireCookie(String cookieName) {
        LOG.debug("expireCookie(cookieName='<>')", cookieName);
        cookieUpdater().expire(cookieName);
        LOG.debugExit("expireCookie returns", null);
    }

    /**
     * A new updater per public call means its updated flag covers only the changes made in that
     * call; the request and response are fetched from SecurityUtil each time.
     */
    private static CookieUpdater cookieUpdater() {
        LOG.trace("cookieUpdater()");
        return LOG.traceExit("cookieUpdater returns '<>'", new CookieUpdater(SecurityUtil.getCurrentHttpServletRequest(),
                SecurityUtil.getCurrentHttpServletResponse()));
    }
}
