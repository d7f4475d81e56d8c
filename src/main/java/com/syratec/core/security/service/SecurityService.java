/*
 * Manages user login sessions: it authenticates through a query helper, builds a Session with its
 * UserPrincipal, stores it in several key-value stores and returns a Token carrying org metadata,
 * cookies and a context map. Password, SSO token, SAML, anonymous chat, JWT and cross data-center
 * logins all end in createToken, which takes a per-user lock, applies the Policy to any live
 * session and lets registerSession write every lookup store and fire events. Lookups prefer the
 * thread's SessionHolder, then read the same stores. invalidateSession undoes registration and
 * records the token as logged out.
 */
package com.syratec.core.security.service;

import com.esotericsoftware.kryo.KryoException;
import com.syratec.audit.event.logger.ApplicationType;
import com.syratec.audit.event.logger.Source;
import com.syratec.audit.event.logger.User;
import com.syratec.auth.HashUtils;
import com.syratec.core.agentstate.IUserAssigmentManager;
import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.SpringBeansHelper;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.cache.TenantSettingsCache;
import com.syratec.core.common.Version;
import com.syratec.core.data.DataStoreOption;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.data.IDataStore;
import com.syratec.core.data.Utils;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.RowData;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.data.SourceType;
import com.syratec.core.domainstate.OrgMetadata;
import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.ISecurityEventListener;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.SecurityEventMessage;
import com.syratec.core.security.SecurityEventType;
import com.syratec.core.security.audit.IAuditEventLogger;
import com.syratec.core.security.cookies.CookieManager;
import com.syratec.core.security.data.ChannelData;
import com.syratec.core.security.data.PermissionEnum;
import com.syratec.core.security.data.Role;
import com.syratec.core.security.data.UserPermission;
import com.syratec.core.security.data.UserPermissionBuilder;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.data.UserPrincipalBuilder;
import com.syratec.core.security.data.UserSSOInfo;
import com.syratec.core.security.service.auth.data.AnonUser;
import com.syratec.core.security.service.auth.data.Auth;
import com.syratec.core.security.service.auth.data.ClusterInfo;
import com.syratec.core.security.service.auth.data.DataCenterInfo;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.core.security.service.auth.data.PasswordCredentials;
import com.syratec.core.security.service.auth.data.Policy;
import com.syratec.core.security.service.auth.data.Token;
import com.syratec.core.security.service.cloud.CloudConfigData;
import com.syratec.core.security.service.interfaces.ISessionChangeListener;
import com.syratec.core.security.service.jwt.JwtParsedInfo;
import com.syratec.core.security.service.jwt.JwtService;
import com.syratec.core.security.service.saml.DomainSSOSettings;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.core.serverstat.IServerCounterAgent;
import com.syratec.core.serverstat.IServerStatCounterMgr;
import com.syratec.core.status.interfaces.IServerStatusService;
import com.syratec.core.throttle.concurrency.Synchronize;
import com.syratec.core.throttle.concurrency.SynchronizeManager;
import com.syratec.core.util.IDConvertor;
import com.syratec.foundation.farm_manager.farm.ClusterRole;
import com.syratec.foundation.lock.local.LocalLockType;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.agent.info.ChannelType;
import com.syratec.svc.base.farm.FarmInfoService;
import com.syratec.svc.base.websocket.WebSocketSessionManager;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.converter.IdConverter;
import com.syratec.svc.locks.LockHelper;
import com.syratec.svc.login.LogoutMode;
import com.syratec.svc.migration.DomainMigrationStateManager;
import com.syratec.svc.migration.SwitchoverMetadataManager;
import com.syratec.svc.migration.UserMigrationStateManager;

import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Implements the security service contract, declares itself a server counter agent, and receives
 * the Spring application context so init can create an optional session-change listener bean.
 */
public class SecurityService implements ISecurityService, IServerCounterAgent, ApplicationContextAware {
	
	private static final ILogger LOG = Log4jLogger.build(SecurityService.class);
	
	/**
	 * Key under which getSCCTenantData returns the account id, read back by the anonymous-session
	 * builder.
	 */
	private static final String PARAM_ACCOUNT_ID               = "five9accountid";
	private static final String CUSTOMER_PORTAL_SOFTWARE_NAME = "CustomerPortal";
	private static final String THIRD_PARTY_DASHBOARD_SOFTWARE_NAME = "thirdPartyDashboard";
	/**
	 * Software names whose launch tokens invalidateSession removes for every named user, even when
	 * a listener aborts the logout; registerSession refreshes only the first one at login.
	 */
	private static final List<String> lauchTokenSoftwareNames = Arrays.asList(CUSTOMER_PORTAL_SOFTWARE_NAME, THIRD_PARTY_DASHBOARD_SOFTWARE_NAME);
	/**
	 * This and the next three constants are the keys of the token context map built in
	 * getToken(Session, Metadata); the two SSO keys also name Session attributes that the SAML
	 * login sets and getToken reads back.
	 */
	private static final String CLOUD_AUTH_URI_CONTEXT_FIELD_NAME    = "cloudTokenUrl";
	private static final String CLOUD_SERVICE_URI_CONTEXT_FIELD_NAME = "cloudClientUrl";
	private static final String IS_SSO_LOGIN_CONTEXT_FIELD_NAME    = "isSsoLogin";
	private static final String SSO_LOGIN_URI_CONTEXT_FIELD_NAME = "ssoLoginUrl";
	private static final String TICKET = "ticket";

	/**
	 * Generates the token id handed to the query helper's initSession for named-user logins,
	 * before the user is loaded.
	 */
	@Resource (name="tokenIdGenerator")
	private ITokenIdGenerator tokenIdGenerator;
	
	/**
	 * Generates anonymous token ids from the tenant name; the result also serves as the anonymous
	 * principal's password, user id and SCC user id.
	 */
	@Resource(name="anonymousTokenIdGenerator")
	private ITokenIdGenerator anonymousTokenIdGenerator;
	
	/**
	 * Primary store from token id to Session; reads can raise KryoException on deserialization,
	 * which getSessionFromDB and getSessions handle differently.
	 */
	@Resource(name="sessionDataStore")
	private IDataStore sessionDataStore;
	
	/**
	 * User id to current token id; written on registration, removed on logout, restored by
	 * refreshSessionStoresTTL when missing.
	 */
	@Resource(name="useridTokenIdDataStore")
	private IDataStore useridTokenIdDataStore;
	
	/**
	 * Username to current token id; invalidateSession compares against this entry to tell whether
	 * the session being logged out is still the user's latest one.
	 */
	@Resource(name="usernameTokenIdDataStore")
	private IDataStore usernameTokenIdDataStore;
	
	/**
	 * User id to username, used by getUsernameById and so by every session lookup by user id.
	 */
	@Resource(name="userIdUsernameDataStore")
	private IDataStore userIdUsernameDataStore;
	
	/**
	 * Org id to Metadata cache; getMetadata fills misses under a per-org lock and loadMetadata
	 * overwrites entries.
	 */
	@Resource(name="orgIdMetadataDataStore")
	private IDataStore orgIdMetadataDataStore;
	
	/**
	 * Two-part key (SCC tenant id as string, SCC user id) to token id, written only when both SCC
	 * ids are set on the principal.
	 */
	@Resource(name="sccUserIdTokenIdDataStore2")
	private IComboKeyDataStore sccUserIdTokenIdDataStore2;
	
	/**
	 * Token id to username for ended sessions; isLoggedOut treats any non-empty value as logged
	 * out, and entries are added both on full logout and when a stale token is ignored.
	 */
	@Resource(name="loggedOutTokenIdStore")
	private IDataStore loggedOutTokenIdStore;
	
	/**
	 * Two-part key (org id as string, username) to the user's app key; getAll on an org id lists
	 * that org's logged-in users.
	 */
	@Resource(name="loggedInUsersStore")
	private IComboKeyDataStore loggedInUsersStore;
	
	@Resource(name="domainMigrationStateManager")
	private DomainMigrationStateManager domainMigrationStateManager;
	
	@Resource(name="farmInfoService")
	private FarmInfoService farmInfoService;
	
	@Resource(name="idConvertor")
	private IDConvertor idConvertor;
	
	@Resource
	private IUserAssigmentManager userAssigmentManager;
	
	@Resource(name="synchronizeManager")
	private SynchronizeManager synchronizeManager;
	
	@Resource
	private CookieManager cookieManager;
	
	@Resource(name="serverStatusServiceImpl")
	private IServerStatusService serverStatusService;
	
	@Resource(name = "vccSecurityQueryHelper")
	private ISecurityQueryHelper vccSecurityQueryHelper;
	
	@Resource(name="sqlDataEntity")
	private ISQLDataEntity sqlDataEntity;

	@Resource(name = "findUserLaunchQuery")
	private Query findUserLaunchQuery;

	@Resource(name = "loadUserByFive9UserIdQuery")
	private Query loadUserByFive9UserIdQuery;

	@Resource(name="auditEventLogger")
	private IAuditEventLogger auditEventLogger;
	
	@Resource(name="serverStatCounterMgr")
	private IServerStatCounterMgr serverStatCounterMgr;
	
	@Resource(name="entityUtil")
	private EntityUtil entityUtil;
	
	@Resource
	private UserMigrationStateManager userMigrationStateManager;
	
	@Resource(name = "tenantSettingsCache")
	private TenantSettingsCache tenantSettingsCache;
	
	@Resource
	private SwitchoverMetadataManager switchoverMetadataManager;

	/**
	 * Created in init from an optional bean; saveSession writes plainly when this is null and
	 * reports permission or channel changes otherwise.
	 */
	private ISessionChangeListener sessionChangeListener;

	@Resource
	private PartitionIdCache partitionIdCache;

	/**
	 * Kept in descending priority order by addSecurityListener, so triggerSecurityEvent notifies
	 * higher priorities first.
	 */
	private final List<ISecurityEventListener> securityEventListeners = new ArrayList<>();
	/**
	 * Default 30 000 ms; only exposed through its getter and setter here.
	 */
	private long reloadMetadataThrottleIntervalMillis = 30 * 1000;
	private SCCAccessor sccAccessor;
	/**
	 * Per-user lock entries keyed by user id, taken with a timeout by createToken,
	 * cleanUserDataStores and refreshSessionStoresTTL so login, logout and store repair for one
	 * user do not interleave.
	 */
	@Resource (name="userIdLockDataStore")
	private IDataStore userLockStore;
	/**
	 * Maximum wait for the per-user lock, read in init from the configured property and defaulting
	 * to 2000 ms; it is passed to the lock helper together with GETTING_LOCK_SLEEP_TIMEOUT.
	 */
	private long gettingLockTimeout;
	private static final String GETTING_LOCK_TIMEOUT_PARAM = "security.service.getting.lock.timeout";
	private static final long DEFAULT_GETTING_LOCK_TIMEOUT = 2 * 1000L;
	private static final long GETTING_LOCK_SLEEP_TIMEOUT = 100L;
	@Resource
	private IAsyncMonitor asyncMonitor;
	/**
	 * Decides in init whether this node schedules the launch-token cleanup; only the API role
	 * does.
	 */
	@Resource(name = "currentClusterRole")
	private ClusterRole currentClusterRole;
	@Resource(name = "jwtService")
	private JwtService jwtService;

	/**
	 * Wraps SCC user loading with a back-off: after any failure it refuses database access for one
	 * minute and reports connectivity to the server status service. Callers see three outcomes:
	 * null for an error or an active back-off, an empty UserData when the domain has no SCC
	 * tenant, and a filled UserData otherwise.
	 */
	private static class SCCAccessor {
		// Delay preventing SCC DB access after SQL error (1 min)
		private static final long SCC_COOLDOWN_DELAY = TimeUnit.MINUTES.toMillis(1);
		
		private final ISQLDataEntity sqlDataEntity;
		private final IServerStatusService statusService;
		private final Query loadUserByFive9UserIdQuery;
		/**
		 * Epoch millis until which userData skips the database; zero at start, so the first call
		 * always tries.
		 */
		private long cooldownTimestamp;
		private IDConvertor idConvertor;
		private TenantSettingsCache tenantsCache;

		SCCAccessor(
				ISQLDataEntity sqlDataEntity,
				IServerStatusService statusService,
				Query loadUserByFive9UserIdQuery,
				IDConvertor idConvertor,
				TenantSettingsCache tenantsCache) {
			super();
			this.sqlDataEntity = sqlDataEntity;
			this.statusService = statusService;
			this.loadUserByFive9UserIdQuery = loadUserByFive9UserIdQuery;
			this.idConvertor = idConvertor;
			this.tenantsCache = tenantsCache;
		}
		
		/**
		 * Example: a failure at time T sets cooldownTimestamp to T+60000; a call at T+20000
		 * computes 40000 remaining, logs it and returns null without touching the database, while
		 * a call at T+60000 or later computes a value below one and tries again. A non-numeric
		 * domain id makes parseLong throw, which is caught like a database error and also starts
		 * the back-off.
		 */
		UserData userData(String domainId, String userId) {
			final long remainCooldownTime = cooldownTimestamp - System.currentTimeMillis();
			Long tenantId = null;
			if (remainCooldownTime < 1) {
				try {
					tenantId = idConvertor.getSCCTenantId(Long.parseLong(domainId));
					// A tenant id of zero or below means the domain has no SCC tenant; the empty
					// UserData sends loadSCCData to its no-data branch without flagging the
					// database as down.
					if (tenantId > 0) {
						UserData userData = loadUserForSCC(tenantId, userId);
						LOG.info("LoginFlow: Connected to SCC DB! Flagging as up.");
						statusService.setSCCMySQLConnected(tenantId, true, SourceType.SCC_CUSTOMER);
						return userData;
					} else {
						// empty data means "tenant not found"; null means DB access problem
						return new UserData();
					}
				} catch (Exception e) {
					LOG.error("LoginFlow: Can't connect to SCC DB! Flagging as down! {}", e);
					// When the tenant was resolved, only that customer database is flagged down;
					// if resolving it failed (tenant still null) or it is -1, the main SCC
					// database is flagged instead.
					if (tenantId != null && tenantId != -1L) {
						statusService.setSCCMySQLConnected(tenantId, false, SourceType.SCC_CUSTOMER);
					} else {
						statusService.setSCCMySQLConnected(-1L, false, SourceType.SCC_MAIN);
					}
					// SCC db gone; assume it lies down for some time and add a delay before next call
					cooldownTimestamp = System.currentTimeMillis() + SCC_COOLDOWN_DELAY;
					return null;
				}
			} else {
				LOG.info("LoginFlow: SCC DB will not be touched for {} msecs", remainCooldownTime);
				return null;
			}
		}
		
		/**
		 * Runs the injected query for the SCC user with the tenant id placed in the execution
		 * context, then names the domain after the tenant from the settings cache. A null or empty
		 * userId fails with error 2003 before any database work.
		 */
		private UserData loadUserForSCC(Long tenantId, String userId) {
			LOG.info(String.format("UserPrincipal.loadUser(%s)", userId));

			if ((userId == null) || userId.isEmpty()) {
				throw F9ExceptionCodes.f9RuntimeException(2003L);
			}

			final UserData userData = new UserData();

			try {
				// Cleared in the finally block so the tenant id does not stay in this thread's
				// context for later work, even when the select throws.
				ExecutionContext.put("scc-tenantId", tenantId);
				Map<String, Object> paramValues = new HashMap<>();
				paramValues.put("five9userid", userId);
				paramValues.put("tenantid", tenantId);
				// Each returned row is mapped onto the same UserData, so with several matching
				// rows later ones overwrite earlier values; with no rows the object stays empty
				// and the caller sees a null user id.
				sqlDataEntity.select(loadUserByFive9UserIdQuery, paramValues, 
						data -> mapRowData(userData, data));
				// NOTE: Setting the domain name to be the same as the tenant name.
				userData.setDomainName(tenantsCache.getTenantName(tenantId));
			} finally {
				// clear the tenant from the execution context
				ExecutionContext.clearContext("scc-tenantId");
			}
			return userData;
		}

		/**
		 * Copies one result row into userData. The password is always left null, the domain id
		 * reuses the tenant id column and the name is the email. The full name is last name first:
		 * fname Ann and lname Lee give "Lee Ann". showProfiles is true only for values above zero.
		 */
		private void mapRowData(final UserData userData, RowData data) {
			userData.setUserId(data.getObject("id", Long.class));
			final String password = null;
			userData.setPassword(password);
			userData.setTenantId(data.getObject("tenantId", Long.class));
			userData.setDomainId(data.getObject("tenantId", Long.class));
			userData.setEmail(data.getString("email"));
			userData.setFirstName(data.getString("fname"));
			userData.setLastName(data.getString("lname"));
			userData.setFullName(String.format("%s %s", 
					userData.getLastName(), userData.getFirstName()));
			userData.setName(data.getString("email"));
			userData.setRole(data.getObject("role", Integer.class));
			userData.setUrlImage(data.getString("URLimage"));
			userData.setLoginStatus(data.getObject("loginStatus", Long.class));
			userData.setShowProfiles(data.getObject("showProfiles", Integer.class) > 0);
			userData.setAccessToken(data.getString("accessToken"));
			userData.setAccessTokenTTL(data.getObject("accessTokenTTL", Integer.class));
			userData.setTelligentUsername(data.getString("username"));
			userData.setWelcomeChatMessage(data.getString("chatWelcomeMessage"));
			userData.setChatTerminateMessage(data.getString("chatTerminateMessage"));
			userData.setFive9UserId(data.getObject("five9userId", Long.class));
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		LOG.debug("setApplicationContext(applicationContext='<>')", applicationContext);
		this.applicationContext = applicationContext;
		LOG.debugExit("setApplicationContext returns", null);
	}
	
	/**
	 * Runs after injection: creates the optional session-change listener, builds the SCC accessor
	 * from injected collaborators and reads the lock timeout; the accessor must exist before any
	 * login reaches loadSCCData.
	 */
	@PostConstruct
	void init() {
		LOG.trace("init()");
		
		sessionChangeListener = (ISessionChangeListener) SpringBeansHelper.safeCreateBean(applicationContext, "sessionChangeListenerClientImpl", LOG);
		
		sccAccessor = new SCCAccessor(
				sqlDataEntity,
				serverStatusService,
				loadUserByFive9UserIdQuery,
				idConvertor,
				tenantSettingsCache);

		gettingLockTimeout = entityUtil.getLong(GETTING_LOCK_TIMEOUT_PARAM, DEFAULT_GETTING_LOCK_TIMEOUT);

		// Only nodes in the API cluster role run the cleanup, on a single-thread scheduler with a
		// five-minute initial delay and five minutes between the end of one run and the start of
		// the next.
		if (ClusterRole.API.equals(currentClusterRole)) {
			ScheduledExecutorService scheduledExecutorService = asyncMonitor.createScheduledExecutorService(1, "cleanup-laucnhtokens");
			scheduledExecutorService.scheduleWithFixedDelay(this::cleanupLauchTokenTask, CLEANUP_DELAY, CLEANUP_DELAY, TimeUnit.MINUTES);
		}
		LOG.traceExit("init returns", null);
	}

	/**
	 * Walks domainWithLaunchTokens and asks the query helper to drop that domain's autologin
	 * launch tokens as of now. Domains whose recorded instant has passed are collected and removed
	 * afterwards; remove(key, value) keeps an entry that another thread updated to a newer instant
	 * meanwhile. Exceptions are caught here, so one failing run does not stop the scheduled
	 * repetitions.
	 */
	private void cleanupLauchTokenTask() {
		LOG.trace("cleanupLauchTokenTask()");
			try {
				Map<Long, Instant> forRemove = new HashMap<>();
				domainWithLaunchTokens.forEach((domainId, time) -> {
					LOG.info("cleanup domain {}", domainId);
					Instant now = Instant.now();
					boolean result = vccSecurityQueryHelper.cleanupUserLaunchTokensPerDomain(domainId, "CustomerPortalAutologin",
							UserLaunchType.UserLogin,
							now);
					// The return leaves only this lambda call, so the loop continues with the next
					// domain and this one is not queued for removal.
					if (!result) {
						LOG.warn("can't find info about domain {}", domainId);
						LOG.traceExit("cleanupLauchTokenTask returns", null);
						return;
					}
					if (time.isBefore(now)) {
						forRemove.put(domainId, time);
					}
				});
				forRemove.forEach((domainId, time) -> domainWithLaunchTokens.remove(domainId, time));
			} catch (Exception e) {
				LOG.error("some error during cleanup", e);
				LOG.catching(e);
			}
			LOG.traceExit("cleanupLauchTokenTask returns", null);

	}
	
	/**
	 * Password or SSO-token login handled wholly on this node: returns null when neither
	 * credential kind is present, defaults the app key to "F9", builds and checks the session,
	 * then lets createToken apply the requested policy.
	 */
	@Override
	public Token createSession(Auth auth) {
		LOG.info("createSession(auth='<>')", auth);
		
		if (auth == null || (auth.getPasswordCredentials() == null && auth.getSsoToken() == null)) {
			return LOG.infoExit("createSession returns '<>'", null);
		}
		
		PasswordCredentials credentials = auth.getPasswordCredentials();
		String username = credentials == null ? null : credentials.getUsername();
		String password = credentials == null ? null : credentials.getPassword();
		String ssoToken = auth.getSsoToken();
		String appKey = auth.getAppKey() == null ? "F9" : auth.getAppKey();
		Policy policy = auth.getPolicy();

		// Initialize session
		Session session = initializeSession(username, password, ssoToken, appKey);

		// Create auth token
		return LOG.infoExit("createSession returns '<>'", createToken(session, policy));
		
	}

	/**
	 * Same as the single-argument overload, but lets the query helper detect that the user's org
	 * lives in another data center and forward the login through anotherDCLoginHelper.
	 */
	@Override
	public Token createSession(Auth auth, BiFunction<Auth, String, Token> anotherDCLoginHelper) {
		LOG.info("createSession(auth='<>', anotherDCLoginHelper='<>')", auth, anotherDCLoginHelper);

		if (auth == null || (auth.getPasswordCredentials() == null && auth.getSsoToken() == null)) {
			return LOG.infoExit("createSession returns '<>'", null);
		}

		PasswordCredentials credentials = auth.getPasswordCredentials();
		String username = credentials == null ? null : credentials.getUsername();
		String password = credentials == null ? null : credentials.getPassword();
		String ssoToken = auth.getSsoToken();
		String appKey = auth.getAppKey() == null ? "F9" : auth.getAppKey();
		Policy policy = auth.getPolicy();

		return LOG.infoExit("createSession returns '<>'", buildToken(username, password, ssoToken,
				appKey, policy, auth.isCrossDCRequest(), anotherDCLoginHelper));

	}

	/**
	 * A request already forwarded from another data center (crossDCRequest true) is initialized
	 * locally without the data-center callback, so it is not forwarded again. Otherwise
	 * sessionInit returns either a remote token, passed back as is, or a local session that still
	 * needs createToken.
	 */
	private Token buildToken(String username, String password, String ssoToken, String appKey,
							Policy policy, boolean crossDCRequest, BiFunction<Auth, String, Token> anotherDCLoginHelper) {
		LOG.trace("buildToken(username='<>', password='[]', ssoToken='[]', appKey='<>', policy='<>', crossDCRequest='<>', anotherDCLoginHelper='<>')", username, password, ssoToken, appKey, policy, crossDCRequest, anotherDCLoginHelper);
		if (crossDCRequest) {
			Session session = initializeSession(username, password, ssoToken, appKey);
			return LOG.traceExit("buildToken returns '<>'", createToken(session, policy));
		} else {
			SessionInitResult result = sessionInit(username, password, ssoToken,
					appKey, policy, anotherDCLoginHelper);
			if (result.getToken() != null) {
				return LOG.traceExit("buildToken returns '<>'", result.getToken());
			}
			return LOG.traceExit("buildToken returns '<>'", createToken(result.getSession(), policy));
		}
	}

	/**
	 * Loads and validates the user like initializeSessionImpl, but passes a callback through which
	 * the query helper reports whether the org is in this data center. When the callback forwards
	 * the login and stores a token in result, that token is returned and the local audit entry is
	 * skipped. F9RuntimeException passes through unchanged; anything else becomes error 401 with
	 * the cause attached.
	 */
	private SessionInitResult sessionInit(String username, String password, String ssoToken, String appKey,
										  Policy policy, BiFunction<Auth, String, Token> anotherDCLoginHelper
	) {
		LOG.trace("sessionInit(username='<>', password='[]', ssoToken='[]', appKey='<>', policy='<>', anotherDCLoginHelper='<>')", username, password, ssoToken, appKey, policy, anotherDCLoginHelper);
		boolean ignoreAuditEvent = false;
		String tokenId = tokenIdGenerator.generateTokenId(username);
		boolean isSuccess = false;
		try {
			SessionInitResult result = new SessionInitResult();
			// The callback writes into result, which is why result exists before initSession runs
			// and is checked right after it.
			Session session = vccSecurityQueryHelper.initSession(username, password, null, tokenId, ssoToken,
					appKey, (sameDC, orgId) -> processLoginHelper(sameDC, orgId, result, anotherDCLoginHelper,
							appKey, ssoToken, policy, username, password), domainWithLaunchTokens);
			if (result.getToken() != null) {
				ignoreAuditEvent = true;
				return LOG.traceExit("sessionInit returns '<>'", result);
			}

			UserPrincipal userPrincipal = session.getUser();
			checkUserIsActive(userPrincipal);
			loadSCCData(userPrincipal);
			isSuccess = true;
			result.setSession(session);
			return LOG.traceExit("sessionInit returns '<>'", result);
		}catch (F9RuntimeException e) {
			LOG.info(e.getMessage());
			throw e;
		} catch (Exception e) {
			LOG.error("Unexpected error while loading user: {}!\nError message: {}", username, e.getMessage());
			throw F9ExceptionCodes.f9RuntimeException(401L, e);
		} finally {
			// The audit entry is written for success and failure alike; userData in the execution
			// context, when present, supplies user, domain, super-user and failed-login count,
			// otherwise those fields are null or 0.
			if (!ignoreAuditEvent) {
				UserData ud = (UserData) ExecutionContext.get("userData");
				
				Source source = Source.create(	(ud != null) ? ud.getUserId() : null,
						username,
						ApplicationType.FREEDOM,
						SecurityUtil.getClientIpAddresses());
				source.setAppKey(appKey);

				User superUser = (ud != null && ud.getSuperUserId() != null) ?
									User.create(ud.getSuperUserId(), null) : null;
				
				auditEventLogger.onLoginAttempt(
						(ud != null) ? ud.getDomainId() : null,
						source,
						superUser,
						isSuccess,
						(ud != null) ? ud.getFailedLoginCount() : 0);
			}
		}
	}

	/**
	 * Callback from initSession. Returns false to continue locally when sameDC is true or the
	 * org's active data center lists no API URL. Otherwise it forwards the credentials, flagged as
	 * cross-DC, to the first API host, stores the returned token in result and copies its
	 * metadata, app key and bearer token into cookies before returning true. Errors from the
	 * remote call are logged and rethrown.
	 */
	private boolean processLoginHelper(boolean sameDC, Long orgId, SessionInitResult result, BiFunction<Auth, String, Token> anotherDCLoginHelper,
							  String appKey, String ssoToken, Policy policy, String username, String password) {
		LOG.trace("processLoginHelper(sameDC='<>', orgId='<>', result='<>', anotherDCLoginHelper='<>', appKey='<>', ssoToken='[]', policy='<>', username='<>', password='[]')", sameDC, orgId, result, anotherDCLoginHelper, appKey, ssoToken, policy, username, password);
		if (sameDC) {
			return LOG.traceExit("processLoginHelper returns '<>'", false);
		}
		// request to another farm
		Auth auth = new Auth();
		auth.setAppKey(appKey);
		auth.setCrossDCRequest(true);
		auth.setSsoToken(ssoToken);
		auth.setPolicy(policy);
		auth.setPasswordCredentials(new PasswordCredentials(username, password));
		Metadata metadata = getMetadata(orgId);
		DataCenterInfo activeDataCenter = metadata.getActiveDataCenter();
		Iterator<ClusterInfo> iterator = activeDataCenter.getApiUrls().iterator();
		if (iterator != null && iterator.hasNext()) {
			ClusterInfo info =  iterator.next();
			try {
				Token token = anotherDCLoginHelper.apply(auth, info.getHost());
				result.setToken(token);
				cookieManager.updateCookies(token.getMetadata());
				cookieManager.updateCookie("app_key", appKey != null ? appKey: "F9");
				cookieManager.updateBearerToken(token.getTokenId());
				return LOG.traceExit("processLoginHelper returns '<>'", true);
			} catch (Exception e) {
				LOG.error("error with login to another DC {}", e.getMessage());
				throw e;
			}
		}
		return LOG.traceExit("processLoginHelper returns '<>'", false);
	}

	/**
	 * Only VCC users are checked: a VCC user whose permission marks them inactive fails with error
	 * 401; other users pass whatever that flag says.
	 */
	private void checkUserIsActive(UserPrincipal userPrincipal) {
		LOG.trace("checkUserIsActive(userPrincipal='<>')", userPrincipal);
		LOG.info(String.format("VCC USER ID: %s; VCC DOMAIN ID: %s", userPrincipal.getId(), userPrincipal.getDomainId()));
		if (userPrincipal.isVcc() && !userPrincipal.getPermission().isActiveUser()) {
			LOG.error("USER_ACCOUNT_NOT_ACTIVE: %s", userPrincipal.getUsername());
			throw F9ExceptionCodes.f9RuntimeException(401L);
		}
		LOG.traceExit("checkUserIsActive returns", null);
	}

	/**
	 * SSO-token login for a given org: both values must be non-blank, otherwise null is returned.
	 * An unknown token increments a failure counter and fails with 401. Third-party apps attach to
	 * an existing session, other apps force the old one out. A non-numeric orgId makes
	 * Long.valueOf throw NumberFormatException.
	 */
	@Override
	public Token createSession( String ssoToken, String orgId ) {
		LOG.info("createSession(ssoToken='[]', orgId='<>')", ssoToken, orgId);
		
		// Need both passed in in order to check
		if (StringUtils.isBlank(ssoToken) || StringUtils.isBlank(orgId)) {
			return LOG.infoExit("createSession returns '<>'", null);
		}
		
		UserSSOInfo userInfo = vccSecurityQueryHelper.loadUserInfoBySSOToken(ssoToken, Long.valueOf( orgId ));
		
		if (!userInfo.userExists()) {
			serverStatCounterMgr.incrementCounter("login.failure.sso.invalid_credentials");
			throw F9ExceptionCodes.f9RuntimeException(401L);
		}
		
		// The app key comes from the current request's parameter, not from the caller.
		String appKey = SecurityUtil.getParameterValue("app_key");
		
		// Initialize session, pass null for password
		Session session = initializeSession(userInfo.getUserName(), null, ssoToken, appKey);

		// Create auth token
		return LOG.infoExit("createSession returns '<>'", createToken(session, userInfo.isThirdPartyApp() ? Policy.AttachExisting : Policy.ForceIn));
		
	}
	
	/**
	 * SAML login: entity and federation ids must both be non-blank, and a blank username resolved
	 * from them counts a failure and throws 401. The session is marked as an SSO login and, when a
	 * service-provider login URL can be built, keeps it too; getToken later copies both into the
	 * token context.
	 */
	@Override
	public Token createSession(String samlEntityId, String samlFederationId, String appKey, String alias) {
		LOG.info("createSession(samlEntityId='<>', samlFederationId='<>', appKey='<>', alias='<>')", samlEntityId, samlFederationId, appKey, alias);
		// Need both passed in in order to check
		if (StringUtils.isBlank(samlEntityId) || StringUtils.isBlank(samlFederationId)) {
			return LOG.infoExit("createSession returns '<>'", null);
		}
		
		String username = vccSecurityQueryHelper.findUser(samlEntityId, samlFederationId);
		if (StringUtils.isBlank(username)) {
			serverStatCounterMgr.incrementCounter("login.failure.saml.invalid_credentials");
			throw F9ExceptionCodes.f9RuntimeException(401L);
		}

		// Initialize session
		Session session = initializeSession(username, samlFederationId, appKey);
		session.setAttribute(IS_SSO_LOGIN_CONTEXT_FIELD_NAME, true);

		String spLoginUrl = getServiceProviderLoginURL(samlEntityId, alias);
		if (spLoginUrl != null) {
			session.setAttribute(SSO_LOGIN_URI_CONTEXT_FIELD_NAME, spLoginUrl);
		}
		// Create auth token
		return LOG.infoExit("createSession returns '<>'", createToken(session, Policy.ForceIn));
	}

	/**
	 * Builds the service-provider login URL from the first SSO settings entry for the entity id.
	 * Example: client URL C, partition id P, IdP name N and a blank alias give
	 * C/appsvcs/saml/sp/P/N/alias/agent. Returns null when there are no settings, the post-binding
	 * URL or domain id is missing, a part is blank, or a lookup throws, which is only logged.
	 */
	private String getServiceProviderLoginURL(String samlEntityId, String alias) {
		LOG.trace("getServiceProviderLoginURL(samlEntityId='<>', alias='<>')", samlEntityId, alias);
		String spLoginUrl = null;
		List<DomainSSOSettings> ssoSettings = getDomainSSOProviderSettings(samlEntityId);
		if (!ssoSettings.isEmpty()) {
			String postBindingUrl = ssoSettings.get(0).getPostBindingURL();
			Long domainId = ssoSettings.get(0).getDomainId();
			if (StringUtils.isNotBlank(postBindingUrl) && domainId != null) {
				try {
					String clientUrl = vccSecurityQueryHelper.getClientURL(domainId);
					String partitionId = partitionIdCache.getPartitionId(domainId);
					String idpName = ssoSettings.get(0).getName();
					String spAlias = StringUtils.isBlank(alias) ? "agent" : alias;
					if (StringUtils.isNotBlank(clientUrl) && StringUtils.isNotBlank(partitionId) &&
							StringUtils.isNotBlank(idpName)) {
						spLoginUrl = String.format("%s/appsvcs/saml/sp/%s/%s/alias/%s",
								clientUrl, partitionId, idpName, spAlias);
					}
				} catch (Exception e) {
					LOG.catching(e);
				}

			}
		}
		return LOG.traceExit("getServiceProviderLoginURL returns '<>'", spLoginUrl);
	}

	/**
	 * Create anonymous user session
	 */
	@Override
	public Token createSession(AnonUser anon, boolean cookieLess) {
		// Anonymous chat login. Refuses when the current request already carries a named user's
		// session. It first logs out the user named by Spring Security's current authentication
		// or, without one and under the ForceIn policy, the previous anonymous session; failures
		// there are only logged, so the new session is still created. createToken then runs with a
		// null policy.
		LOG.info("createSession(anon='<>', cookieLess='<>')", anon, cookieLess);
		Session prevSession = getSession();
		if(prevSession != null && prevSession.getUser() != null && !prevSession.getUser().isAnnonymousUser()) {
			throw new F9RuntimeException("If you are logged into a Five9 application, "
					+ "use a different browser to chat outside of the Five9 application.");
		}
		
		//Invalidate previous session according to anonymous login policy
		try {
			Policy policy = getAnonLoginPolicy();
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if (auth != null && auth.getName() != null) {
				//real user or anon. let's invalidate active session
				invalidateSession(getTokenId(auth.getName()), LogoutMode.FORCED, null);
			} else if (policy != null && Policy.ForceIn.equals(policy) && 
					prevSession != null && prevSession.getUser() != null && 
					prevSession.getUser().isAnnonymousUser()) {
				//previous anonymous session
				invalidateSession(prevSession, LogoutMode.FORCED, null);
			}
		} catch (Exception e) {
			LOG.catching(e);
		}
		
		return LOG.infoExit("createSession returns '<>'", createToken(initializeSession(anon, cookieLess), null));
	}

	/**
	 * Return current WebSession if exists
	 * @return web session
	 */
	private Session getSession() {
		LOG.trace("getSession()");
		try {
			// Any failure reading the bearer token or the session is logged and treated as no
			// session.
			String tokenId = SecurityUtil.getCurrentAuthorizationBearerToken();
			return LOG.traceExit("getSession returns '<>'", getSession(tokenId));
		} catch (Exception e) {
			LOG.catching(e);
		}
		return LOG.traceExit("getSession returns '<>'", null);
	}
	
	/**
	 * Generate token by session info
	 * First it checks if there is already existing session
	 * Depends on policy it attaches to existing session OR invalidates existing one 
	 * @param session initialized session
	 * @param policy 
	 * @return up to date Token data
	 */
	@Synchronize
	private Token createToken(Session session, Policy policy) {
		// Takes the per-user lock for named users and releases it in finally only if it was
		// acquired. If the username still has a live session, a null policy fails with 2009;
		// ForceIn logs the old session out, passing withLock true so the cleanup does not take the
		// same lock again; AttachExisting returns a token for the old session and the new one is
		// never registered. Otherwise metadata is loaded, roles checked and the new session
		// registered.
		LOG.trace("createToken(session='<>', policy='<>')", session, policy);
		UserPrincipal userPrincipal = session.getUser();
		if (userPrincipal == null) {
			LOG.warn("INVALID_ACCOUNT userPrincipal is null");
			serverStatCounterMgr.incrementCounter("login.failure.invalid_account");
			throw F9ExceptionCodes.f9RuntimeException(2003L);
		}
    	String userName = userPrincipal.getUsername();
		boolean hasLock = false;
		if (!userPrincipal.isAnnonymousUser()) {
			hasLock = Utils.getAerospikeLock(userLockStore, userPrincipal.getId(), gettingLockTimeout, GETTING_LOCK_SLEEP_TIMEOUT);
		}
		try {
			Session previousSession = getPreviousSession(userName, policy);
			if (previousSession != null) {
				// system should knows what to do with existing session
				if (policy == null) {
					throw F9ExceptionCodes.f9RuntimeException(2009L);
				}
				// The previous session becomes the thread's current one so invalidation, its
				// listeners and, for AttachExisting, getToken() act on it.
				SessionHolder.setSession(previousSession);
				switch (policy) {
				case ForceIn: //logout old and register new session
					try {
						serverStatCounterMgr.incrementCounter("login.policy.forceIn");
						invalidateSession(previousSession, LogoutMode.FORCED, null, true);
					} finally {
						// Runs even when invalidation throws, so the thread is never left holding
						// the old session.
						SessionHolder.clearContext();
						//back to new session, it's not in DB yet
						SessionHolder.setSession(session);
					}
					break;
				case AttachExisting:
					serverStatCounterMgr.incrementCounter("login.policy.attachExisting");
					// getToken() reads the current session, which here is the previous one set
					// above; the JSESSIONID cookie is expired, the old session's cookies
					// rewritten, and LoginReissued is fired instead of Login.
					Token token = getToken();
					cookieManager.expireCookie("JSESSIONID");
					cookieManager.updateCookies(previousSession);
					triggerSecurityEvent(SecurityEventType.LoginReissued, userName, previousSession.getTokenId(), previousSession.getOrgId());
					return LOG.traceExit("createToken returns '<>'", token);
				default:
				}
			}
			
			// Reached when there is no previous session or after ForceIn; checkUserRoles can still
			// reject the user here, after an old session was already logged out.
			Metadata metadata = getMetadata(userPrincipal.getOrgId());
			checkUserRoles(userPrincipal, metadata);
			
			// Register session under userId and save session entity
			return LOG.traceExit("createToken returns '<>'", registerSession(session, metadata, SecurityEventType.Login));
		} finally {
			if (hasLock) {
				Utils.removeAerospikeLock(userLockStore, userPrincipal.getId());
			}
		}
	}
	
	/**
	 * Add cookies, generate token, register in data store, fire event
	 * @param session
	 * @param metadata
	 * @return
	 */
	private Token registerSession(Session session, Metadata metadata, SecurityEventType eventType) {
		// Writes the session under its token id and every lookup index, refreshes the customer
		// portal launch token for named users, updates route keys, builds the token, writes
		// cookies, fires the event and counts a success. Database attributes are copied from the
		// user only when the session lacks them, so values already set are kept.
		LOG.trace("registerSession(session='<>', metadata='<>', eventType='<>')", session, metadata, eventType);
		UserPrincipal user = session.getUser();
		if(session.getAttribute("customerDB-databaseName") == null) {
			session.setAttribute("customerDB-databaseName", user.getDatabaseName());
			session.setAttribute("customerDB-dataSourceName", user.getDataSourceName());
			if (user.getOrgId() != null) {
				session.setAttribute("DomainId", user.getOrgId());
			}
		}
		sessionDataStore.put(session.getTokenId(), session);
		usernameTokenIdDataStore.put(user.getUsername(), session.getTokenId());
		useridTokenIdDataStore.put(user.getId(), session.getTokenId());
		userIdUsernameDataStore.put(user.getId(), user.getUsername());
		// The value is the app key, so loggedInUsersStore answers both who is logged in for an org
		// and with which app.
		loggedInUsersStore.put(String.valueOf(user.getOrgId()), user.getUsername(), user.getAppKey());
		// Written only when both SCC ids are present, matching the guard used when the entry is
		// removed.
		if ((user.getSccTenantId() != null) && (user.getSccUserId() != null)) {
			sccUserIdTokenIdDataStore2.put( String.valueOf( user.getSccTenantId() ), user.getSccUserId(), session.getTokenId() );
		}

		if (!user.isAnnonymousUser()) {
			vccSecurityQueryHelper.updateUserLaunchToken(Long.valueOf(user.getId()), CUSTOMER_PORTAL_SOFTWARE_NAME, UserLaunchType.UserLogin);
		}
		UserUtils.updateRouteKeys(session, metadata);
		Token token = getToken(session, metadata);
		cookieManager.updateCookies(session);
		triggerSecurityEvent(eventType, user.getUsername(), session.getTokenId(), user.getOrgId());
		serverStatCounterMgr.incrementCounter("login.success");

		return LOG.traceExit("registerSession returns '<>'", token);
	}

	/**
	 * Token for the thread's current session using the org's cached metadata; null when there is
	 * no current session.
	 */
	@Override
	public Token getToken() {
		LOG.debug("getToken()");

		Session session = getCurrentSession();
		return LOG.debugExit("getToken returns '<>'", session == null ? null : getToken(session,getMetadata(session.getOrgId())));
	}
	
	/**
	 * Like getToken() but the metadata follows the role, so an agent may get assignment metadata
	 * and a supervisor old-farm metadata during migration.
	 */
	@Override
	public Token getToken(UserRole role) {
		LOG.debug("getToken(role='<>')", role);

		Session session = getCurrentSession();
		return LOG.debugExit("getToken returns '<>'", session == null ? null : getToken(session, getMetadata(role,session)));
	}
	
	/**
	 * Assembles the Token after rewriting cookies for the session and metadata. The context map
	 * always has the four keys: cloud URIs from the query helper for the org, isSsoLogin as the
	 * string form of the session attribute or null, and the SP login URL, null unless the SAML
	 * login set it.
	 */
	private Token getToken(Session session, Metadata metadata) {
		LOG.trace("getToken(session='[]', metadata='[]')", session, metadata);

		// Create all information needed for token and create token
		cookieManager.updateCookies(session, metadata);
		UserPrincipal user = session.getUser();
		
		// Determine password expiration days
		Long pwdExpiryDays = getPasswordExpirationDays(user);
		String sessionId = SessionIdHelper.getSessionId(user.getTokenId());

		CloudConfigData cloudConfigData = vccSecurityQueryHelper.getFDMCloudConfigData(user.getOrgId());
		Map<String, String> context = new HashMap<>();
		context.put(CLOUD_AUTH_URI_CONTEXT_FIELD_NAME, cloudConfigData.getAuthUri());
		context.put(CLOUD_SERVICE_URI_CONTEXT_FIELD_NAME, cloudConfigData.getServiceUri());
		Boolean isSsoLogin = (Boolean) session.getAttribute(IS_SSO_LOGIN_CONTEXT_FIELD_NAME);
		context.put(IS_SSO_LOGIN_CONTEXT_FIELD_NAME, isSsoLogin == null ? null : String.valueOf(isSsoLogin));
		context.put(SSO_LOGIN_URI_CONTEXT_FIELD_NAME, (String)session.getAttribute(SSO_LOGIN_URI_CONTEXT_FIELD_NAME));

		return LOG.traceExit("getToken returns '<>'", new Token(user.getTokenId(),user.getOrgId(), user.getId(), sessionId, pwdExpiryDays, metadata, context));
	}

	/**
	 * Calculate password expiration date (in days) based on user permissions field
	 * @param user
	 * @return
	 */
	private static Long getPasswordExpirationDays( UserPrincipal user ) {
		// Days until the password expires, or null when the permission's expiration time is 0.
		// Example: a 90-day rule with the password set 80.5 days ago leaves 9.5 days, which
		// TimeUnit.DAYS.convert truncates to 9; an expired password gives zero or a negative
		// count.
		LOG.trace("getPasswordExpirationDays(user='<>')", user);
		
		// set password exp date
		final UserPermission permission = user.getPermission();
		final long expTime = permission.getPwdExpirationTime();
		final long pwdSetTimeMillis = user.getPwdSetTimeMillis();
		if (expTime != 0) {
			final long pwdExpiryTimeMillis = TimeUnit.DAYS.toMillis( expTime );
			final long passwordExpiryTimeMillis = pwdExpiryTimeMillis + pwdSetTimeMillis - System.currentTimeMillis();
			return LOG.traceExit("getPasswordExpirationDays returns '<>'", TimeUnit.DAYS.convert( passwordExpiryTimeMillis, TimeUnit.MILLISECONDS ));
		}
		return LOG.traceExit("getPasswordExpirationDays returns '<>'", null);
	}
	
	/**
	 * Check that a non-anonymous user has an application role
	 * @param user
	 * @param metadata
	 */
	static void checkUserRoles(final UserPrincipal user, final Metadata metadata) {
		// Anonymous users pass; any other user needs the AGENT or SUPERVISOR role, otherwise error
		// 2010 names the user.
		LOG.trace("checkUserRoles(user='<>', metadata='<>')", user, metadata);

		if (user.isAnnonymousUser()) {
			LOG.traceExit("checkUserRoles returns", null);
			return;
		}
        final boolean hasNoRequiredRoles = EnumSet.of(UserRole.AGENT, UserRole.SUPERVISOR).stream().noneMatch(user::hasRole);
        if (hasNoRequiredRoles) {
        	throw new F9RuntimeException(2010L,
					String.format("Customer %s has not been assigned a valid application role.", 
							user.getUsername()));
        }
        LOG.traceExit("checkUserRoles returns", null);
	}
	
	/**
	 * Create anonymous WebSession, initialize some meta data.
	 * @return
	 */
	private Session initializeSession(AnonUser anon, boolean cookieLess) {
		// Builds an anonymous chat principal without a database user: the generated token id
		// becomes the password, user id and SCC user id, and CHAT_CLIENT is the only role. The org
		// id defaults to the SCC tenant id and is replaced by the linked domain id when that is
		// above zero, which also marks the user VCC. The session goes into SessionHolder, and the
		// audit event is written in finally even when building fails.
		LOG.trace("initializeSession(anon='<>', cookieLess='<>')", anon, cookieLess);

	    //default anon user data
	    String tokenId = null;
	    Long vccOrgId = null;
	    try {
	    	tokenId = this.anonymousTokenIdGenerator.generateTokenId(anon.getTenantName());
	    	final String username = tokenId;
	    	
	    	List<Role> roles = getAnonRoles();
	    	
	    	//create permission
		    UserPermissionBuilder permissionBuilder = new UserPermissionBuilder();
		    // All VCC and domain flags are zero; chat, email, social and case each get a limit of
		    // one with their flags set to 1.
		    permissionBuilder.setVccFlags( 0L )
		            .setVccFlags2( 0L )
		            .setVccFlags3( 0L )
		            .setVccFlags4( 0L )
		            .setMaxChats( 1 )
		            .setChatFlags( 1 )
		            .setMaxEmails( 1 )
		            .setEmailFlags( 1 )
		            .setMaxSocials( 1 )
		            .setSocialFlags( 1 )
		            .setMaxCases( 1 )
		            .setCaseFlags( 1 )
		            .setRoles( roles )
		            .setDomainFlags( 0L );
		    UserPermission permission = permissionBuilder.build();
	
	        //resolve tenant id, domain id, account id and emailCustomField
			Map<String, Object> sccData = getSCCTenantData(anon.getTenantName());
			// When no tenant row matches the name these values are null, because getSCCTenantData
			// adds them only from a row.
			Long sccTenantId = (Long )sccData.get( "tenantId" );			
			Long vccAccountId = (Long) sccData.get(PARAM_ACCOUNT_ID);
			vccOrgId = (Long) sccData.get("five9domainid");
			String emailCustomField = (String) sccData.get("emailCustomField");
			
			// The principal's username and name combine the tenant id with the token id through
			// the shared helper, while the Session below is built with the bare token id.
			final String tenantIdUsername = com.syratec.svc.base.util.Utils.getTenantIdUsername(sccTenantId, username);
			final UserPrincipal userPrincipal = new UserPrincipalBuilder()
			        .setUsername( tenantIdUsername )
			        .setPassword( username )
			        .setTokenId( tokenId )
			        .setAuthenticated( true )
			        .setLastAccessedTimestamp( System.currentTimeMillis() )
			        .setId( tokenId )
			        .setName( tenantIdUsername )
			        .setFirstName( "Anonymous" )
			        .setLastName("User")
			        .setOrgId( sccTenantId )
			        .setDomainId(String.valueOf(sccTenantId) )
			        .setOrgName( anon.getTenantName() )
			        .setRoles( roles )
			        .setPermission( permission )
			        .setScc( true )
			        .setSccTenantId( sccTenantId )
			        .setSccUserId( tokenId )
			        .setAnnonymousUser( true )
			        .setPrimaryContactEmailFieldName( emailCustomField )
			        .build();
			if (vccOrgId != null && vccOrgId > 0) {
				userPrincipal.setOrgId( vccOrgId );			
				userPrincipal.setDomainId( String.valueOf( vccOrgId ) );
				userPrincipal.setAccountId(vccAccountId);
				userPrincipal.setVcc( true );
			}
		
			//create session
			final Session session = Session.SessionBuilder.build(username);
			session.setUserPrincipal( userPrincipal );
			session.setAttribute("ANON_USER", anon);
			session.setAttribute("COOKIE_LESS", cookieLess);
			
			SessionHolder.setSession(session);
			
			return LOG.traceExit("initializeSession returns '<>'", session);
		} finally {
	        auditEventLogger.onAnonymousSessionCreation(vccOrgId, tokenId, SecurityUtil.getClientIpAddresses());
		}
	}

	/**
	 * Delegates to the SCC accessor; callers must handle both its null and its empty result.
	 */
	@Override
	public UserData loadSCCUserData(String domainId, String userId) {
		LOG.debug("loadSCCUserData(domainId='<>', userId='<>')", domainId, userId);
		return LOG.debugExit("loadSCCUserData returns '<>'", sccAccessor.userData(domainId, userId));
	}
	
	/**
	 * Adds SCC ids to the principal when SCC data with both user and tenant ids exists and the
	 * principal has channels. The email custom field comes from the tenant settings cache. The SCC
	 * flag is set for agents holding any text channel permission, otherwise for supervisors with
	 * CAN_VIEW_TEXT_DATA. A null result (database down or back-off) leaves the principal
	 * unchanged, so login proceeds.
	 */
	private void loadSCCData(UserPrincipal userPrincipal) {
		LOG.trace("loadSCCData(userPrincipal='<>')", userPrincipal);
		LOG.info("LoginFlow: Looking for SCC Data to load for user: {}", userPrincipal.getUsername());

		UserData userData = loadSCCUserData(userPrincipal.getDomainId(), userPrincipal.getId());
		
		if ((userData != null) &&
			(userData.getUserId() != null) &&
			(userData.getTenantId() != null) &&
			(userPrincipal.getChannels() != null)) {
			LOG.info("LoginFlow: Found SCC Data for user: {}", userPrincipal.getUsername());
			userPrincipal.setSccTenantId(userData.getTenantId());
			userPrincipal.setSccUserId(String.valueOf(userData.getUserId()));
			String domainId = userPrincipal.getDomainId();
			if(domainId != null){
				String emailField = tenantSettingsCache.getTenantEmailCustomField(Long.parseLong(domainId));
				LOG.info("LoginFlow: Found EmailCustomField: {}", emailField );
				userPrincipal.setPrimaryContactEmailFieldName(emailField);
			}			

			if (userPrincipal.hasAgentRole() && ChannelType.TEXT_CHANNELS.stream().anyMatch(
					(channelType) -> userPrincipal.hasPermission(channelType.getPermission()))) {
				userPrincipal.setScc(true);
			}
		       
			// also has SCC data if we're Supervisor with the authority
			if ((!userPrincipal.isScc()) && (userPrincipal.hasSupervisorRole()) &&
					userPrincipal.hasPermission(PermissionEnum.CAN_VIEW_TEXT_DATA)) {
				userPrincipal.setScc(true);
			}
		} else {
			LOG.info("LoginFlow: No SCC Data found for user: {}", userPrincipal.getUsername());
		}

		LOG.info("LoginFlow: Found user data; SCC User ID={}, SCC Tenant ID={}, Email Field={}, SCC User={}", 
											userPrincipal.getSccUserId(), 
											userPrincipal.getSccTenantId(),
											userPrincipal.getPrimaryContactEmailFieldName(),
											userPrincipal.isScc());
		LOG.traceExit("loadSCCData returns", null);
	}
	
	/**
	 * Password or SSO-token login without data-center routing; the lambda defers initSession until
	 * initializeSessionImpl has generated the token id.
	 */
	private Session initializeSession(String username, String password, String ssoToken, String appNick) {
		LOG.info("initializeSession(username='<>', password='[]', ssoToken='[]', appNick='<>')", username, password, ssoToken, appNick);
		return LOG.infoExit("initializeSession returns '<>'", initializeSessionImpl(username,
				(tokenId) -> vccSecurityQueryHelper.initSession(username, password, null, tokenId,
						ssoToken, appNick, domainWithLaunchTokens), appNick));
	}
	
	/**
	 * SAML variant: the federation id goes to the query helper in place of a password.
	 */
	private Session initializeSession(String username, String samlFederationId, String appKey) {
		LOG.info("initializeSession(username='<>', samlFederationId='<>', appKey='<>')", username, samlFederationId, appKey);
		return LOG.infoExit("initializeSession returns '<>'", initializeSessionImpl(username, (tokenId) -> vccSecurityQueryHelper.initSession(username, tokenId, samlFederationId, appKey), appKey));
	}
	
	
	/**
	 * Initialize session for an already authenticated username.
	 * @param username
	 * @param appKey
	 * @return initialized session
	 */
	private Session initializeSession(String username, String appKey) {
		// Used by createSessionByToken for a user already identified by a JWT; no password is
		// checked here.
		LOG.info("initializeSession(username='<>', appKey='<>')", username, appKey);
		return LOG.infoExit("initializeSession returns '<>'", initializeSessionImpl(username, (tokenId) -> vccSecurityQueryHelper.initSession(username, tokenId, appKey), appKey));
	}
	
	/**
	 * Shared path for the non-routed logins: generates a token id, lets builder load the session,
	 * rejects inactive VCC users and loads SCC data. F9RuntimeException is rethrown as is,
	 * anything else becomes 401 with its cause. The audit login attempt is always written in
	 * finally, filled from userData when present, and unlike sessionInit also records account and
	 * tenant ids.
	 */
	private Session initializeSessionImpl(final String username, Function<String, Session> builder, String appKey) {
		String tokenId = tokenIdGenerator.generateTokenId(username);
		boolean isSuccess = false;
		try {
			Session session = builder.apply(tokenId);
			UserPrincipal userPrincipal = session.getUser();
			checkUserIsActive(userPrincipal);
			loadSCCData(userPrincipal);
			isSuccess = true;
			return session;
		}catch (F9RuntimeException e) {
			LOG.info(e.getMessage());
			throw e;
		} catch (Exception e) {
			LOG.error("Unexpected error while loading user: {}!\nError message: {}", username, e.getMessage());
			throw F9ExceptionCodes.f9RuntimeException(401L, e);
		} finally {			
			UserData ud = (UserData) ExecutionContext.get("userData");
			
			Source source = Source.create(	(ud != null) ? ud.getUserId() : null,
					username,
					ApplicationType.FREEDOM,
					SecurityUtil.getClientIpAddresses());
			source.setAccountId((ud != null) ? ud.getAccountId() : null);
			source.setTenantId((ud != null) ? ud.getTenantId() : null);
			source.setAppKey(appKey);

			User superUser = (ud != null && ud.getSuperUserId() != null) ?
								User.create(ud.getSuperUserId(), null) : null;
			
			auditEventLogger.onLoginAttempt(
					(ud != null) ? ud.getDomainId() : null,
					source,
					superUser,
					isSuccess,
					(ud != null) ? ud.getFailedLoginCount() : 0);
		}
	}

	/**
	 * Chooses routing metadata by role: agents take assignment metadata keyed by token id;
	 * supervisors with an org id take the old farm's metadata only when the target location is
	 * primary and the user or domain may migrate. In every other case, including a null result
	 * from those lookups, the org's regular metadata is used. A null session returns null.
	 */
	@Override
	public Metadata getMetadata(UserRole role, Session session) {
		LOG.debug("getMetadata(role='<>', session='<>')", role, session);
		if(session == null) {
			return LOG.debugExit("getMetadata returns '<>'", null);
		}

		// try to find address to which agent or spvr should be routed
		Metadata metadata = null;
		if (UserRole.AGENT == role) {
			metadata = userAssigmentManager.getAssigmentMetadata(role, session.getTokenId());
		} else if ((UserRole.SUPERVISOR == role) && (session.getOrgId() != null)) {
			if(userMigrationStateManager.isTargetLocationPrimary(session, role)) {
				boolean canUserOrDomainMigrate = switchoverMetadataManager.canUserOrDomainMigrate(session, role);
				if(canUserOrDomainMigrate) {
					metadata = domainMigrationStateManager.getOldMetadata(session.getOrgId(), canUserOrDomainMigrate);
					LOG.info("Supervisor works on the old farm, its metadata: {}", metadata);
				}
			}
		}
		
	    //get normal metadata if did not get one
        if (metadata == null) {
        	metadata = getMetadata(session.getOrgId());
		}
        
		LOG.debug("metadata:  {}", metadata);
		return LOG.debugExit("getMetadata returns '<>'", metadata);
	}
	
	/**
	 * Reads the cache and enters syncLoadMetadata only on a miss.
	 */
	@Override
	public Metadata getMetadata(Long orgId) {
		LOG.debug("getMetadata(orgId='<>')", orgId);
		Metadata metadata = (Metadata) orgIdMetadataDataStore.get(orgId);
		return LOG.debugExit("getMetadata returns '<>'", metadata == null ? syncLoadMetadata(orgId) : metadata);
	}
	
	/**
	 * Double-checked load: the cache is read again inside the per-org lock from
	 * synchronizeManager, so concurrent misses for one org wait for a single database load and
	 * then reuse its result.
	 */
	private Metadata syncLoadMetadata(Long orgId) {
		LOG.trace("syncLoadMetadata(orgId='<>')", orgId);
		return LOG.traceExit("syncLoadMetadata returns '<>'", LockHelper.executeUnderLock(synchronizeManager.getOrgLocalLock(orgId, "syncloadMetadata", LocalLockType.GENERIC), () -> {
			//attempt to get metadata again as it might be loaded by previous caller.
			Metadata metadata = (Metadata) orgIdMetadataDataStore.get(orgId);
			return LOG.traceExit("syncLoadMetadata returns '<>'", (metadata == null) ? loadMetadata(orgId) : metadata);
		}));
	}

	/**
	 * Always queries the database and overwrites the cache entry, after putting the reloadJMSHost
	 * flag into the execution context.
	 */
	@Override
	public Metadata loadMetadata(long orgId) {
		LOG.debug("loadMetadata(orgId='<>')", orgId);
		ExecutionContext.put("reloadJMSHost", Boolean.TRUE);
		
		Metadata metadata = vccSecurityQueryHelper.loadMetadata(orgId);
		orgIdMetadataDataStore.put(orgId, metadata);
		return LOG.debugExit("loadMetadata returns '<>'", metadata);
	}
	
	/**
	 * Loads metadata for an explicit farm id and overwrites the cache entry under the org id.
	 */
	@Override
	public Metadata loadMetadata(long orgId, long actualFarmId) {
		LOG.debug("loadMetadata(orgId='<>', actualFarmId='<>')", orgId, actualFarmId);
		
		Metadata metadata = vccSecurityQueryHelper.loadMetadataByFarmId(orgId,actualFarmId);
		orgIdMetadataDataStore.put(orgId, metadata);
		return LOG.debugExit("loadMetadata returns '<>'", metadata);
	}

	/**
	 * Create new Session based on the old session's user.
	 */
	@Override
	public Session reloadWebSession(Session oldSession) {
		LOG.debug("reloadWebSession(oldSession='<>')", oldSession);
		return LOG.debugExit("reloadWebSession returns '<>'", reloadWebSessionImpl(oldSession, false, null));
	}
	
	@Override
	public Session reloadWebSessionWithRole(Session oldSession, UserRole role) {
		LOG.debug("reloadWebSessionWithRole(oldSession='<>', role='<>')", oldSession, role);
		return LOG.debugExit("reloadWebSessionWithRole returns '<>'", reloadWebSessionImpl(oldSession, false, role));
	}

	/**
	 * Same as reloadWebSessionWithRole but the principal is refreshed through
	 * updateUserPrincipalFast.
	 */
	@Override
	public Session reloadWebSessionWithRoleFast(Session oldSession, UserRole role) {
		LOG.debug("reloadWebSessionWithRoleFast(oldSession='<>', role='<>')", oldSession, role);
		return LOG.debugExit("reloadWebSessionWithRoleFast returns '<>'", reloadWebSessionImpl(oldSession, true, role));
	}

	/**
	 * Rebuilds a Session for the old session's user and returns it without storing it. Fails if
	 * the old token is logged out, checked past the near cache so a logout elsewhere is seen.
	 * Named users are reloaded through the query helper and get SCC data again; anonymous
	 * principals are reused. The new session keeps the old RMI session ids unless
	 * removeOldRMISession is set, and gets route keys from role-specific or org metadata.
	 */
	private Session reloadWebSessionImpl(Session oldSession, boolean fast, UserRole role){
		LOG.trace("reloadWebSessionImpl(oldSession='<>', fast='<>', role='<>')", oldSession, fast, role);
		UserPrincipal oldUser = oldSession.getUser();
		LOG.trace("OLD UserPrincipal: {}", oldUser.toJSONString());

		String oldAgentVccSessionId = oldUser.getVccSessionId();
		String oldSupVccSessionId = oldSession.getVccSupervisorSessionId();

		// The previous DataStoreOption is saved so the finally restores it, or clears it when
		// there was none, leaving other reads on this thread unaffected.
		Object prevNearCacheOption = ExecutionContext.get("DataStoreOption");
		try{
			ExecutionContext.put("DataStoreOption",DataStoreOption.CLEAR_NEAR_CACHE_BEFORE_GET);
			if (isLoggedOut(oldUser.getTokenId())) {
				throw new F9RuntimeException("Failed to reload invalid session: session is logged out");
			}
		} finally {
			if (prevNearCacheOption != null) {
				ExecutionContext.put("DataStoreOption", prevNearCacheOption);
			} else {
				ExecutionContext.clearContext("DataStoreOption");
			}
		}
		ExecutionContext.put("reloadWebSession", Boolean.TRUE);
		
		UserPrincipal userPrincipal;
		if (oldUser.isAnnonymousUser()) {
			userPrincipal = oldUser;
			LOG.debug("Annonymous user - no need to reload");
		} else {
			userPrincipal = fast ? vccSecurityQueryHelper.updateUserPrincipalFast(oldUser) : vccSecurityQueryHelper.updateUserPrincipal(oldUser);
			loadSCCData(userPrincipal);
		}

		LOG.trace("NEW UserPrincipal: {}", userPrincipal.toJSONString());

		Metadata data = role == null ? getMetadata(userPrincipal.getOrgId()) : getMetadata(role,oldSession);
		Session session = Session.SessionBuilder.build(userPrincipal.getUsername());
		session.setAttribute("reloadWebSession", Boolean.TRUE);
		session.setUserPrincipal(userPrincipal);

		// Keep the old RMI session ids unless removal of the old RMI session was requested
		LOG.debug("removeOldRMISession: {}", ExecutionContext.get("removeOldRMISession"));
		if (!ExecutionContext.hasValue("removeOldRMISession", Boolean.TRUE)) {
			session.getUser().setVccSessionId(oldAgentVccSessionId);
			session.setVccSupervisorSessionId(oldSupVccSessionId);
			LOG.debug("restored old RMI session ids: agent {} sup {}", oldAgentVccSessionId, oldSupVccSessionId);
		}

		UserUtils.updateRouteKeys(session, data);

		LOG.info("WebSession reloaded: session={}", session);
		// A changed data center id between old and new principal sets the switchover flag; the
		// message is added only when the name lacks "center", e.g. East becomes "Your application
		// has automatically switched to your East data center", while a name already containing it
		// gets the flag alone.
		if (oldUser.getDataCenterId()!=null &&
			userPrincipal.getDataCenterId()!= null &&
			!oldUser.getDataCenterId().equals(userPrincipal.getDataCenterId())) {
			ExecutionContext.put("GR_SWITCHOVER", Boolean.TRUE);
			String dcName = userPrincipal.getDataCenterName();
			if (dcName!=null && !dcName.contains("center")) {
				dcName = dcName + " data center";
				ExecutionContext.put("GR_SWITCHOVER_MESSAGE", "Your application has automatically switched to your " + dcName);
			}
		}
		serverStatCounterMgr.incrementCounter("login.reloadWebSession");
		return LOG.traceExit("reloadWebSessionImpl returns '<>'", session);
	}
	
	/**
	 * Find the still active session of the given user, if any.
	 * @param username
	 * @return previous session or null
	 */
	private Session getPreviousSession(String username, Policy policy) {
		// Returns the username's current session unless its token is missing, logged out or no
		// longer stored. Under AttachExisting it also records sessionReused=true as a
		// request-scope attribute when a request context exists.
		LOG.trace("getPreviousSession(username='<>', policy='<>')", username, policy);
		String tokenId = (String) usernameTokenIdDataStore.get(username);
		if ((tokenId != null) && (!isLoggedOut(tokenId))) {
			Session session = getSession(tokenId);
			if(session == null) {
				return LOG.traceExit("getPreviousSession returns '<>'", null);
			}
			LOG.info("Old Session sessionId {} is reused to user {} ", SessionIdHelper.getSessionId(session.getTokenId()), username);
			//remember in RequestAttributes if session is reused
			if (policy != null && policy.equals(Policy.AttachExisting)) {
				RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
				if(attrs != null){
					attrs.setAttribute("sessionReused", "true", RequestAttributes.SCOPE_REQUEST);
				}
			}
			return LOG.traceExit("getPreviousSession returns '<>'", session);
		}
		return LOG.traceExit("getPreviousSession returns '<>'", null);
	}
	
    /**
     * Safest way to obtain session:
     * 1) try to pick up session from the current thread's session holder;
     * 2) try to pick up tokenId from current http request
     * 
     */
    @Override
	public Session getCurrentSession() {
		// Thread holder first; otherwise the current HTTP request is authorized by
		// getAuthorizedSession; null when neither yields a session.
		Session session = SessionHolder.getSession();
		return LOG.debugUnitary("getCurrentSession() returns '[]'", session == null ?  getAuthorizedSession(SecurityUtil.getCurrentHttpServletRequest()) : session, (Object) null);
	}

	/**
	 * Tries the bearer token first: a non-blank, not logged-out token with a stored session wins.
	 * An F9RuntimeException there is kept. If an Integration-Authorization value is present it is
	 * used as an SSO token with Integration-TenantId as org id, and whatever SessionHolder then
	 * holds is returned. Only without that value is the saved exception rethrown; otherwise null.
	 */
	@Override
	public Session getAuthorizedSession(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		F9RuntimeException exception = null;
		try {
			final String tokenId = SecurityUtil.getAuthorizationBearerToken(request);
			if (com.syratec.svc.base.util.Utils.isNotBlank(tokenId) && !isLoggedOut(tokenId)) {
				Session session = getSession(tokenId);
				if (session != null) {
					return session;
				}
			}
		} catch (F9RuntimeException ex) {
			// continue with the Integration-Authorization header
			exception = ex;
		}
		String integrationAuthorization = SecurityUtil.getParameterValue(request, "Integration-Authorization");
		if (integrationAuthorization != null && !integrationAuthorization.isEmpty()) {
			LOG.info("Found integrationAuthorization in request");
			// A session already on the thread is returned, so no second SSO login is made.
			if (SessionHolder.getSession() != null) {
				return SessionHolder.getSession();
			}
			createSession(integrationAuthorization, SecurityUtil.getParameterValue(request, "Integration-TenantId"));
			return SessionHolder.getSession();
		}
		if (exception != null) {
			throw exception;
		}
		return null;
	}


	/**
	 * Null token returns null. The thread's session is returned when its user's token matches,
	 * avoiding a store read; otherwise it is read from sessionDataStore with the near cache
	 * allowed. No logged-out check happens here.
	 */
	@Override
	public Session getSession(String tokenId) {
		LOG.debug("getSession(tokenId='[]')", tokenId);
		// return null if tokenId is null
        if (tokenId == null) {
            return LOG.debugExit("getSession returns '<>'", null);
        }
        
		Session session = SessionHolder.getSession();
		// this is very important optimization and security check, because
		// SessionHolder.getSession() is usually the current session user's session
		if ((session != null) &&  session.getUser().getTokenId().equals(tokenId)) {
			return LOG.debugExit("getSession returns '<>'", session);
		}
		return LOG.debugExit("getSession returns '<>'", getSessionFromDB(tokenId, false));
	}

	@Override
	public Map<String, Session> getSessions(Collection<String> tokens) {
		LOG.debug("getSessions(tokens='[]')", tokens);
		try {
			
			// If any session in the batch fails to deserialize, the result is an empty map rather
			// than a partial one, and the ids are logged.
			return LOG.debugExit("getSessions returns '[]'", sessionDataStore.getBatch(tokens));
		} catch (KryoException ke) {
			// some sessions can't be deserialized, 
			// log them for investigation and ignore these sessions
			LOG.warn("At least one of sessions can't be deserialized. sessions:" + SessionIdHelper.getSessionsIds(tokens));
			LOG.catching(ke);
			return LOG.debugExit("getSessions returns '[]'", new HashMap<>());
		}
	}

	/**
	 * Reload current session.
	 */
	@Override
	public void reloadCurrentSession() {
		LOG.debug("reloadCurrentSession()");

		// Replaces the thread's session with a copy read past the near cache; if the stored
		// session is gone, the holder receives null.
		Session currentSession = SessionHolder.getSession();
		if (currentSession != null) {
			SessionHolder.setSession(getSessionFromDB(currentSession.getTokenId(), true));
		}
		LOG.debugExit("reloadCurrentSession returns", null);
	}
	
	/**
	 * Read session from database and return it immediately. 
	 * @param tokenId
	 * @return
	 */
	private Session getSessionFromDB(String tokenId, boolean reload) {
		// Reads by token id, bypassing the near cache only when reload is true, and always
		// restores the caller's DataStoreOption. A Kryo failure becomes error 403. A session whose
		// own token id differs from the key is still returned, with a warning.
		LOG.trace("getSessionFromDB(tokenId='[]', reload='<>')", tokenId, reload);
		DataStoreOption prevDataStoreOption = (DataStoreOption) ExecutionContext.get("DataStoreOption");
		Session session;
		try {
			if(reload){
				ExecutionContext.put("DataStoreOption",DataStoreOption.CLEAR_NEAR_CACHE_BEFORE_GET);
			}
			session = (Session) sessionDataStore.get(tokenId);
		} catch (KryoException ke) {
			LOG.warn("Session can't be deserialized. sessionId:" + SessionIdHelper.getSessionId(tokenId));
			LOG.catching(ke);
			throw new F9RuntimeException(403L, F9ExceptionCodes.getMessage(403L));
		} finally {
			if(prevDataStoreOption == null) {
				ExecutionContext.clearContext("DataStoreOption");
			} else {
				ExecutionContext.put("DataStoreOption",prevDataStoreOption);
			}
		}
		if ((session != null) && !tokenId.equals(session.getTokenId())) {
			LOG.warn("MISMATCH SESSION expected:" + SessionIdHelper.getSessionId(tokenId) + " Got: " + SessionIdHelper.getSessionId(session.getTokenId()));
		}
		return LOG.traceExit("getSessionFromDB returns '<>'", session);
	}

	@Override
	public Session getSession(ISecurityEventMessage event) {
		// Resolution order: no event means the thread session; then a thread session whose token
		// matches the event's; then the event's token id from the store; then the event's
		// username. Null when the event has neither token nor username.
		LOG.debug("getSession(event='<>')", event);
		
		Session session = null;
		if (event == null) {
			session = SessionHolder.getSession();
		} else if (SessionHolder.getSession() != null &&
						SessionHolder.getSession().getTokenId() != null &&
										SessionHolder.getSession().getTokenId().equals(event.getTokenId())) {
			session = SessionHolder.getSession();
		}
		else if (event.getTokenId() != null) {
			session = getSession(event.getTokenId());
		} else if (event.getUsername() != null) {
			session = getSessionByUsername(event.getUsername());
		}
		
		return LOG.debugExit("getSession returns '<>'", session);
	}
	
	@Override
	public boolean invalidateAnonSessionByInteractionId(String interactionId) {
		// Logs out the anonymous chat user whose user id is interactionId, in the org of the agent
		// session on this thread, which must be present. The anonymous session is swapped into
		// SessionHolder so invalidation and its listeners act on it, and the agent's session is
		// put back in finally; errors are logged and give false.
		LOG.debug("invalidateAnonSessionByInteractionId(interactionId='<>')", interactionId);
		Session agentSession = SessionHolder.getSession();
		Long orgId = agentSession.getUser().getOrgId();
		try {
			Session anonSession = getSessionByUserId(IdConverter.convert(orgId), interactionId);
			if (anonSession != null) {
				SessionHolder.setSession(anonSession);
				return LOG.debugExit("invalidateAnonSessionByInteractionId returns '<>'", invalidateSession(anonSession, LogoutMode.NORMAL, null));
			} else {
				LOG.warn("Unable to find anon user for interaction: {}", interactionId);
			}
		} catch (Exception e) {
			LOG.error("Error logging out chat user!", e);
		} finally {
			SessionHolder.setSession(agentSession);
		}
		return LOG.debugExit("invalidateAnonSessionByInteractionId returns '<>'", false);
	}

	@Override
	public void sendLogoutFromAnotherDCEvent(String username, String tokenId, Long orgId) {
		// Only fires the LogoutFromAnotherDC event; no store is changed.
		LOG.debug("sendLogoutFromAnotherDCEvent(username='<>', tokenId='[]', orgId='<>')", username, tokenId, orgId);
		triggerSecurityEvent(SecurityEventType.LogoutFromAnotherDC, username, tokenId, orgId);
		LOG.debugExit("sendLogoutFromAnotherDCEvent returns", null);
	}

	@Override
	public boolean invalidateSession(String tokenId, LogoutMode mode, String reasonPhrase) {
		// A null or unknown token yields a null session and so false.
		LOG.debug("invalidateSession(tokenId='[]', mode='<>', reasonPhrase='<>')", tokenId, mode, reasonPhrase);
		return LOG.debugExit("invalidateSession returns '<>'", invalidateSession(getSession(tokenId), mode, reasonPhrase));
	}

	@Override
	public boolean triggerBeforeLogoutEvent(Session session, LogoutMode mode) {
		// Fires only the before-logout event for mode, returning false for a null session or a
		// logged-out token; a listener's F9RuntimeException propagates to the caller.
		LOG.debug("triggerBeforeLogoutEvent(session='<>', mode='<>')", session, mode);
		
		if (session == null) {
			return LOG.debugExit("triggerBeforeLogoutEvent returns '<>'", false);
		}
		
		final UserPrincipal userPrincipal = session.getUser();
		final String tokenId = userPrincipal.getTokenId();
		if (isLoggedOut(tokenId)) {
			return LOG.debugExit("triggerBeforeLogoutEvent returns '<>'", false);
		}

		// trigger security event 'before-logout'
		final String username = userPrincipal.getUsername();
		triggerSecurityEvent(getBeforeLogoutEvent(mode), username, tokenId, userPrincipal.getOrgId());
		
		return LOG.debugExit("triggerBeforeLogoutEvent returns '<>'", true);
	}
	
	@Override
	public boolean invalidateSession(Session session, LogoutMode mode, String reasonPhrase) {
		LOG.debug("invalidateSession(session='<>', mode='<>', reasonPhrase='<>')", session, mode, reasonPhrase);
		return LOG.debugExit("invalidateSession returns '<>'", invalidateSession(session, mode, reasonPhrase, false));
	}

	/**
	 * Invalidate user session
	 * @param session
	 * @param mode - logout mode
	 * @param withLock - whether the caller already holds the user lock
	 */
	public boolean invalidateSession(Session session, LogoutMode mode, String reasonPhrase, boolean withLock) {
		LOG.debug("invalidateSession(session='<>', mode='<>', reasonPhrase='<>', withLock='<>')", session, mode, reasonPhrase, withLock);
		// Steps run in order: before-logout event, where a listener's F9RuntimeException aborts
		// the rest; closing web sockets; clearing all stores; clearing the HTTP session and Spring
		// authentication; then the Logout event. A token that is not the user's current one is
		// only marked logged out and reported as true, so a stale logout never removes a newer
		// session. Other exceptions are logged and give false.
		if (session == null) {
			return LOG.debugExit("invalidateSession returns '<>'", false);
		}
		
		final UserPrincipal userPrincipal = session.getUser();
		final String tokenId = userPrincipal.getTokenId();
		if (isLoggedOut(tokenId)) {
			return LOG.debugExit("invalidateSession returns '<>'", false);
		}

		final String username = userPrincipal.getUsername();
		// remove existing session, only if it is exactly the same...
		final String currentTokenId = getTokenId(username);
		if (!StringUtils.equals(tokenId, currentTokenId)) {
			LOG.info("Ignoring logout request for sessionId={}. User has another latest active Session using currentSessionId={}",
						SessionIdHelper.getSessionId(tokenId), SessionIdHelper.getSessionId(currentTokenId));
			// while we are here, just mark
			loggedOutTokenIdStore.put(tokenId, username);
			return LOG.debugExit("invalidateSession returns '<>'", true);
		}
		try {
			// trigger security event 'before-logout'
			triggerSecurityEvent(getBeforeLogoutEvent(mode), username, tokenId, userPrincipal.getOrgId());
			
			// close user's web socket sessions
			closeUserWebSession(username, userPrincipal.getOrgId(), mode , reasonPhrase);

			// remove user records from everywhere
			cleanUserDataStores(userPrincipal, withLock);
			
			// delete spring web session and authentication... if it is web context
			clearSpringWebSession(username);
			
			// trigger security event 'logout'
			triggerSecurityEvent(SecurityEventType.Logout, username, tokenId, userPrincipal.getOrgId());
			serverStatCounterMgr.incrementCounter("logout.success");
			
			return LOG.debugExit("invalidateSession returns '<>'", true);
		} catch (F9RuntimeException fe) {
			throw fe;
		} catch (Exception e) {
			LOG.warn("Unable to invalidate Current Session message:" + e.getMessage() + " username:" + username + " sessionId:" + SessionIdHelper.getSessionId(tokenId), e);
			LOG.catching(e);
		} finally {
			if (!userPrincipal.isAnnonymousUser()) {
				lauchTokenSoftwareNames.forEach(softwareName ->
						cleanupUserLaunchTokens(IdConverter.convert(userPrincipal.getId()), softwareName, UserLaunchType.UserLogin));
			}
		}
		return LOG.debugExit("invalidateSession returns '<>'", false);
	}

	/**
	 * Removes the user's index entries, then the session, then records the token as logged out, so
	 * isLoggedOut turns true only after the removals. Takes the per-user lock itself unless the
	 * caller holds it (withLock) or the user is anonymous, and releases only a lock it took.
	 */
	private void cleanUserDataStores(UserPrincipal user, boolean withLock) {
		LOG.trace("cleanUserDataStores(user='<>', withLock='<>')", user, withLock);
		
			String tokenId = user.getTokenId();
			String username = user.getUsername();
			Long orgId = user.getOrgId();
			String sccUserId = user.getSccUserId();
			String userId = user.getId();
			boolean internalLock = false;
			if (!withLock && !user.isAnnonymousUser()) {
				internalLock = Utils.getAerospikeLock(userLockStore, userId, gettingLockTimeout, GETTING_LOCK_SLEEP_TIMEOUT);
			}
			try {
				useridTokenIdDataStore.remove(userId);
				userIdUsernameDataStore.remove(userId);
				usernameTokenIdDataStore.remove(username);
				loggedInUsersStore.remove(String.valueOf(orgId), username);
				if ((sccUserId != null) && (user.getSccTenantId() != null)) {
					sccUserIdTokenIdDataStore2.remove( String.valueOf( user.getSccTenantId() ), sccUserId );
				}

			sessionDataStore.remove(tokenId);
			loggedOutTokenIdStore.put(tokenId, username);
		} finally {
			if (internalLock) {
				Utils.removeAerospikeLock(userLockStore, userId);
			}
		}

		LOG.traceExit("cleanUserDataStores returns", null);
	}

	/**
	 * Closes user hold web session(s).
	 *
	 * @param username
	 *            the username
	 */
	private void closeUserWebSession(String username, Long orgId, LogoutMode mode, String reasonPhrase) {
		LOG.trace("closeUserWebSession(username='<>', orgId='<>', mode='<>', reasonPhrase='<>')", username, orgId, mode, reasonPhrase);
		// Without an org id or a web socket manager for it nothing is closed. The close reason is
		// the caller's phrase when not blank, else a text derived from the mode.
		if (orgId != null) {
			WebSocketSessionManager wsmgr = WebSocketSessionManager.getExistedInstance(orgId);
			if (wsmgr != null) {
				String phrase = StringUtils.isNotBlank(reasonPhrase) ? reasonPhrase : toReasonMessage(mode);
				wsmgr.closeSession(username, phrase);
			}
		}
		LOG.traceExit("closeUserWebSession returns", null);
	}
	
	/**
	 * Maps each logout mode to its before-logout event; any other mode throws
	 * IllegalArgumentException.
	 */
	private static SecurityEventType getBeforeLogoutEvent(LogoutMode mode) {
		LOG.trace("getBeforeLogoutEvent(mode='<>')", mode);
		
		switch (mode) {
		case NORMAL:
			return LOG.traceExit("getBeforeLogoutEvent returns '<>'", SecurityEventType.BeforeLogout);
		case FORCED:
			return LOG.traceExit("getBeforeLogoutEvent returns '<>'", SecurityEventType.BeforeForceLogout);
		case INTERNAL:
			return LOG.traceExit("getBeforeLogoutEvent returns '<>'", SecurityEventType.BeforeInternalLogout);
		default:
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * NORMAL is the only non-forced mode; FORCED and INTERNAL both count as forced.
	 */
	private static boolean isForcedLogout(LogoutMode mode) {
		LOG.trace("isForcedLogout(mode='<>')", mode);

		switch (mode) {
		case NORMAL:
			return LOG.traceExit("isForcedLogout returns '<>'", false);
		case FORCED:
		case INTERNAL:
			return LOG.traceExit("isForcedLogout returns '<>'", true);
		default:
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * A null or empty token counts as logged out, so callers treat missing tokens like ended
	 * sessions; otherwise any non-empty username recorded for the token means logged out.
	 */
	private boolean isLoggedOut(String tokenId) {
		LOG.trace("isLoggedOut(tokenId='[]')", tokenId);
		
		if ((tokenId == null) || tokenId.isEmpty()) {
			return LOG.traceExit("isLoggedOut returns '<>'", true);
		}
		String loggedOutUsername = (String) loggedOutTokenIdStore.get(tokenId);

		return LOG.traceExit("isLoggedOut returns '<>'", ((loggedOutUsername != null) && (!loggedOutUsername.isEmpty())));
	}
	
	/**
	 * Invalidates the current request's HTTP session if one exists, then clears Spring Security's
	 * context only when its principal name equals username, so logging out another user from this
	 * request leaves the caller authenticated. Errors in either step are logged and ignored.
	 */
	private void clearSpringWebSession(String username) {
		LOG.trace("clearSpringWebSession(username='<>')", username);
		// delete web session
		try {
			final HttpServletRequest request = SecurityUtil.getCurrentHttpServletRequest();
			if (request != null) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					LOG.info("Invalidating HTTPSession " + session.getId());
					session.invalidate();
				}
			}
		} catch (Exception ee) {
			// ignore
			LOG.catching(ee);
		}

		// delete spring user authentication
		try {
			final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if (	(auth != null)
				&&	(auth.getName() != null)
				&&	(username != null)
				&&	username.equals(auth.getName())
				) {
				SecurityContextHolder.getContext().setAuthentication(null);
				SecurityContextHolder.clearContext();

				final HttpServletRequest request = SecurityUtil.getCurrentHttpServletRequest();
				if (request != null) {
					new SecurityContextLogoutHandler().logout(request, null, auth);
				}
				LOG.info("Removed Spring Authentication context. Logout complete.");
			}
		} catch (Exception ee) {
			// ignore
			LOG.catching(ee);
		}
		LOG.traceExit("clearSpringWebSession returns", null);
	}

	/**
	 * NORMAL gives the plain ending text; FORCED and INTERNAL add the word Forced before Logout.
	 */
	private static String toReasonMessage(LogoutMode mode) {
		LOG.trace("toReasonMessage(mode='<>')", mode);

		return LOG.traceExit("toReasonMessage returns '<>'", "This connection was established under an authenticated HTTP session that has ended: "
                                    + (isForcedLogout( mode ) ? "Forced " : "") + " Logout");
	}
	
	/**
	 * Reads the current token for a username from the near-cached store; a null username gives
	 * null.
	 */
	@Override
	public String getTokenId(String username) {
		return LOG.debugUnitary("getTokenId(username='<>') returns '[]'", (username != null) ? (String) usernameTokenIdDataStore.get(username) : null, (Object) username, null);
	}

	@Override
	public Map<String, String> getTokenIds(Collection<String> usernames) {
		LOG.debug("getTokenIds(usernames='<>')", usernames);
		return LOG.debugExit("getTokenIds returns '[]'", usernameTokenIdDataStore.getBatch(usernames));
	}

	@Override
	public Session getSessionByUsername(String username) {
		LOG.debug("getSessionByUsername(username='<>')", username);
		return LOG.debugExit("getSessionByUsername returns '[]'", getSessionByUsername(username, false));
	}

	@Override
	public Session getSessionByUsername(String username, boolean ignoreAuth) {
		// With ignoreAuth false and a stored token, the session is returned directly when the
		// request has no bearer token or the bearer equals that token. When the request carries
		// another token, the token id is read again past the near cache so the newest session is
		// found. With ignoreAuth true the stored token is used as is.
		LOG.debug("getSessionByUsername(username='<>', ignoreAuth='<>')", username, ignoreAuth);
		
		String tokenId = getTokenId(username);
		// 1. User already authenticated and want to obtain HIS Session
		if ((tokenId != null) && !ignoreAuth) {
			final String authToken = SecurityUtil.getCurrentAuthorizationBearerToken();
			if (authToken == null || (authToken != null && tokenId != null && tokenId.equals(authToken))) {
				return LOG.debugExit("getSessionByUsername returns '[]'", getSession(tokenId));
			} else {
				// 2. Case tokenId is not null but does not match current login user. Then, we must get from DB to be sure it is the newest value
				try {
					ExecutionContext.put("DataStoreOption",DataStoreOption.CLEAR_NEAR_CACHE_BEFORE_GET);
					tokenId = getTokenId(username);
				} finally {
					ExecutionContext.clearContext("DataStoreOption");
				}
			}
		}
		return LOG.debugExit("getSessionByUsername returns '[]'", getSession(tokenId));
	}

	@Override
	public void addSecurityListener(ISecurityEventListener listener) {
		LOG.debug("addSecurityListener(listener='<>')", listener);
		
		if (listener == null) {
			LOG.debugExit("addSecurityListener returns", null);
			return;
		}
		
		this.securityEventListeners.add(listener);
		// Sorting after every add keeps descending priority order; equal priorities keep insertion
		// order because Collections.sort is stable.
		sort(this.securityEventListeners, false);
		LOG.debugExit("addSecurityListener returns", null);
	}
	
	private static void sort(List<? extends ISecurityEventListener> listeners, final boolean ascending) {
		LOG.trace("sort(listeners='<>', ascending='<>')", listeners, ascending);
		
		Collections.sort(
				listeners, 
				(a, b) -> {
					return ascending ? 	Integer.compare(a.getPriority(), b.getPriority()) :  
										Integer.compare(b.getPriority(), a.getPriority());
				});
		
		LOG.traceExit("sort returns", null);
	}
	
	/**
	 * orgId plays no part in the lookup; the username comes only from the user id.
	 */
	@Override
	public String getUsernameById(final String orgId, final String userId) {
		return ((userId != null) && (userIdUsernameDataStore != null)) ? 
				(String) userIdUsernameDataStore.get(userId) : null;
	}
	
	/**
	 * An empty id collection returns an empty map without touching the store.
	 */
	@Override
	public Map<String, String> getUsernamesByIds(final Collection<String> userIds) {
		return ((userIdUsernameDataStore != null) && (!userIds.isEmpty())) ?
				userIdUsernameDataStore.getBatch(userIds) : Collections.emptyMap();
	}
	
	@Override
	public Session getSessionByUserId(final String orgId, final String userId) {
		return getSessionByUserId(orgId, userId, false);
	}
	
	/**
	 * Resolves user id to username and then goes through getSessionByUsername, so the same
	 * bearer-token check applies unless ignoreAuth is true.
	 */
	@Override
	public Session getSessionByUserId(final String orgId, final String userId, boolean ignoreAuth) {
		return (userId == null) ? null : getSessionByUsername(getUsernameById(orgId, userId), ignoreAuth);
	}

	@Override
	public Session getSessionBySCCUserId(final String sccTenantIdString, final String sccUserId ) {
		// Looks up the token by the two-part SCC key and loads that session; null if either part
		// is null or nothing is indexed.
		LOG.debug("getSessionBySCCUserId(sccTenantIdString='<>', sccUserId='<>')", sccTenantIdString, sccUserId);
		// Guard against being called with NULL values
		if ((sccTenantIdString == null) || (sccUserId == null)) {
			return LOG.debugExit("getSessionBySCCUserId returns '<>'", null);
		}
		
        String sessionId = (String) sccUserIdTokenIdDataStore2.get( sccTenantIdString, sccUserId );
        
        if (sessionId != null) {
        	return LOG.debugExit("getSessionBySCCUserId returns '<>'", getSession( sessionId ));
        }
        return LOG.debugExit("getSessionBySCCUserId returns '<>'", null);
	}

	@Override
	public Collection<Session> getSessionsBySccTenantId(String sccTenantIdString, Set<String> sccUsersIds) {
		// A null tenant returns an empty list; a null or empty id set means all users of the
		// tenant. Example: entries {u1:t1, u2:t2, u3:null} with ids {u2, u3} keep only t2. The
		// sessions are then read in one batch and missing ones dropped.
		LOG.debug("getSessionsBySccTenantId(sccTenantIdString='<>', sccUsersIds='<>')", sccTenantIdString, sccUsersIds);
		// Guard against being called with NULL values
		if ((sccTenantIdString == null)) {
			return LOG.debugExit("getSessionsBySccTenantId returns '<>'", Collections.emptyList());
		}

		boolean sccUsersIsEmpty = ((sccUsersIds == null) || sccUsersIds.isEmpty());

		final Map<String, Object> tenantSessionTokens = sccUserIdTokenIdDataStore2.getAll( sccTenantIdString );
		final Collection<String> tokens = tenantSessionTokens.entrySet()
				.stream()
				.filter(entry -> ((sccUsersIsEmpty || sccUsersIds.contains(entry.getKey())) && (entry.getValue() != null)))
				.map(entry -> (String)entry.getValue())
				.collect(Collectors.toList());

		return LOG.debugExit("getSessionsBySccTenantId returns '<>'",
				tokens.isEmpty() ? Collections.emptyList() :
						getSessions(tokens).values()
								.stream()
								.filter(Objects::nonNull)
								.collect(Collectors.toList()));
	}

	@Override
	public void onUserPasswordChanged(final String userId, final String password) {
		// Updates the password on the live session, if any, and saves it, which may notify the
		// session-change listener.
		Session session = getSessionByUserId(null, userId);
		if (session != null) {
			session.getUser().setPassword(password);
			saveSession( session );
		}
	}

	@Override
	public UserData verifyCredentials(PasswordCredentials passwordCredentials) {
		// Returns null when verification throws, after logging; otherwise the query helper's own
		// result.
		UserData userData = null;
		LOG.info("Verify credentials for {}", passwordCredentials.getUsername());

		try {
			userData = vccSecurityQueryHelper.verifyCredentials(passwordCredentials.getUsername(),
					passwordCredentials.getPassword());

		} catch (Exception e) {
			LOG.warn("Credentials verification failed for {}", passwordCredentials.getUsername(), e);
		}

		return userData;
	}
	
	@Override
	public String getCustomerPortalUrl(String orgId) {
		LOG.debug("getCustomerPortalUrl(orgId='<>')", orgId);
		return LOG.debugExit("getCustomerPortalUrl returns '<>'", vccSecurityQueryHelper.getCustomerPortalUrl(IdConverter.convert(orgId)));
	}
	
	/**
	 * Trigger event in security listeners
	 * @param eventType - security event type
	 * @param username - username
	 * @param tokenId
	 * @param domainId
	 */
	private void triggerSecurityEvent(SecurityEventType eventType, String username, String tokenId, long domainId) {
		// Builds one message and dispatches it to each listener by event type. Nothing is sent
		// when the type, username or token is null or there are no listeners. Login events first
		// inject the current request into the logging context. Listener errors are logged so the
		// remaining listeners still run, except an F9RuntimeException from a before-logout
		// handler, which stops dispatch and propagates. Other event types are ignored.
		LOG.info("triggerSecurityEvent(eventType='<>', username='<>', tokenId='[]', domainId='<>')", eventType, username, tokenId, domainId);
		
		if ((eventType == null) ||
			(securityEventListeners == null) ||
			securityEventListeners.isEmpty() ||
			(username == null) ||
			(tokenId == null)) {
			LOG.infoExit("triggerSecurityEvent returns", null);
			return;
		}

		final SecurityEventMessage message = new SecurityEventMessage(username, tokenId, eventType, domainId);
		
        for (ISecurityEventListener listener : securityEventListeners) {
            if (listener == null) {
                continue;
            }
            
            switch (eventType) {
            case Login:
            case LoginReissued: {
                try {
                	LoggerContextInjector.injectContext(SecurityUtil.getCurrentHttpServletRequest());
                    listener.onLogin(message);
                } catch (Throwable t) {
                    LOG.warn("LoginReissued listener.onLogin invocation error. " + t.getMessage(), t);
                }} break; //end "login"

	        case BeforeLogout:
	        case BeforeForceLogout:
	        case BeforeInternalLogout: {
	            try {
	                listener.onBeforeLogout(message);
	            } catch (F9RuntimeException fe) {
	            	throw fe; // throw logout prevention exception
	            } catch (Throwable t) {
	                LOG.warn("LoginReissued listener.onBeforeLogout invocation error. " + t.getMessage(), t);
	            }} break; //end "beforelogout"
	                    	        	
	        case Logout: {
                try {
                    listener.onLogout(message);
                } catch (Throwable t) {
                    LOG.warn("LoginReissued listener.onLogout invocation error. " + t.getMessage(), t);
                }} break; //end "logout"

	        case LogoutFromAnotherDC: {
				try {
					listener.onLogoutFromAnotherDC(message);
				} catch (Throwable t) {
					LOG.warn("LoginReissued listener.onLogoutFromAnotherDC invocation error. " + t.getMessage(), t);
				}
			} break;
	        
            default:
                // ignore other types
                break;
            }
        }
    
        LOG.infoExit("triggerSecurityEvent returns", null);
	}

	public void setSessionDataStore(IDataStore sessionDataStore) {
		// Replaces the injected session store.
		LOG.debug("setSessionDataStore(sessionDataStore='<>')", sessionDataStore);
		this.sessionDataStore = sessionDataStore;
		LOG.debugExit("setSessionDataStore returns", null);
	}
	
	/**
	 * Get anon user default roles
	 */
	private List<Role> getAnonRoles() {
		LOG.trace("getAnonRoles()");
		List<Role> roles = new ArrayList<>();
		roles.add(new Role.Builder().build("CHAT_CLIENT"));
		return LOG.traceExit("getAnonRoles returns '<>'", roles);
	}
	
	/**
	 * Get SCC tenant ID, five9domainid and five9accountid by given tenant name
	 * 
	 * @param tenantName
	 * @return Map<String, Object> data
	 */
	private Map<String, Object> getSCCTenantData(String tenantName){
		LOG.trace("getSCCTenantData(tenantName='<>')", tenantName);

		// Builds the tenant query on each call and reuses the parameter map to collect results:
		// the returned map holds tenantName plus tenant id, domain id, account id and
		// emailCustomField from the row, or only tenantName when no tenant matches. With several
		// rows the last one's values remain.
		Query query = 	new Query.Builder()
				.name("getSCCTenantId")
				.entityType(EntityType.SCC_MAIN_DB)
				.sql("SELECT id as tenantId, five9domainid, five9accountid, emailCustomField FROM tenants WHERE name = :[tenantName]")
				.addParamTemplate("tenantName", Types.VARCHAR).build();
		Map<String, Object> paramValues = new HashMap<>();
		paramValues.put("tenantName", tenantName);

		sqlDataEntity.select(query, paramValues, 
				data ->  { paramValues.put("tenantId", data.getObject("tenantId", Long.class));
							paramValues.put("five9domainid", data.getObject("five9domainid", Long.class));
							paramValues.put(PARAM_ACCOUNT_ID, data.getObject("five9accountid", Long.class));
						    paramValues.put("emailCustomField", data.getObject("emailCustomField", String.class));
				});

		return LOG.traceExit("getSCCTenantData returns '<>'", paramValues);
	}

	@Override
	public String getCustomerPortalTicket() {
		LOG.debug("getCustomerPortalTicket()");
		return LOG.debugExit("getCustomerPortalTicket returns '[]'", vccSecurityQueryHelper.getCustomerPortalTicket(SessionHolder.getSession().getUser()));
	}

	@Override
	public Version getFarmVersionForEntityId(String samlEntityId) {
		LOG.debug("getFarmVersionForEntityId(samlEntityId='<>')", samlEntityId);
		return LOG.debugExit("getFarmVersionForEntityId returns '<>'", vccSecurityQueryHelper.getFarmVersionForEntityId(samlEntityId));
	}

	@Override
	public DomainSSOSettings getDomainSSOSettings(String samlEntityId) {
		LOG.debug("getDomainSSOSettings(samlEntityId='<>')", samlEntityId);
		return LOG.debugExit("getDomainSSOSettings returns '<>'", vccSecurityQueryHelper.getDomainSSOSettings(samlEntityId));
	}

	@Override
	public List<DomainSSOSettings> getDomainSSOProviderSettings(final String samlEntityId) {
		LOG.debug("getDomainSSOProviderSettings(samlEntityId='<>')", samlEntityId);
		return LOG.debugExit("getDomainSSOProviderSettings returns '<>'", vccSecurityQueryHelper.getDomainSSOProviderSettings(samlEntityId));
	}

	@Override
	public String getFive9ClientURL() {
		LOG.debug("getFive9ClientURL()");
		return LOG.debugExit("getFive9ClientURL returns '<>'", vccSecurityQueryHelper.getFive9ClientURL());
	}

	@Override
	public boolean validReconnectTicket(String reconnectTicket, int type, long userId, String software) {
		// Returns false for an empty ticket or when no launch record matches type, user id and
		// software. The stored id is compared first as plain text, then as a password hash through
		// HashUtils; a verification error gives false. The parameter map doubles as the result
		// holder under the ticket key.
		LOG.debug("validReconnectTicket(reconnectTicket='<>', type='<>', userId='<>', software='<>')", reconnectTicket, type, userId, software);
		if(reconnectTicket == null || reconnectTicket.isEmpty()){
			return LOG.debugExit("validReconnectTicket returns '<>'", false);
		}
		Map<String, Object> paramValues = new HashMap<>();
		paramValues.put("type", type);
		paramValues.put("userId", userId);
		paramValues.put("softwareName", software);

		sqlDataEntity.select(findUserLaunchQuery, paramValues,
				data -> paramValues.put("ticket", data.getString("id")));

		if (!paramValues.containsKey("ticket") || paramValues.get("ticket") == null) {
			return LOG.debugExit("validReconnectTicket returns '<>'", false);
		}
		String hashOrTicket = (String) paramValues.get("ticket");

		if(hashOrTicket.equals(reconnectTicket)) {
			return LOG.debugExit("validReconnectTicket returns '<>'", true);
		}

		try {
			return LOG.debugExit("validReconnectTicket returns '<>'", HashUtils.verifyPassword(hashOrTicket, reconnectTicket));
		} catch (Exception e) {
			LOG.catching(e);
			return LOG.debugExit("validReconnectTicket returns '<>'", false);
		}
	}

	/**
	 * Return random active agent session with provided domainId
	 * @param domainId
	 */
	@Override
	public Session getRandomActiveUserSession(final Long domainId) {
		LOG.debug("getRandomActiveUserSession(domainId='<>')", domainId);
		
		return LOG.debugExit("getRandomActiveUserSession returns '<>'", getRandomActiveUserSession(domainId, s -> true));
	}

	/**
	 * Return random active agent session with provided domainId
	 * @param domainId
	 */
	@Override
	public Session getRandomActiveUserSession(final Long domainId, final Predicate<Session> filter) {
		LOG.debug("getRandomActiveUserSession(domainId='<>', filter='<>')", domainId, filter);
		
		// Scans the org's logged-in usernames, keeping sessions that exist, pass filter, belong to
		// domainId and, when a farm id and farm service are present, run on a managed farm; the
		// scan stops after five matches. One is picked at random: with three kept and
		// Math.random() 0.7, index (int)2.1 = 2. Null when none qualify.
		final int RANDOM_SESSIONS_NUMBER = 5;
		Map<String, Object> map = loggedInUsersStore.getAll(String.valueOf(domainId));
		if (map == null || map.isEmpty()) {
			return LOG.debugExit("getRandomActiveUserSession returns '<>'", null);
		}
		List<Session> sessions = new ArrayList<>();
		for (String username : map.keySet()) {
			Session session = getSessionByUsername(username);
			
			// skip blocked
			if (session == null || !filter.test(session)) {
				continue;
			}
			
			//check session farm in case farm manager is on 
			final UserPrincipal principal = session.getUser();
			final boolean skipSession = 
					principal == null 		|| 
					principal.getOrgId() == null || 
					!principal.getOrgId().equals(domainId) ||
					((session.getFarmId() != null) && (farmInfoService != null) && (!farmInfoService.isFarmManaged(session.getFarmId())));
			
			if (!skipSession && sessions.add(session) && (sessions.size() >= RANDOM_SESSIONS_NUMBER)) {
				break;
			}
		}
		
		return LOG.debugExit("getRandomActiveUserSession returns '<>'", sessions.isEmpty() ? null : sessions.get((int) (Math.random() * sessions.size())));
	}
	
	@Override
	public Set<String> getAllActiveUsernames(String domainId) {
		// Returns the key set of the org's logged-in entries, or an empty set when there are none.
		LOG.debug("getAllActiveUsernames(domainId='<>')", domainId);

		Map<String, Object> map = loggedInUsersStore.getAll(domainId);
		if (map == null || map.isEmpty()) {
			return LOG.debugExit("getAllActiveUsernames returns '<>'", Collections.emptySet());
		}
		return LOG.debugExit("getAllActiveUsernames returns '<>'", map.keySet());
	}

	private void cleanupUserLaunchTokens(final Long userId, final String softwareName, final UserLaunchType... launchTypes) {
		LOG.trace("cleanupUserLaunchTokens(userId='<>', softwareName='<>', launchTypes='<>')", userId, softwareName, launchTypes);
		vccSecurityQueryHelper.cleanupUserLaunchTokens(userId, softwareName, launchTypes);		
		LOG.traceExit("cleanupUserLaunchTokens returns", null);
	}

	public long getReloadMetadataThrottleIntervalMillis() {
		LOG.debug("getReloadMetadataThrottleIntervalMillis()");
		
		return LOG.debugExit("getReloadMetadataThrottleIntervalMillis returns '<>'", reloadMetadataThrottleIntervalMillis);
	}

	public void setReloadMetadataThrottleIntervalMillis(long reloadMetadataThrottleIntervalMillis) {
		LOG.debug("setReloadMetadataThrottleIntervalMillis(reloadMetadataThrottleIntervalMillis='<>')", reloadMetadataThrottleIntervalMillis);
		
		this.reloadMetadataThrottleIntervalMillis = reloadMetadataThrottleIntervalMillis;
		
		LOG.debugExit("setReloadMetadataThrottleIntervalMillis returns", null);
	}

	@Override
	public OrgMetadata getOrgMetadata(Long orgId, boolean reload) {
		LOG.debug("getOrgMetadata(orgId='<>', reload='<>')", orgId, reload);
		
		return LOG.debugExit("getOrgMetadata returns '<>'", vccSecurityQueryHelper.getOrgMetadata(orgId, reload));
	}
	
	@Override
	public void saveSession(Session session) {
		// Without a change listener the session is just written. With one, the stored copy is read
		// first, the new one written, and the listener gets a permission diff and a channel-change
		// notice relative to that copy. Notification errors are only logged, since the write has
		// already happened; a session with no stored copy triggers no notices.
		LOG.debug("saveSession(session='<>')", session);
		
		if (sessionChangeListener == null) {
			sessionDataStore.put(session.getTokenId(), session);
		} else {
			Session oldSession = getSessionFromDB(session.getTokenId(), false);
			UserPermission oldPermission = oldSession != null ? oldSession.getUser().getPermission() : null;
			Collection<ChannelData> oldChannels = oldSession != null ? oldSession.getUser().getChannels() : null;
			sessionDataStore.put(session.getTokenId(), session);
			try {
				UserPrincipal user = session.getUser();
				if (oldPermission != null) {
					Set<PermissionEnum> permissionDiff = PermissionEnum.getDiff(oldPermission, user.getPermission());
					if (!permissionDiff.isEmpty()) {
						sessionChangeListener.onPermissionsUpdated(
								IdConverter.convert(user.getDomainId()),
								IdConverter.convert(user.getId()),
								permissionDiff);
					}
				}
				if (oldChannels != null && !user.getChannels().equals(oldChannels)) {
					sessionChangeListener.onChannelsUpdated(
							IdConverter.convert(user.getDomainId()),
							IdConverter.convert(user.getId()));
				}
			} catch (Exception ex) {
				LOG.error("Security service failed to notify session listener", ex);
			}
		}
		
		LOG.debugExit("saveSession returns", null);
	}

	@Override
	public void refreshSessionStoresTTL(Session sessionFromAerospike) {
		// Repairs missing index entries for a stored session under the per-user lock (skipped for
		// anonymous users), reading past the near cache so absent entries really are absent.
		// Errors are logged; the previous DataStoreOption is restored and the lock released in
		// finally.
		LOG.debug("refreshSessionStoresTTL(sessionFromAerospike='<>')", sessionFromAerospike);

		if (sessionFromAerospike == null) {
			LOG.debugExit("refreshSessionStoresTTL returns", null);
			return;
		}

		UserPrincipal user = sessionFromAerospike.getUser();
		String userId = user.getId();
		Object prevValue = ExecutionContext.get("DataStoreOption");
		boolean aerospikeLock = false;
		if (!user.isAnnonymousUser()) {
			aerospikeLock = Utils.getAerospikeLock(userLockStore, userId, gettingLockTimeout, GETTING_LOCK_SLEEP_TIMEOUT);
		}
		try {
			// bypass near cache to check the actual store entries
			ExecutionContext.put("DataStoreOption", DataStoreOption.CLEAR_NEAR_CACHE_BEFORE_GET);
			refreshSessionStoresTTL(user);
		} catch (Exception e) {
			LOG.catching(e);
		} finally {
			if(prevValue == null) {
				ExecutionContext.clearContext("DataStoreOption");
			} else {
				ExecutionContext.put("DataStoreOption", prevValue);
			}
			if (aerospikeLock) {
				Utils.removeAerospikeLock(userLockStore, userId);
			}
		}
		LOG.debugExit("refreshSessionStoresTTL returns", null);
	}

	/**
	 * Restore missing user lookup entries for the given user.
	 *
	 * @param user
	 */
	private void refreshSessionStoresTTL(UserPrincipal user) {
		// Each index is checked and rewritten from the principal only when its entry is missing or
		// unreadable; existing entries are left as they are. A blank user id, username or SCC user
		// id skips the indexes keyed by it.
		LOG.trace("refreshSessionStoresTTL(user='<>')", user);

		String userId = user.getId();
		String userName = user.getUsername();
		String tokenId = user.getTokenId();
		String sccUserId = user.getSccUserId();
		Long sccTenantId = user.getSccTenantId();

		LOG.info("refreshSessionStoresTTL userId:{} userName:{} sessionId:{} sccUserId:{}", userId, userName, SessionIdHelper.getSessionId(tokenId), sccUserId);

		//we have to handle transition state so if old data is available update TTL otherwise set new
		// each store is handled independently
		if (com.syratec.svc.base.util.Utils.isNotBlank(userId)) {
			if (!safeGet(useridTokenIdDataStore, userId)) {
				safeSet(useridTokenIdDataStore, userId, tokenId);
			}
			if (com.syratec.svc.base.util.Utils.isNotBlank(userId) && com.syratec.svc.base.util.Utils.isNotBlank(userName) && !safeGet(userIdUsernameDataStore, userId)) {
				safeSet(userIdUsernameDataStore, userId, userName);

			}
		}

		if (com.syratec.svc.base.util.Utils.isNotBlank(userName)) {
			if (!safeGet(usernameTokenIdDataStore, userName)) {
				safeSet(usernameTokenIdDataStore, userName, tokenId);
			}
			String orgId = String.valueOf(user.getOrgId());
			if (!safeGet(loggedInUsersStore, orgId, userName)) {
				safeSet(loggedInUsersStore, orgId, userName, user.getAppKey());
			}
		}

		if (com.syratec.svc.base.util.Utils.isNotBlank(sccUserId) && (sccTenantId != null)) {
			final String sccTenantIdString = String.valueOf(sccTenantId);
			if (!safeGet(sccUserIdTokenIdDataStore2, sccTenantIdString, sccUserId)) {
				safeSet(sccUserIdTokenIdDataStore2, sccTenantIdString, sccUserId, tokenId);
			}
		}
		LOG.traceExit("refreshSessionStoresTTL returns", null);
	}

	/**
	 * A failed read counts as missing, which makes the caller rewrite the entry.
	 */
	private boolean safeGet(IDataStore store, String key) {
		LOG.trace("safeGet(store='<>', key='<>')", store, key);

		try {
			return LOG.traceExit("safeGet returns '<>'", store.get(key) != null);
		} catch (Exception e) {
			LOG.error("Unable to retrieve key:" + key + " store:" + store);
			LOG.catching(e);
		}

		return LOG.traceExit("safeGet returns '<>'", false);
	}

	/**
	 * Logs a warning for every write, since it is only called to correct a missing entry; a failed
	 * write is logged and gives false.
	 */
	private boolean safeSet(IDataStore store, Object key, Object value) {
		LOG.trace("safeSet(store='<>', key='<>', value='[]')", store, key, value);

		try {
			LOG.warn("safeSet Corrected: store:" + store + " key:" + key);
			store.put(key, value);
			return LOG.traceExit("safeSet returns '<>'", true);
		} catch (Exception e) {
			LOG.error("Unable to set key:" + key + " store:" + store);
			LOG.catching(e);
		}

		return LOG.traceExit("safeSet returns '<>'", false);
	}

	private boolean safeGet(IComboKeyDataStore store, String key1, String key2) {
		LOG.trace("safeGet(store='<>', key1='<>', key2='<>')", store, key1, key2);

		try {
			return LOG.traceExit("safeGet returns '<>'", store.get(key1, key2) != null);
		} catch (Exception e) {
			LOG.error("Unable to retrieve key1:" + key1 + " key2:" + key2 + " store:" + store);
			LOG.catching(e);
		}

		return LOG.traceExit("safeGet returns '<>'", false);
	}

	private boolean safeSet(IComboKeyDataStore store, String key1, String key2, Object value) {
		LOG.trace("safeSet(store='<>', key1='<>', key2='<>', value='[]')", store, key1, key2, value);

		try {
			LOG.warn("safeSet Corrected: store:" + store + " key1:" + key1 + " key2:" + key2);
			store.put(key1, key2, value);
			return LOG.traceExit("safeSet returns '<>'", true);
		} catch (Exception e) {
			LOG.error("Unable to set key1:" + key1 + " key2:" + key2 + " store:" + store);
			LOG.catching(e);
		}

		return LOG.traceExit("safeSet returns '<>'", false);
	}

	@Override
	public void refreshCurrentSession() {
		// Needs a session on the thread. The holder is cleared first because getSession would
		// otherwise return the thread copy for the matching token; the session is then read past
		// the near cache and put back on the thread.
		LOG.debug("refreshCurrentSession()");

		// remove session from thread local
		String tokenId = SessionHolder.getSession().getTokenId();
		SessionHolder.clearSession();
		// read session data immediately from DB
		ExecutionContext.put("DataStoreOption",DataStoreOption.CLEAR_NEAR_CACHE_BEFORE_GET);
		Session session = getSession(tokenId);
		ExecutionContext.clearContext("DataStoreOption");
		SessionHolder.setSession(session);

		LOG.debugExit("refreshCurrentSession returns", null);
	}
	
	@Override
	public void updateCurrentUserPermission() {
		// Reloads the current user's permissions into the principal; saveSession then stores it
		// and reports any permission difference to the change listener.
		LOG.debug("updateCurrentUserPermission()");

		// reload permissions of the current user and store the session
		Session session = SessionHolder.getSession();
		vccSecurityQueryHelper.reloadUserPermission(session.getUser());
		saveSession(session);
		
		LOG.debugExit("updateCurrentUserPermission returns", null);
	}
	
	/**
	 * Get anonymous login policy
	 * 
	 * @return
	 */
	private Policy getAnonLoginPolicy() {
		// Reads anon.login.policy, defaulting to ForceIn. A blank value means no policy (null); an
		// unknown name makes Policy.valueOf throw, which is logged and falls back to ForceIn, as
		// does a missing entityUtil.
		LOG.trace("getAnonLoginPolicy()");
		try {
			if (entityUtil != null) {
				String policyName = entityUtil.getProperty("anon.login.policy", Policy.ForceIn.name());
				if (StringUtils.isBlank(policyName)) {
					return LOG.traceExit("getAnonLoginPolicy returns '<>'", null);
				} else if (StringUtils.isNotBlank(policyName)) {
					return LOG.traceExit("getAnonLoginPolicy returns '<>'", Policy.valueOf(policyName));
				}
			}
		} catch (Exception e) {
			LOG.catching(e);
		}
		
		//else return default policy
		return LOG.traceExit("getAnonLoginPolicy returns '<>'", Policy.ForceIn);
	}

	@Override
	public Token createSessionByToken() {
		// Starts a session from a JWT bearer token: non-JWT tokens and tokens without username or
		// domain id give null. The user is loaded by username with app key jwt and forced in over
		// any old session; any exception is logged and yields null instead of propagating.
		LOG.info("createSessionByToken()");
		try {
			final String currentAuthorizationBearerToken = SecurityUtil.getCurrentAuthorizationBearerToken();
			if (!JwtService.isTokenJwt(currentAuthorizationBearerToken)) {
				return LOG.infoExit("createSessionByToken returns '<>'", null);
			}
			final JwtParsedInfo jwtParsedInfo = jwtService.parseToken(currentAuthorizationBearerToken);
			if (jwtParsedInfo == null || StringUtils.isEmpty(jwtParsedInfo.getUsername()) || jwtParsedInfo.getDomainId() == null) {
				return LOG.infoExit("createSessionByToken returns '<>'", null);
			}
			final Session session = initializeSession(jwtParsedInfo.getUsername(), "jwt");
			return LOG.infoExit("createSessionByToken returns '<>'", createToken(session, Policy.ForceIn));
		} catch (Exception e) {
			LOG.catching(e);
			return LOG.infoExit("createSessionByToken returns '<>'", null);
		}
	}

	/**
	 * Domain id to an instant, passed to every initSession call and scanned by the cleanup task;
	 * request threads and the scheduler thread use it at the same time, hence the concurrent map.
	 */
	private final Map<Long, Instant> domainWithLaunchTokens = new ConcurrentHashMap<>();

	/**
	 * Minutes used both as the initial delay and as the delay between cleanup runs.
	 */
	private static final int CLEANUP_DELAY = 5;
	/**
	 * Received through setApplicationContext and read by init to create the session-change
	 * listener bean.
	 */
	private ApplicationContext applicationContext;


	}
