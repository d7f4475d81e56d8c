package com.syratec.core.security.service.web;

import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.data.DataStoreOption;
import com.syratec.core.data.IDataStore;
import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.IUserDetailService;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import javax.annotation.Resource;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Builds the UserDetails from a stored session, not from a user repository. The lookup order is
 * the bearer-token session, then the username, then the username again with the near cache
 * cleared, then the current session.
 */
public class UserDetailServiceImpl implements IUserDetailService {

  private static final ILogger LOG = Log4jLogger.build(UserDetailServiceImpl.class);

  @Resource(name = "securityService")
  private ISecurityService securityService;

  @Resource(name = "loggedOutTokenIdStore")
  private IDataStore loggedOutTokenIdStore;

  /*
    Retrieves the session of the user and rejects bearer tokens that were already logged out.

    Flow
    -----------
    If the bearer token can be verified
      - look the bearerToken up in loggedOutTokenIdStore - if it was logged out for this user, throw
    - if bearerToken - get the session with this id
    - if no session from bearerToken - get session from username
    - if no session - get session from getCurrentSession
    - set Authentication to session.getUser

  */

  @Override
  public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
    LOG.trace("loadUserByUsername(username='<>')", username);

    /*
      These operations skip the bearer token checks:
       - loadUserInfoBySSOToken
       - login
       - metadata
    */
    boolean canVerifyBearerToken = true;
    // A null operation means the bearer token checks run.
    String operation = (String)ExecutionContext.get("operation");
    if (operation != null && (operation.equals("loadUserInfoBySSOToken") || operation.equals("login") || operation.equals("metadata"))) {
      canVerifyBearerToken = false;
    }

    //if there is already a session in SessionHolder, use its tokenId as bearerTokenId
    String bearerTokenId = null;
    boolean s2s = false;
    // An already held session supplies the token and turns off the logged-out check. Its
    // service-to-service flag decides below whether it is reused as is.
    if (SessionHolder.getSession() != null){
      bearerTokenId = SessionHolder.getSession().getTokenId();
      canVerifyBearerToken = false;
      s2s = SessionHolder.getSession().isService2Service();
    }

    // The header is read only when no session is held and the operation allows checks. Otherwise
    // bearerTokenId stays null and the lookup falls back to the username.
    if (bearerTokenId == null && canVerifyBearerToken) {
      bearerTokenId = SecurityUtil.getCurrentAuthorizationBearerToken();
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("username:" + username + " bearerTokenId:" + bearerTokenId + " canVerifyBearerToken:" + canVerifyBearerToken);
    }
    if (canVerifyBearerToken && loggedOutTokenIdStore != null && bearerTokenId != null) {
      String loggedOutUser = (String)loggedOutTokenIdStore.get(bearerTokenId);
      // A token is rejected only when it was logged out by this same username. A null or empty
      // stored value, or another user's name, lets it through.
      if (loggedOutUser != null && !loggedOutUser.isEmpty() && username != null && loggedOutUser.equals(username)) {
        throw LOG.throwing(F9ExceptionCodes.f9RuntimeException(401L, "reason", "User already logged out for authorization tokenId " + bearerTokenId));
      }
    }
    Session session = null;

    // A service-to-service call keeps the held session and never asks the security service.
    if (bearerTokenId != null && s2s){
      session = SessionHolder.getSession();
    }else if (bearerTokenId != null) {
      Session bearerSession = securityService.getSession(bearerTokenId);
      if (bearerSession != null) {
        session = bearerSession;

        // keep the session found by bearer token in SessionHolder
        SessionHolder.setSession(bearerSession);
      }
    }
    if (session == null) {
      session = securityService.getSessionByUsername(username);
    }

    if (session == null) {
      try {
        // This retry bypasses the near cache. Any error is logged and swallowed so the
        // current-session fallback still runs. The option is always cleared so it cannot affect
        // later datastore calls.
        ExecutionContext.put("DataStoreOption", DataStoreOption.CLEAR_NEAR_CACHE_BEFORE_GET);
        session = securityService.getSessionByUsername(username);
      } catch (Throwable t) {
        LOG.catching(t);
      } finally {
        ExecutionContext.clearContext("DataStoreOption");
      }

      if (session == null) {
        session = securityService.getCurrentSession();
        if (session == null) { // still not found
          throw LOG.throwing(F9ExceptionCodes.f9RuntimeException(401L, "reason", "Username " + username + " not found"));
        }
        // The current session is accepted only if it matches the requested token. Without a token,
        // any current session is accepted.
        if (bearerTokenId != null) {
          if (!bearerTokenId.equals(session.getTokenId())) {
            LOG.warn("Retreived session not same as current session bearerTokenId:" + bearerTokenId + " session:" + session);
            throw LOG.throwing(F9ExceptionCodes.f9RuntimeException(401L, "reason", "Retreived session not same as requested authorization bearerTokenId " + bearerTokenId));
          }
        }
      }
    }
    // An existing authentication is never replaced; one is set only when none is present.
    if (SecurityContextHolder.getContext().getAuthentication() == null) {
      SecurityContextHolder.getContext().setAuthentication(session.getUser());
    }
    return LOG.traceExit("loadUserByUsername returns '<>'", session.getUser());
  }

  @Override
  public void updateLoginTime(String username) {
    LOG.trace("updateLoginTime(username='<>')", username);

    LOG.traceExit("updateLoginTime returns", null);
  }
}
