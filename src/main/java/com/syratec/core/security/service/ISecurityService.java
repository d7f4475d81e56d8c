/*
 * Declares the session and token operations of the security service: creating sessions from
 * several kinds of credentials, finding sessions by id, user name, user id or tenant, reloading
 * and invalidating them, and reading org metadata, SSO settings and user data. Batch variants take
 * a collection of keys and return a map keyed by string, and several finders add an ignoreAuth
 * flag.
 */
package com.syratec.core.security.service;

import com.syratec.core.app.Session;
import com.syratec.core.common.Version;
import com.syratec.core.domainstate.OrgMetadata;
import com.syratec.core.security.ISecurityEventListener;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.service.auth.data.AnonUser;
import com.syratec.core.security.service.auth.data.Auth;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.core.security.service.auth.data.PasswordCredentials;
import com.syratec.core.security.service.auth.data.Token;
import com.syratec.core.security.service.saml.DomainSSOSettings;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.login.LogoutMode;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

public interface ISecurityService {

    Token createSession(Auth auth);

    /**
     * The caller supplies how the Token is built, as a function of the Auth and a String.
     */
    Token createSession(Auth auth, BiFunction<Auth, String, Token> createTokenAction);

    Token createSession(String sourceId, String sessionId, String domainName, String orgName);

    Token createSession(String sessionId, String orgName);

    /**
     * Anonymous sessions are created from an AnonUser plus a canConnect flag.
     */
    Token createSession(AnonUser anonUser, boolean canConnect);

    Token getToken();

    Token getToken(UserRole role);

    /**
     * Keyed by farm and org, alongside the org-only loadMetadata(long) further down.
     */
    Metadata loadMetadata(long farmId, long orgId);

    Session reloadWebSessionWithRoleFast(Session session, UserRole role);

    Session reloadWebSession(Session session);

    Session reloadWebSessionWithRole(Session session, UserRole role);

    Session getCurrentSession();

    Session getAuthorizedSession(HttpServletRequest request);

    Session getSession(String sessionId);

    Map<String, Session> getSessions(Collection<String> sessionIds);

    Session getSession(ISecurityEventMessage eventMessage);

    Session getSessionByUsername(String userName);

    Session getSessionByUsername(String userName, boolean ignoreAuth);

    /**
     * Takes user id then org id, while the ignoreAuth overload below takes org id first; swapping
     * them still compiles because both are strings.
     */
    Session getSessionByUserId(String userId, String orgId);

    Session getSessionByUserId(String orgId, String userId, boolean ignoreAuth);

    Collection<Session> getSessionsBySccTenantId(String sccTenantId, Set<String> sccUsersIds);

    Session getSessionBySCCUserId(String userId, String orgId);

    Session getRandomActiveUserSession(Long orgId);

    /**
     * The Predicate narrows which of the org's active sessions may be picked.
     */
    Session getRandomActiveUserSession(Long orgId, Predicate<Session> filter);

    void reloadCurrentSession();

    void sendLogoutFromAnotherDCEvent(String sessionId, String message, Long orgId);

    /**
     * One overload is keyed by session id with a reason and message, the other by a Session object
     * with a reason and user name; both report the outcome as a boolean.
     */
    boolean invalidateSession(String sessionId, LogoutMode reason, String message);

    boolean invalidateSession(Session sourceSession, LogoutMode reason, String userName);

    boolean invalidateAnonSessionByInteractionId(String interactionId);

    boolean triggerBeforeLogoutEvent(Session session, LogoutMode mode);

    String getTokenId(String sourceId);

    /**
     * Batch form of getTokenId: source ids in, a string-to-string map out.
     */
    Map<String, String> getTokenIds(Collection<String> sourceIds);

    void addSecurityListener(ISecurityEventListener securityEventListener);

    String getUsernameById(String userId, String orgId);

    Metadata getMetadata(UserRole role, Session session);

    Metadata getMetadata(Long orgId);

    Metadata loadMetadata(long orgId);

    OrgMetadata getOrgMetadata(Long orgId, boolean forLogin);

    void onUserPasswordChanged(String sourceId, String sessionId);

    Version getFarmVersionForEntityId(String sourceId);

    DomainSSOSettings getDomainSSOSettings(String username);

    List<DomainSSOSettings> getDomainSSOProviderSettings(String username);

    String getCustomerPortalTicket();

    boolean validReconnectTicket(String reconnectTicket, int type, long userId, String software);

    String getFive9ClientURL();

    Set<String> getAllActiveUsernames(String orgId);

    void saveSession(Session session);

    void refreshSessionStoresTTL(Session session);

    void refreshCurrentSession();

    UserData loadSCCUserData(String sourceId, String sessionId);

    public void updateCurrentUserPermission();

    Map<String, String> getUsernamesByIds(Collection<String> userIds);

    UserData verifyCredentials(PasswordCredentials credentials);

    String getCustomerPortalUrl(String sessionId);

    Token createSessionByToken();
}
