/*
 * Reacts to HTTP session creation and destruction. It keeps a live-session count for logging and,
 * on the first creation that finds the Aerospike session store, reads that store's time to live.
 * Every new session then gets an inactivity timeout 30 seconds shorter than that TTL. On
 * destruction it takes the user from the Spring Security context in the session and has the
 * security service invalidate that user's token with the INTERNAL logout mode.
 */
package com.syratec.core.security;

import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.data.DataStoreConfiguration;
import com.syratec.core.data.IDataStore;
import com.syratec.core.data.store.AerospikeDataStore;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.svc.login.LogoutMode;

import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * SessionListener class for receiving Session events.
 *
 */
public class SessionListener implements HttpSessionListener {

    private static final Logger logger = LogManager.getLogger(SessionListener.class);

    //
    // Default TTL value is set to 1800 seconds (30 minutes).
    //
    private static final int DEFAULT_TTL_SECONDS = 1800;

    /**
     * Shared by all container threads creating and destroying sessions, hence atomic.
     */
    private AtomicLong sessionCounter = new AtomicLong(0);

    //
    // Time to live in seconds of the session datastore; -1 until it has been read.
    //
    private int ttlSeconds = -1;

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        logger.info("SessionCreated activeSessionCount: " + sessionCounter.incrementAndGet());
        HttpSession session = se.getSession();

        //
        // Read the TTL value from the session datastore settings once.
        //
        if (ttlSeconds < 0) {
            synchronized (this) {
                if (ttlSeconds < 0)  {
                    ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(session.getServletContext());
                    if (ctx != null) {
                        IDataStore store = (IDataStore) ctx.getBean("sessionDataStore");
                        // If the store is not an AerospikeDataStore, or there is no context, the
                        // TTL stays -1 and is tried again at the next session creation.
                        if (store != null && store instanceof AerospikeDataStore) {
                            AerospikeDataStore aerospikeDataStore = (AerospikeDataStore) store;
                            DataStoreConfiguration config = aerospikeDataStore.getDataStoreConfiguration();
                            // A missing configuration falls back to 1800 seconds.
                            ttlSeconds = (config != null) ? config.getTimeToLiveSeconds() : DEFAULT_TTL_SECONDS;
                            logger.info("ttlSeconds set to " + ttlSeconds + " seconds.");
                        }
                    }
                }
            }
        }

        //
        // Let the http session expire 30 seconds before the entry expires in the datastore.
        //
        if (ttlSeconds > 60) {
            session.setMaxInactiveInterval(ttlSeconds - 30);
        }
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        logger.entry(se);
        logger.info("SessionDestroyed activeSessionCount: " + sessionCounter.decrementAndGet());

        //
        // When the http session is destroyed, let the security service invalidate the user's session as well.
        //
        SecurityContextImpl sci = (SecurityContextImpl) se.getSession().getAttribute("SPRING_SECURITY_CONTEXT");

        if (sci != null) {
            UserDetails user = (UserDetails) sci.getAuthentication().getPrincipal();

            if (user != null) {
                String username = user.getUsername();
                logger.debug("username: " + username);

                ISecurityService securityService = (ISecurityService) SpringApplicationContext.getBean("securityService");
                if (securityService != null) {
                    // The token is found by user name, so the user's session in the security
                    // service ends along with the HTTP session.
                    String tokenId = securityService.getTokenId(username);
                    if (tokenId != null) {
                        securityService.invalidateSession(tokenId, LogoutMode.INTERNAL, "User Session terminated due to inactivity");
                    }
                }
            }
        }
    }
}
