/*
 * Keeps one manager per organisation id in a static registry, and each manager tracks that
 * organisation's WebSocket sessions on this host in a map keyed by url and user name. A user's
 * connections across hosts are also mirrored in a shared data store, one entry per user name,
 * which is written back with put after each change. Registration compares the new session with
 * earlier sessions that have the same wsKey and url. Dead ones are removed, live ones with another
 * token are force-closed, and a live one with the same token makes the new session a duplicate
 * that is closed and rejected with a null return. The cluster variant also checks stored entries
 * from other hosts by pinging them through the command service. Outgoing messages pass through
 * url-matched filters and event-id interceptors, and shutdown closes every session of every
 * manager.
 */
package com.syratec.svc.base.websocket;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.async.IAsyncExecutor;
import com.syratec.core.data.IDataStore;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.excp.ConsumerNotFoundException;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.IShutdownListener;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.throttle.concurrency.SynchronizeManager;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.local.LocalLockType;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.farm.FarmInfoService;
import com.syratec.svc.base.interfaces.IWebSocketMessageFilter;
import com.syratec.svc.base.interfaces.IWebSocketMessageInterceptor;
import com.syratec.svc.base.rabbitmq.RabbitMQUtils;
import com.syratec.svc.base.websocket.interfaces.IWebsocketCommandService;
import com.syratec.svc.converter.IdConverter;
import com.syratec.svc.locks.LockHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.websocket.CloseReason;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class WebSocketSessionManager implements IShutdownListener {

    private static final ILogger LOG = Log4jLogger.build( WebSocketSessionManager.class );

    /**
     * Payload of the event "1020" that a rejected duplicate connection receives just before it is
     * closed with DUPLICATE_CONNECTION.
     */
    private static final String DUPLICATE_CLOSE_EVENT_REASON = "Duplicate WebSocket Connection";
    public static final String LOGOUT_CLOSE_EVENT_REASON = "logout";

    private static final String DUPLICATE_WS_CONNECTION_LOG = "Duplicate WebSocket connection on user:{}, url:{}, wsKey:{}";
    private static final String PREVIOUS_WS_OPEN_LOG = "Previous WebSocket is still open. Do closing: user:{}, url:{}, wsKey:{}";
    private static final String ERROR_IN_REMOTE_PING_LOG = "error in remote ping {}";

    /**
     * Reason passed to removeSession for sessions pushed out by a newer connection; because it
     * contains "Forc", closeWebSocketSession treats it as a forced close, sends event "28" first
     * and closes with GOING_AWAY.
     */
    public static final String SESSION_WAS_CLOSED_LOG = "Session was Forcibly closed.";
    /**
     * Property keys are read through entityUtil on every getter call, so a changed value takes
     * effect without a restart; the defaults are 45000 ms without ping, 15000 ms without pong, and
     * pings from anonymous users not ignored.
     */
    public static final String PROP_WEBSOCKET_EXPIRATION_TIMEOUT = "freedom.websocket.session.expiration_timeout";
    private static final long DEFAULT_NO_PING_TIMEOUT = TimeUnit.SECONDS.toMillis( 45 );
    public static final String PROP_WEBSOCKET_PONG_RECEIVE_TIMEOUT = "freedom.websocket.pong.receive_timeout";
    private static final long DEFAULT_NO_PONG_TIMEOUT = TimeUnit.SECONDS.toMillis( 15 );
    public static final String PROP_WEBSOCKET_IGNORE_PING_ANON_USER = "freedom.websocket.ping.ignore_anon_user";
    private static final boolean DEFAULT_IGNORE_PING_ANON_USER = false;

    /**
     * Shared by all managers: maps a user's tenant id to the user's org id, filled on each
     * successful registration where both ids are set (a later user with the same tenant id
     * overwrites the value), and read by getVCCOrgID.
     */
    private static final Map<Long, Long> orgIdMap = new ConcurrentHashMap<>();

    private static final RabbitMQUtils rmqUtils = new RabbitMQUtils();

    private ISecurityService securityService;
    private EntityUtil entityUtil;

    private static boolean active = true;

    /**
     * Registry of managers by org id, filled lazily by getInstance(long) and walked by
     * iterateInstances and shutdown; entries are never removed here.
     */
    static ConcurrentHashMap<Long, WebSocketSessionManager> sessionManagers = new ConcurrentHashMap<>();

    private SynchronizeManager synchronizeManager = null;

    /**
     * Local sessions of this organisation on this host only; remote hosts' connections are known
     * only through websocketConnectionsStore.
     */
    private final WebSocketMultiKeyMap sessionMap = new WebSocketMultiKeyMap();
    /**
     * Filled once in init from the injected collection; sendMessageHelper applies only those whose
     * wsPath contains the target url.
     */
    private final List<IWebSocketMessageFilter> filters = new ArrayList<>();
    private long orgId;

    /**
     * Returns the live registry rather than a copy, so anything a caller puts or removes changes
     * what getInstance finds.
     */
    public static ConcurrentMap<Long, WebSocketSessionManager> getSessionManagers() {
        LOG.debug( "getSessionManagers()" );
        return LOG.debugExit( "getSessionManagers returns '<>'", sessionManagers );
    }

    /**
     * Interceptors keyed by their event id; Collectors.toMap throws IllegalStateException if two
     * interceptors report the same id, so init fails in that case.
     */
    private Map<Long, IWebSocketMessageInterceptor> interceptorsMap;
    private IWebsocketCommandService wsCommandService;
    /**
     * Shared store mapping user name to WebSocketUserConnectionsInfo, one record per connection
     * with wsKey, url, token, exchange name, farm and data center; every method here that changes
     * a record puts the whole entry back afterwards.
     */
    private IDataStore                 websocketConnectionsStore;

    /**
     * Supplies this host's farm and data center ids, which decide whether a stored connection is
     * handled as a local or same-farm peer or is simply dropped.
     */
    private FarmInfoService farmInfoService;

    /**
     * Resolves every dependency from the Spring context. Only the command-service bean is
     * optional: a missing or failing lookup is logged and leaves it null, which turns off remote
     * pings in processRemoteConnection and getActiveSessionsCountInCluster. The other lookups are
     * not guarded.
     */
    private WebSocketSessionManager(long oId) {
        IWebsocketCommandService websocketCommandServiceMQClientImpl = null;
        try {
            websocketCommandServiceMQClientImpl = (IWebsocketCommandService) SpringApplicationContext.getBean( "websocketCommandServiceMQClientImpl" );
        } catch (NoSuchBeanDefinitionException nsbde) {
            LOG.warn( "no websocketCommandServiceMQClientImpl bean", nsbde );
        } catch (Exception e) {
            LOG.error( "some problem with websocketCommandServiceMQClientImpl bean", e );
        }
        init( oId, (EntityUtil) SpringApplicationContext.getBean( "entityUtil" ),
                SpringApplicationContext.getBean( ISecurityService.class ),
                SpringApplicationContext.getBeansOfType( IWebSocketMessageFilter.class ),
                (SynchronizeManager) SpringApplicationContext.getBean( "synchronizeManager" ),
                SpringApplicationContext.getBeansOfType( IWebSocketMessageInterceptor.class ),

                websocketCommandServiceMQClientImpl,
                (IDataStore) SpringApplicationContext.getBean( "websocketConnectionsClusterInfo" ),

                (FarmInfoService) SpringApplicationContext.getBean( "farmInfoService" )
        );
    }

    /**
     * Takes the dependencies directly instead of reading them from the Spring context; apart from
     * that it behaves like the Spring-backed constructor.
     */
    WebSocketSessionManager(long oId,
            EntityUtil entityUtil,
            ISecurityService securityService,
            Collection<IWebSocketMessageFilter> filters,
            SynchronizeManager synchronizeManager,
            Collection<IWebSocketMessageInterceptor> interceptors,

            IWebsocketCommandService wsCommandService,
            IDataStore wsInfo,

            FarmInfoService farmInfoService
    ) {
        init( oId, entityUtil, securityService, filters, synchronizeManager, interceptors, wsCommandService, wsInfo, farmInfoService );
    }

    /**
     * Common setup for both constructors; filters are appended to the existing list and
     * interceptors are re-indexed by event id.
     */
    private void init(long oId,
                      EntityUtil entityUtil,
                      ISecurityService securityService,
                      Collection<IWebSocketMessageFilter> filters,
                      SynchronizeManager synchronizeManager,
                      Collection<IWebSocketMessageInterceptor> interceptors,

                      IWebsocketCommandService wsCommandService,
                      IDataStore websocketConnectionsStore,

                      FarmInfoService farmInfoService
    ) {
        LOG.trace( "init(oId='<>', entityUtil='<>', securityService='<>', filters='<>', synchronizeManager='<>', interceptors='<>', wsCommandService='<>', wsInfo='<>', farmInfoService='<>')", oId, entityUtil, securityService, filters, synchronizeManager, interceptors, wsCommandService, websocketConnectionsStore, farmInfoService );
        this.orgId = oId;
        this.entityUtil = entityUtil;
        this.securityService = securityService;
        this.filters.addAll( filters );
        this.synchronizeManager = synchronizeManager;

        this.interceptorsMap = interceptors.stream()
                .collect( Collectors.toMap( IWebSocketMessageInterceptor::getEventId, i -> i ) );

        this.wsCommandService = wsCommandService;
        this.websocketConnectionsStore = websocketConnectionsStore;
        this.farmInfoService = farmInfoService;
        LOG.traceExit( "init returns", null );
    }

    /**
     * Derives the org id from the session bound to the current thread, so it can only be called on
     * a thread that carries a session; otherwise it throws F9RuntimeException.
     */
    public static WebSocketSessionManager getInstance() {
        LOG.debug( "getInstance()" );
        if (SessionHolder.getSession() == null) {
            throw new F9RuntimeException( "Session is not established. Cannot get WebSocketSessionManager." );
        }
        return LOG.debugExit( "getInstance returns '<>'", getInstance( SessionHolder.getSession().getUser().getOrgId() ) );
    }

    public static WebSocketSessionManager getInstance(long orgId) {

        LOG.debug( "getInstance(orgId='<>')", orgId );

        // Lazy creation without a lock: two threads may both build a manager, but putIfAbsent
        // stores only the first, and the other thread gets that stored instance back while its own
        // is discarded.
        WebSocketSessionManager instance = sessionManagers.get( orgId );
        if (instance == null) {
            WebSocketSessionManager value = new WebSocketSessionManager( orgId );
            value.setSynchronizeManager( (SynchronizeManager) SpringApplicationContext.getBean( "synchronizeManager" ) );
            instance = sessionManagers.putIfAbsent( orgId, value );
            if (instance == null) {
                instance = value;
            }
        }
        return LOG.debugExit( "getInstance returns '<>'", instance );

    }

    /**
     * Lookup only: returns null for an org that has no manager yet instead of creating one.
     */
    public static WebSocketSessionManager getExistedInstance(long orgId) {
        LOG.debug( "getExistedInstance(orgId='<>')", orgId );
        return LOG.debugExit( "getExistedInstance returns '<>'", sessionManagers.get( orgId ) );
    }

    /**
     * Walks the live ConcurrentHashMap, so managers added during the walk may or may not be
     * visited.
     */
    public static void iterateInstances(IWebSocketSessionManagerHandler handler) {
        LOG.debug( "iterateInstances(handler='[]')", handler );
        for (Map.Entry<Long, WebSocketSessionManager> entry : sessionManagers.entrySet()) {
            handler.handlerSessionManager( entry.getKey(), entry.getValue() );
        }
        LOG.debugExit( "iterateInstances returns", null );
    }

    /**
     * Counts map entries without checking liveness; isUserWebSocketConnected below also prunes
     * dead sessions before deciding.
     */
    public boolean isUserConnected(String userName, String url) {
        LOG.debug( "isUserConnected(userName='<>', url='<>')", userName, url );
        return LOG.debugExit( "isUserConnected returns '<>'", sessionMap.getCountOfUserSessions( userName, url ) > 0 );
    }

    public boolean isUserConnected(String userName) {
        LOG.debug( "isUserConnected(userName='<>')", userName );
        return LOG.debugExit( "isUserConnected returns '<>'", sessionMap.userHasAnySession( userName ) );
    }

    public boolean isUserWebSocketConnected(String user, String url) {
        LOG.debug( "isUserWebSocketConnected(user='<>', url='<>')", user, url );
        // Goes through activeSessionCountHelper, so dead sessions of this user and url are removed
        // as a side effect of the check.
        return LOG.debugExit( "isUserWebSocketConnected returns '<>'", getActiveSessionsCount( user, url ) > 0 );
    }

    public void iterateConnectedTokens(ITokenHandler handler) {
        LOG.debug( "iterateConnectedTokens(handler='<>')", handler );
        // Visits every local session under every url; a user with sessions on two urls yields one
        // token per session.
        sessionMap.iterateAllSessionsByAllUrl( (url, userName, wsSession) -> handler.handleToken( wsSession.getTokenId() ) );
        LOG.debugExit( "iterateConnectedTokens returns", null );
    }

    /**
     * Closes the user's sessions that belong to the calling thread's token. With no thread
     * session, tokenId is null and every session of the user is closed. Sessions with no token are
     * closed in either case.
     */
    public void closeSession(String userName, String reasonPhrase) {
        LOG.debug( "closeSession(userName='<>', reasonPhrase='<>')", userName, reasonPhrase );
        Session session = SessionHolder.getSession();

        String tokenId = session == null ? null : session.getTokenId();
        // Matches are collected first and removed afterwards so that sessionMap is not changed
        // while it is being iterated.
        List<WebSocketSession> wsSessions = new ArrayList<>();
        sessionMap.iterateAllSessionsByUserName( userName, (url, user, wsSession) -> {
            if (tokenId == null || wsSession == null || wsSession.getTokenId() == null || tokenId.equals( wsSession.getTokenId() )) {
                wsSessions.add( wsSession );
            }
        } );

        for (WebSocketSession wsSession : wsSessions) {
            removeSession( wsSession, reasonPhrase );
        }
        LOG.debugExit( "closeSession returns", null );
    }

    /**
     * Sends the optional force-close event and then closes the socket; any exception is logged and
     * swallowed, so callers such as removeSession continue regardless.
     */
    private void closeWebSocketSession(WebSocketSession wsSession, String reasonPhrase) {
        LOG.trace( "closeWebSocketSession(wsSession='<>', reasonPhrase='<>')", wsSession, reasonPhrase );
        if (wsSession == null) {
            LOG.traceExit( "closeWebSocketSession returns", null );
            return;
        }

        // Forced when the reason contains "Forc": for example SESSION_WAS_CLOSED_LOG ("Session was
        // Forcibly closed.") qualifies, while "Already Closed" and "Server Shutting down" do not.
        boolean isForceClosed = reasonPhrase != null && reasonPhrase.contains( "Forc" );

        try {
            if (isForceClosed) {
                UserPrincipal user = wsSession.getUserPrincipal();

                if (user != null) {
                    // Event "28" goes only to sessions with a known user principal; if sending
                    // fails, the socket is still closed below.
                    WebSocketMessage wsMsg = WebSocketUtil.createEventObject( "28",
                            user.getId(), user.getOrgId(),
                            null );

                    try {
                        wsSession.sendMessage( wsMsg );
                    } catch (Exception ex) {
                        LOG.catching( ex );
                        LOG.error( "Could not send Force close event to the user before closing the session : " + user.getUsername() );
                    }
                }
            }
            // Forced closes use GOING_AWAY and every other reason uses CANNOT_ACCEPT.
            close( wsSession, isForceClosed ? CloseReason.CloseCodes.GOING_AWAY : CloseReason.CloseCodes.CANNOT_ACCEPT, reasonPhrase );
        } catch (Exception e) {
            LOG.catching( e );
        }
        LOG.traceExit( "closeWebSocketSession returns", null );
    }

    /**
     * Rejects the new duplicate session by telling the client why with event "1020" before closing
     * it; user must be non-null because its ids fill the event.
     */
    private void closeWebSocket(WebSocketSession wsSession, UserPrincipal user) {
        LOG.trace( "closeWebSocket(wsSession='<>', user='<>')", wsSession, user );

        WebSocketMessage message = WebSocketUtil.createEventObject( "1020", DUPLICATE_CLOSE_EVENT_REASON, user.getId(), user.getOrgId() );
        wsSession.sendMessage( message );
        close( wsSession, F9WebsocketCloseCodes.DUPLICATE_CONNECTION, "Duplicate Connection." );
        LOG.traceExit( "closeWebSocket returns", null );
    }

    /**
     * Closes every local session of the user whose token equals tokenId, sending the given event
     * and reason first. The sessions stay in sessionMap until unRegisterSession or the liveness
     * pruning in the count helpers removes them.
     */
    public void closeWebSocket(String username, String tokenId, String event, String reason, F9WebsocketCloseCodes code) {
        LOG.debug( "closeWebSocket(username='<>', tokenId='[]', event='<>', reason='<>', code='<>')", username, tokenId, event, reason, code );
        sessionMap.iterateAllSessionsByUserName( username, (url, userName, wsSession) -> {
            if (wsSession.getTokenId().equals( tokenId )) {
                LOG.info( "close ws session cause {}", reason );
                WebSocketMessage message = WebSocketUtil.createEventObject( event, reason, wsSession.getUserId(), this.orgId );
                wsSession.sendMessage( message );
                close( wsSession, code, reason );
            }
        } );
        LOG.debugExit( "closeWebSocket returns", null );
    }

    /**
     * Guards against closing the same new session twice when several earlier connections each find
     * it to be a duplicate; the flag stays true and tells the caller the registration was
     * rejected.
     */
    private void closeWebSocket(WebSocketSession wsSession, UserPrincipal user, AtomicBoolean ignore) {
        LOG.trace( "closeWebSocket(wsSession='<>', user='<>', ignore='<>')", wsSession, user, ignore );
        if (!ignore.get()) {
            closeWebSocket( wsSession, user );
            ignore.set( true );
        }
        LOG.traceExit( "closeWebSocket returns", null );
    }

    /**
     * Maximum time without a ping, in milliseconds, read through entityUtil each call; 45000 when
     * the property is not set.
     */
    public long getNoPingTimeout() {
        LOG.debug( "getNoPingTimeout()" );
        return LOG.debugExit( "getNoPingTimeout returns '<>'", entityUtil.getLong( PROP_WEBSOCKET_EXPIRATION_TIMEOUT,
                DEFAULT_NO_PING_TIMEOUT ) );
    }

    /**
     * Maximum wait for a pong, in milliseconds; 15000 when the property is not set.
     */
    public long getNoPongTimeout() {
        LOG.debug( "getNoPongTimeout()" );
        return LOG.debugExit( "getNoPongTimeout returns '<>'", entityUtil.getLong( PROP_WEBSOCKET_PONG_RECEIVE_TIMEOUT,
                DEFAULT_NO_PONG_TIMEOUT ) );
    }

    public boolean isIgnorePingForAnonUsers() {
        LOG.debug( "isIgnorePingForAnonUsers()" );
        return LOG.debugExit( "isIgnorePingForAnonUsers returns '<>'", entityUtil.getBoolean( PROP_WEBSOCKET_IGNORE_PING_ANON_USER,
                DEFAULT_IGNORE_PING_ANON_USER ) );
    }

    /**
     * Handles a stored connection that this host recorded. It looks for the local session with the
     * same wsKey, url and token as the record. If no local session matches, the record is stale
     * and goes to connsToRemove. The caller passes the lists in and acts on them afterwards.
     */
    private void processLocalConnection(WebSocketConnectionInternalInfo conn,
                                        AtomicBoolean ignore, String username, String wsKey, WebSocketSession wsSession, UserPrincipal user,
                                        List<WebSocketSession> forciblySessionsToRemove, List<WebSocketSession> sessionsToRemove,
                                        List<WebSocketConnectionInternalInfo> connsToRemove) {
        LOG.trace( "processLocalConnection(conn='<>', ignore='<>', username='<>', wsKey='<>', wsSession='<>', user='<>', forciblySessionsToRemove='<>', sessionsToRemove='<>', connsToRemove='<>')", conn, ignore, username, wsKey, wsSession, user, forciblySessionsToRemove, sessionsToRemove, connsToRemove );
        LOG.debug( "processLocalConnection: {}", conn );

        // Lambdas can only capture effectively final locals, so a one-element array carries the
        // found flag out of the callback.
        boolean[] removeLocal = { false }; // array so the lambda can set it
        sessionMap.iterateAllSessionsByUserName( username, (url1, userName1, wsSessionPrev) -> {
            // A match already has the record's token, so the branches below compare the new
            // session's token with it, not the record's.
            if (wsSessionPrev.getWsKey().equals( conn.getWsKey() ) && (url1.equals( conn.getUrl() )) && (wsSessionPrev.getTokenId().equals( conn.getToken() ))) {
                // The earlier session is dead: the session and its record are both queued for
                // removal.
                if (!wsSessionPrev.isSessionAlive( this )) {
                    sessionsToRemove.add( wsSessionPrev );
                    connsToRemove.add( conn );
                } else if (!StringUtils.equals( wsSession.getTokenId(), wsSessionPrev.getTokenId() )) {
                    LOG.warn( PREVIOUS_WS_OPEN_LOG, userName1, url1, wsKey );

                    forciblySessionsToRemove.add( wsSessionPrev );
                    connsToRemove.add( conn );
                } else {
                    LOG.warn( DUPLICATE_WS_CONNECTION_LOG, userName1, url1, wsKey );
                    closeWebSocket( wsSession, user, ignore );
                }
                removeLocal[ 0 ] = true;
            }
        } );
        LOG.debug( "need to remove - {}", removeLocal[ 0 ] );
        if (!removeLocal[ 0 ]) {
            // we did not find local connection - want to remove from distributed HashMap
            connsToRemove.add( conn );
        }
        LOG.traceExit( "processLocalConnection returns", null );
    }

    /**
     * Handles a stored connection recorded by another host. Records from another farm or data
     * center are dropped without contact. For same-farm records with the new session's token, the
     * owner host is pinged and the outcome decides whether the new session is rejected or the
     * record discarded. Same-farm records with another token are dropped.
     */
    private void processRemoteConnection(WebSocketConnectionInternalInfo conn,
                                         AtomicBoolean ignore, String username, String wsKey, String url, WebSocketSession wsSession, UserPrincipal user,
                                         List<WebSocketSession> forciblySessionsToRemove, List<WebSocketSession> sessionsToRemove,
                                         List<WebSocketConnectionInternalInfo> connsToRemove) {
        LOG.trace( "processRemoteConnection(conn='<>', ignore='<>', username='<>', wsKey='<>', url='<>', wsSession='<>', user='<>', forciblySessionsToRemove='<>', sessionsToRemove='<>', connsToRemove='<>')", conn, ignore, username, wsKey, url, wsSession, user, forciblySessionsToRemove, sessionsToRemove, connsToRemove );
        LOG.debug( "processRemoteConnection: {}", conn );

        // Both the data center id and the farm id must match this host's; either one differing
        // drops the record.
        if (!conn.getDataCenterId().equals( farmInfoService.getDataCenterId() ) || !conn.getFarmId().equals( farmInfoService.getFarmId() )) {
            LOG.info( "we have connection from other farm or data center {} {}", conn.getFarmId(), conn.getDataCenterId() );
            connsToRemove.add( conn );
        } else {
            // this is connection from other host of the farm
            // we need check what is the status of remote connection
            if (StringUtils.equals( wsSession.getTokenId(), conn.getToken() )) {
                try {
                    // With no command service the record is neither pinged nor removed, so it
                    // stays in the store and the new session is accepted.
                    if (wsCommandService != null) {
                        if (LOG.isDebugEnabled()) LOG.debug( "ping " + conn );
                        boolean alive = wsCommandService.ping( url, username, conn.getWsKey(), orgId, conn.getExchangeName() );
                        // The remote socket answered: the new connection duplicates a live one on
                        // another host and is rejected.
                        if (alive) {
                            LOG.warn( DUPLICATE_WS_CONNECTION_LOG, username, url, wsKey );
                            closeWebSocket( wsSession, user, ignore );
                        } else {
                            connsToRemove.add( conn );
                        }
                    }

                } catch (ConsumerNotFoundException cnfe) {
                    LOG.warn( ERROR_IN_REMOTE_PING_LOG, cnfe );
                    connsToRemove.add( conn );
                } catch (Exception e) {
                    LOG.catching( e );
                    LOG.error( ERROR_IN_REMOTE_PING_LOG, e );
                    if (!ignore.get()) {
                        close( wsSession, CloseReason.CloseCodes.GOING_AWAY, "RabbitMQ issue" );
                        ignore.set( true );
                    }
                }
            } else {
                LOG.info( "wrong token " + conn );
                connsToRemove.add( conn );
            }
        }
        LOG.traceExit( "processRemoteConnection returns", null );
    }

    /**
     * Cluster-aware registration. It first resolves stored records for this url and wsKey, either
     * locally or by remote ping. It then checks local sessions the store may not know about and
     * removes the sessions it has queued. It applies record removals and, unless the new session
     * was rejected, adds it locally and records it in the store. Returns null when the session was
     * rejected.
     */
    public WebSocketSession registerSessionInCluster(javax.websocket.Session websocket, Session session, String url, String wsKey, String userRole) {
        LOG.info( "registerSessionInCluster(websocket='[]', session='[]', url='<>', wsKey='<>', userRole='<>')", websocket, session, url, wsKey, userRole );
        final UserPrincipal user = session.getUser();
        final String username = user.getName();
        WebSocketSession wsSession = new WebSocketSession( websocket, session, url, wsKey, userRole );

        List<WebSocketSession> forciblySessionsToRemove = new ArrayList<>();
        List<WebSocketSession> sessionsToRemove = new ArrayList<>();
        List<WebSocketConnectionInternalInfo> connectionsToRemove = new ArrayList<>();
        AtomicBoolean wsClosed = new AtomicBoolean( false );

        // The cast assumes the store holds WebSocketUserConnectionsInfo values for user names; an
        // empty entry is created and stored at once for first-time users.
        WebSocketUserConnectionsInfo wsPerUser = (WebSocketUserConnectionsInfo) websocketConnectionsStore.get( username ); // maybe there is
        // info about user in hash map
        if (wsPerUser == null) {
            wsPerUser = new WebSocketUserConnectionsInfo();
            // we do not have websocket info about this user - let's add
            websocketConnectionsStore.put( username, wsPerUser );
        }

        // Only records for the same endpoint url and client wsKey can conflict with the new
        // session; records for other tabs or endpoints are left untouched.
        wsPerUser.getInfo().stream().filter( conn -> (conn.getUrl().equals( url ) && conn.getWsKey().equals( wsKey )) )
                .forEach( conn -> {

                    // A record belongs to this host when its exchange name ends with the local
                    // host name, the same value written by addConnection below.
                    if (conn.getExchangeName().endsWith( RabbitMQUtils.getLocalHostName() )) {
                        // this is connection from our host
                        processLocalConnection( conn, wsClosed, username, wsKey, wsSession, user, forciblySessionsToRemove, sessionsToRemove,
                                connectionsToRemove );
                    } else {
                        // this is connection from other host of the farm
                        // we need check what is the status of remote connection
                        processRemoteConnection( conn, wsClosed, username, wsKey, url, wsSession, user, forciblySessionsToRemove, sessionsToRemove,
                                connectionsToRemove );
                    }
                } );

        // Second pass over local sessions for the same wsKey and url, which also catches sessions
        // without a store record. The contains checks avoid queuing a session twice when
        // processLocalConnection already queued it.
        if (!wsClosed.get()) {
            sessionMap.iterateAllSessionsByUserName( username, (url1, userName1, wsSessionPrev) -> {

                if (wsSessionPrev.getWsKey().equals( wsKey ) && (url1.equals( url ))) {

                    if (!wsSessionPrev.isSessionAlive( this )) {
                        LOG.debug( "!isSessionAlive" );
                        if (!sessionsToRemove.contains( wsSessionPrev )) {
                            sessionsToRemove.add( wsSessionPrev );
                        }
                    } else if (!StringUtils.equals( wsSession.getTokenId(), wsSessionPrev.getTokenId() )) {
                        LOG.warn( PREVIOUS_WS_OPEN_LOG, userName1, url1, wsKey );
                        if (!forciblySessionsToRemove.contains( wsSessionPrev )) {
                            forciblySessionsToRemove.add( wsSessionPrev );
                        }
                    } else {
                        LOG.warn( DUPLICATE_WS_CONNECTION_LOG, userName1, url1, wsKey );
                        closeWebSocket( wsSession, user, wsClosed );
                    }
                }
            } );
        }

        // Forced removals come first and carry a reason that triggers event "28"; dead sessions
        // are then removed with the plain "Already Closed" reason.
        for (WebSocketSession removableSession : forciblySessionsToRemove) {
            removeSession( removableSession, SESSION_WAS_CLOSED_LOG );
        }
        for (WebSocketSession removableSession : sessionsToRemove) {
            removeSession( removableSession );
        }
        boolean needUpdate = false;
        // Queued records are removed from the in-memory entry, and needUpdate tracks whether
        // anything has to be written back.
        for (WebSocketConnectionInternalInfo conn : connectionsToRemove) {
            if (LOG.isDebugEnabled()) LOG.debug( "remove conn " + conn );
            wsPerUser.removeConnection( conn );
            needUpdate = true;
        }

        // Rejected session: pending record removals are still saved, but the new session is
        // neither added locally nor recorded.
        if (wsClosed.get()) {
            if (needUpdate) {
                LOG.info( "update conn " + username );
                websocketConnectionsStore.put( username, wsPerUser );
            }
            return LOG.infoExit( "registerSessionInCluster returns '[]'", null );
        }

        // The session is added to the local map before its record is written, so a peer that pings
        // after seeing the record can find it here.
        sessionMap.addValue( wsSession );
        wsSession.addPongMessageHandler();

        // The new record carries this host's name, the session token and this farm's ids, which
        // are the fields later matched by processLocalConnection, processRemoteConnection and
        // unRegisterSessionInCluster.
        WebSocketConnectionInternalInfo conn = wsPerUser.addConnection(
                wsKey, RabbitMQUtils.getLocalHostName(),
                url, wsSession.getTokenId(), this.farmInfoService.getFarmId(), this.farmInfoService.getDataCenterId()
        );
        if (LOG.isDebugEnabled()) LOG.debug( "new conn " + conn );
        websocketConnectionsStore.put( username, wsPerUser );

        // Only users that carry both a tenant id and an org id feed the lookup behind getVCCOrgID.
        if ((user.getSccTenantId() != null) && (user.getOrgId() != null)) {
            orgIdMap.put( user.getSccTenantId(), user.getOrgId() );
        }

        return LOG.infoExit( "registerSessionInCluster returns '[]'", wsSession );
    }

    /**
     * Local-only counterpart of the second pass in registerSessionInCluster, run under the
     * per-user lock by registerSession. It removes dead or superseded sessions with the same wsKey
     * and url, rejects the new session if a live one has the same token, and otherwise adds it to
     * sessionMap.
     */
    private void checkSession(UserPrincipal user, WebSocketSession wsSession, String wsKey, AtomicBoolean ignore) {
        LOG.trace( "checkSession(user='<>', wsSession='<>', wsKey='<>', ignore='<>')", user, wsSession, wsKey, ignore );
        final String userName = user.getName();
        List<WebSocketSession> forciblySessionsToRemove = new ArrayList<>();
        List<WebSocketSession> sessionsToRemove = new ArrayList<>();
        sessionMap.iterateAllSessionsByUserName( userName, (url1, userName1, wsSessionPrev) -> {

            if (wsSessionPrev.getWsKey().equals( wsSession.getWsKey() ) && (wsSessionPrev.getUrl().equals( wsSession.getUrl() ))) {
                if (!wsSessionPrev.isSessionAlive( this )) {
                    sessionsToRemove.add( wsSessionPrev );
                } else if (!StringUtils.equals( wsSession.getTokenId(), wsSessionPrev.getTokenId() )) {
                    LOG.warn( PREVIOUS_WS_OPEN_LOG, userName1, url1, wsKey );
                    // previous session was not closed by next session is already opened
                    forciblySessionsToRemove.add( wsSessionPrev );
                } else {
                    // The rejection is done inline here and sets the flag without checking it, so
                    // several live duplicates would each send "1020" and close the new session
                    // again.
                    LOG.warn( DUPLICATE_WS_CONNECTION_LOG, userName1, url1, wsKey );
                    // forcibly close, next message... close next too?
                    WebSocketMessage message = WebSocketUtil.createEventObject( "1020", DUPLICATE_CLOSE_EVENT_REASON, user.getId(),
                            user.getOrgId() );
                    wsSession.sendMessage( message );
                    close( wsSession, F9WebsocketCloseCodes.DUPLICATE_CONNECTION, "Duplicate Connection." );
                    ignore.set( true );
                }
            }
        } );

        for (WebSocketSession removableSession : forciblySessionsToRemove) {
            removeSession( removableSession, SESSION_WAS_CLOSED_LOG );
        }
        for (WebSocketSession removableSession : sessionsToRemove) {
            removeSession( removableSession );
        }

        // Removals above still happen for a rejected session; only the add is skipped.
        if (ignore.get()) {
            LOG.traceExit( "checkSession returns", null );
            return;
        }
        sessionMap.addValue( wsSession );

        LOG.traceExit( "checkSession returns", null );

    }

    /**
     * Local-only registration: the check-and-add in checkSession runs under the per-user local
     * lock, so two sessions of one user registering at the same time on this host are serialised.
     * Returns null when rejected.
     */
    public WebSocketSession registerSession(javax.websocket.Session websocket, Session session, String url, String wsKey, String userRole) {
        LOG.info( "registerSession(websocket='[]', session='[]', url='<>', wsKey='<>', userRole='<>')", websocket, session, url, wsKey, userRole );
        UserPrincipal user = session.getUser();
        String userName = user.getName();
        WebSocketSession wsSession = new WebSocketSession( websocket, session, url, wsKey, userRole );
        AtomicBoolean ignore = new AtomicBoolean( false );
        IF9Lock userLock = getUserLock( userName );
        LockHelper.doUnderLock( userLock, () -> checkSession( user, wsSession, wsKey, ignore ) );

        if (ignore.get()) {
            return LOG.infoExit( "registerSession returns '[]'", null );
        }
        if ((user.getSccTenantId() != null) && (user.getOrgId() != null)) {
            orgIdMap.put( user.getSccTenantId(), user.getOrgId() );
        }
        return LOG.infoExit( "registerSession returns '[]'", wsSession );
    }

    /**
     * Under the same per-user lock as registerSession, finds the session of this user and url
     * whose container id equals the socket's id, then removes and closes it. Returns null when
     * none matches.
     */
    public WebSocketSession unRegisterSession(javax.websocket.Session websocket, String userName, String url) {
        LOG.debug( "unRegisterSession(websocket='[]', userName='<>', url='<>')", websocket, userName, url );
        return LOG.debugExit( "unRegisterSession returns '<>'", LockHelper.executeUnderLock( getUserLock( userName ), () -> {
            WebSocketSession[] sessionToRemove = new WebSocketSession[ 1 ];
            sessionMap.iterateByUserNameAndUrl( userName, url, (url1, user, wsSession) -> {
                if (StringUtils.equals( websocket.getId(), wsSession.getSessionId() )) {
                    LOG.info( "Found wsSession to be removed. " + wsSession );
                    sessionToRemove[ 0 ] = wsSession;
                }
            } );

            WebSocketSession wsSession = sessionToRemove[ 0 ];
            if (null != wsSession) {
                removeSession( wsSession );
            }

            return LOG.debugExit( "unRegisterSession returns '<>'", wsSession );
        } ) );
    }

    /**
     * Cluster variant of unRegisterSession, run without the per-user lock. When a local session
     * matches, it also removes the store record with that session's wsKey, url, token, this host
     * name and this farm's ids. Nothing in the store changes when no local session matches.
     */
    public WebSocketSession unRegisterSessionInCluster(javax.websocket.Session websocket, String username, String url) {
        LOG.debug( "unRegisterSessionInCluster(websocket='[]', username='<>', url='<>')", websocket, username, url );

        WebSocketSession[] sessionToRemove = new WebSocketSession[ 1 ];
        sessionMap.iterateByUserNameAndUrl( username, url, (url1, user, wsSession) -> {
            if (StringUtils.equals( websocket.getId(), wsSession.getSessionId() )) {
                LOG.info( "Found wsSession to be removed. " + wsSession );
                sessionToRemove[ 0 ] = wsSession;
            }
        } );

        WebSocketSession wsSession = sessionToRemove[ 0 ];
        if (null != wsSession) {
            WebSocketUserConnectionsInfo wsPerUser = (WebSocketUserConnectionsInfo) websocketConnectionsStore.get( username );
            removeSession( wsSession );

            if (wsPerUser != null) {
                final String wsKey = wsSession.getWsKey();
                final String url1 = wsSession.getUrl();
                String tokenId = wsSession.getTokenId();

                wsPerUser.removeConnection(
                        wsKey, url1,
                        tokenId, RabbitMQUtils.getLocalHostName(),
                        this.farmInfoService.getFarmId(), this.farmInfoService.getDataCenterId()
                );
                websocketConnectionsStore.put( username, wsPerUser );
            }

        }

        return LOG.debugExit( "unRegisterSessionInCluster returns '<>'", wsSession );
    }

    /**
     * A null reason becomes "Already Closed", which has no "Forc", so the socket is closed with
     * CANNOT_ACCEPT and no event is sent.
     */
    public void removeSession(WebSocketSession session) {
        LOG.debug( "removeSession(session='<>')", session );
        removeSession( session, null );
        LOG.debugExit( "removeSession returns", null );
    }

    /**
     * Removes the session from the local map before closing it, so other lookups stop seeing it
     * even if closing fails; a null session is ignored.
     */
    public void removeSession(WebSocketSession session, String reasonPhrase) {
        LOG.info( "removeSession(session='[]', reasonPhrase='<>')", session, reasonPhrase );

        if (session != null) {
            sessionMap.removeValue( session );
            closeWebSocketSession( session, reasonPhrase != null ? reasonPhrase : "Already Closed" );
        }

        LOG.infoExit( "removeSession returns", null );
    }

    /**
     * Local lock per user name under the "WSS" key with the REGISTER_WEBSOCKET_SESSION type;
     * registerSession and unRegisterSession share it.
     */
    private IF9Lock getUserLock(String username) {
        LOG.trace( "getUserLock(username='<>')", username );
        return LOG.traceExit( "getUserLock returns '<>'", synchronizeManager.getUserLocalLock( username, "WSS",
                LocalLockType.REGISTER_WEBSOCKET_SESSION ) );
    }

    /**
     * Returns the distributed per-user lock under the same "WSS" key without acquiring it;
     * acquiring and releasing it is left to the caller.
     */
    public IF9Lock getUserDistrubutedLock(String username) {
        LOG.debug( "getUserDistrubutedLock(username='<>')", username );
        return LOG.debugExit( "getUserDistrubutedLock returns '<>'",
                synchronizeManager.getDistributedUserLock( username, "WSS" ) );
    }

    /**
     * Sends to every session of the user on url; a null user name falls back to the current
     * thread's user, and F9RuntimeException is thrown when no session exists.
     */
    public void sendMessage(String url, WebSocketMessage msg, String userName) {
        LOG.debug( "sendMessage(url='<>', msg='<>', userName='<>')", url, msg, userName );
        sendUserMessageImpl( url, userName, msg, null, null );
        LOG.debugExit( "sendMessage returns", null );
    }

    /**
     * Raw-text variant; tokenId is handed on to WebSocketSession.sendMessage with the text.
     */
    protected void sendMessage(String url, String message, String userName, String tokenId) {
        LOG.trace( "sendMessage(url='<>', message='<>', userName='<>', tokenId='<>')", url, message, userName, tokenId );
        sendUserMessageImpl( url, userName, null, message, tokenId );
        LOG.traceExit( "sendMessage returns", null );
    }

    /**
     * Broadcasts to every session on url; unlike the per-user sends, finding no session is not an
     * error.
     */
    public void sendMessageToAll(String url, String msg) {
        LOG.debug( "sendMessageToAll(url='<>', msg='<>')", url, msg );
        sendMessageToAll( url, msg, null );
        LOG.debugExit( "sendMessageToAll returns", null );
    }

    public void sendMessageToAll(String url, WebSocketMessage wsMsg) {
        LOG.debug( "sendMessageToAll(url='<>', wsMsg='<>')", url, wsMsg );
        sendMessageToAll( url, null, wsMsg );
        LOG.debugExit( "sendMessageToAll returns", null );
    }

    /**
     * Exactly one of message and wsMsg is expected to be set: sendMessageHelper sends wsMsg when
     * it is non-null and the raw message otherwise.
     */
    protected void sendMessageToAll(String url, String message, WebSocketMessage wsMsg) {
        LOG.trace( "sendMessageToAll(url='<>', message='<>', wsMsg='<>')", url, message, wsMsg );
        sendMessageHelper( true, message, wsMsg, null, handler -> sessionMap.iterateAllSessionsByUrl( url, handler ) );
        LOG.traceExit( "sendMessageToAll returns", null );
    }

    /**
     * Counts this user's live local sessions across all urls, removing dead ones found on the way.
     */
    public int userActiveSessionsCount(String userName) {
        LOG.debug( "userActiveSessionsCount(userName='<>')", userName );
        return LOG.debugExit( "userActiveSessionsCount returns '<>'",
                activeSessionCountHelper( handler -> sessionMap.iterateAllSessionsByUserName( userName, handler ) ) );
    }

    public int getActiveSessionsCount(String userName, String url) {
        LOG.debug( "getActiveSessionsCount(userName='<>', url='<>')", userName, url );
        return LOG.debugExit( "getActiveSessionsCount returns '<>'",
                activeSessionCountHelper( handler -> sessionMap.iterateByUserNameAndUrl( userName, url, handler ) ) );
    }

    /**
     * Local live sessions plus remote records that answer a ping. Example: three remote records
     * for url, two on this farm answering and one from another data center, plus one live local
     * session, give 2 + 1 = 3. Failed or unanswered pings simply do not count.
     */
    public int getActiveSessionsCountInCluster(String username, String url) {
        LOG.debug( "getActiveSessionsCountInCluster(username='<>', url='<>')", username, url );
        // getRemoteConnections is given the local host name so records of this host are left out;
        // local sessions are added once at the end through getActiveSessionsCount.
        int count = 0; // we need count only REMOTE connections - not local because it will be counted later

        WebSocketUserConnectionsInfo wsPerUser = (WebSocketUserConnectionsInfo) websocketConnectionsStore.get( username );
        if (wsPerUser != null) {
            List<WebSocketConnectionInternalInfo> connections = wsPerUser.getRemoteConnections( url, RabbitMQUtils.getLocalHostName() );

            for (WebSocketConnectionInternalInfo conn : connections) {
                if (LOG.isDebugEnabled()) LOG.debug( "getActiveSessionsCountInCluster: " + conn );
                if (conn.getDataCenterId().equals( this.farmInfoService.getDataCenterId() ) && conn.getFarmId().equals( this.farmInfoService.getFarmId() )) {
                    try {
                        if (null != wsCommandService && wsCommandService.ping( url, username, conn.getWsKey(), orgId, conn.getExchangeName() )) {
                            count++;
                        }
                    } catch (Exception e) {
                        LOG.catching( e );
                        LOG.error( ERROR_IN_REMOTE_PING_LOG, e );
                    }
                }
            }

        }

        return LOG.debugExit( "getActiveSessionsCountInCluster returns '<>'", count + getActiveSessionsCount( username, url ) );

    }

    /**
     * Resolves the target user and sends to all of that user's sessions on url. The count includes
     * sessions whose filters blocked the message, so the exception means no session existed at
     * all, not that nothing was delivered.
     */
    private void sendUserMessageImpl(String url, String userName, WebSocketMessage wsMsg, String msg, String tokenId) {
        LOG.trace( "sendUserMessageImpl(url='<>', userName='<>', wsMsg='<>', msg='<>', tokenId='<>')", url, userName, wsMsg, msg, tokenId );
        if (userName == null) {
            Session session = SessionHolder.getSession();
            userName = session == null ? null : session.getUser().getUsername();
        }

        if (userName != null) {
            final String user = userName;
            int count = sendMessageHelper( false, msg, wsMsg, tokenId, handler -> sessionMap.iterateByUserNameAndUrl( user, url, handler ) );
            if (count == 0) {
                throw LOG.throwing( new F9RuntimeException( "Socket is not connected to User " + userName + " at " + url ) );
            }
        } else {
            throw LOG.throwing( new F9RuntimeException( "Session is not established to send message to User." ) );
        }
        LOG.traceExit( "sendUserMessageImpl returns", null );
    }

    /**
     * Visits the sessions chosen by caller and returns how many were visited. Each message is sent
     * only if every filter registered for that url accepts it. With no matching filter, allMatch
     * on the empty stream is true and the message goes out. allMatch stops at the first filter
     * that rejects.
     */
    private int sendMessageHelper(boolean broadcast, String message, WebSocketMessage wsMsg, String tokenId,
            IWebSocketSessionHandlerCaller caller) {
        LOG.trace( "sendMessageHelper(broadcast='<>', message='<>', wsMsg='<>', tokenId='<>', caller='<>')", broadcast, message, wsMsg, tokenId, caller );
        AtomicInteger counter = new AtomicInteger();

        caller.call( (url, userName, wsSession) -> {
            counter.incrementAndGet();
            LOG.trace( "Filtering messages for URL: {}", url );
            // First execute all filters that at associated with this endpoint url
            if (filters.stream().filter( filter -> filter.wsPath().contains( url ) ).allMatch( filter -> {
                LOG.trace( "Calling filter: {}", filter );
                return LOG.traceExit( "sendMessageHelper returns '<>'", filter.filterMessage( broadcast, wsSession, wsMsg ) );
            } )) {
                if (wsMsg != null) {
                    sendWebSocketMessage( broadcast, wsSession, wsMsg );
                } else {
                    wsSession.sendMessage( message, tokenId );
                }
            }
        } );
        return LOG.traceExit( "sendMessageHelper returns '<>'", counter.get() );
    }

    /**
     * Sends wsMsg as is unless an interceptor is registered for its event id. In that case the
     * payload is rewritten by the interceptor while the recipient's own session is bound to the
     * thread. If no session is found for the recipient's user name, nothing is sent to that
     * socket.
     */
    private void sendWebSocketMessage(boolean broadcast, WebSocketSession wsSession, WebSocketMessage wsMsg) {
        LOG.trace( "sendWebSocketMessage(broadcast='<>', wsSession='<>', wsMsg='<>')", broadcast, wsSession, wsMsg );
        Object payload = wsMsg.getPayLoad();

        IWebSocketMessageInterceptor interceptor = interceptorsMap.get(
                IdConverter.convert( wsMsg.getContext().getEventId() )
        );

        if (interceptor != null) {

            Session session = securityService.getSessionByUsername( wsSession.getUserPrincipal().getUsername() );
            if (session != null) {
                // Copies the current logging correlation id into the shared message context before
                // the interceptor runs; the same context object is reused in the rewritten
                // message.
                wsMsg.getContext().setCorrelationId( LoggerContextInjector.getLogContextValue( LoggerContextInjector.Fields.CORRELATION_ID ) );
                try {
                    SessionHolder.setSession( session );
                    Map<String, Object> context = wsMsg.getContext().getCustomContext();
                    Object interceptedPayload = interceptor.intercept( payload, context );
                    wsSession.sendMessage( new WebSocketMessage( wsMsg.getContext(), interceptedPayload ) );
                } finally {
                    // Clears the thread's session context even when the interceptor or the send
                    // throws, so the recipient's session does not leak to whatever this thread
                    // does next.
                    SessionHolder.clearContext();
                }
            }
        } else {
            wsSession.sendMessage( wsMsg );
        }
        LOG.traceExit( "sendWebSocketMessage returns", null );
    }

    /**
     * Counts live sessions among those chosen by caller; dead ones are collected during the walk
     * and removed only after it, so the map is not changed while being iterated.
     */
    private int activeSessionCountHelper(IWebSocketSessionHandlerCaller caller) {
        LOG.trace( "activeSessionCountHelper(caller='<>')", caller );
        AtomicInteger count = new AtomicInteger();
        ArrayList<WebSocketSession> deadSessions = new ArrayList<>();

        caller.call( (url, userName, session1) -> {
            if (!session1.isSessionAlive( this )) {
                deadSessions.add( session1 );
            } else {
                count.incrementAndGet();
            }
        } );

        for (final WebSocketSession session : deadSessions) {
            removeSession( session );
        }

        return LOG.traceExit( "activeSessionCountHelper returns '<>'", count.get() );
    }

    /**
     * Hands WebSocketSession.close a function that submits its command to the IAsyncExecutor bean
     * under this manager's org id.
     */
    private void close(WebSocketSession session, final CloseReason.CloseCode closeCode, final String reasonPhrase) {
        LOG.trace( "close(session='<>', closeCode='<>', reasonPhrase='<>')", session, closeCode, reasonPhrase );
        // close runs through the async executor
        session.close( cmd -> SpringApplicationContext.getBean( IAsyncExecutor.class ).execute( orgId, cmd ), closeCode, reasonPhrase );

        LOG.traceExit( "close returns", null );
    }

    /**
     * Clears the static active flag shared by all managers.
     */
    private static final void inactivate() {
        LOG.trace( "inactivate()" );
        active = false;
        LOG.info( "active? " + active );
        LOG.traceExit( "inactivate returns", null );
    }

    /**
     * Closes every local session of this manager under each url with the reason "Server Shutting
     * down", which is not a forced reason, so CANNOT_ACCEPT is used; the sessions stay in
     * sessionMap.
     */
    private void close() {
        LOG.trace( "close()" );

        // Get all urls from the session map
        final Set<String> keys = sessionMap.urlMap.keySet();

        // Close each session of each url
        for (final String key : keys) {
            sessionMap.iterateAllSessionsByUrl( key, ( url, userName, session) -> {
                closeWebSocketSession( session, "Server Shutting down" );
            } );
        }
        LOG.traceExit( "close returns", null );
    }

    /**
     * Clears the active flag, then closes the sessions of every registered manager, one
     * organisation after another.
     */
    private static void shutdown() {
        LOG.trace( "shutdown()" );
        LOG.info( "WebSocketSessionManager.onShutdown()" );
        inactivate();
        if (sessionManagers.isEmpty()) {
            LOG.traceExit( "shutdown returns", null );
            return;
        }
        synchronized (sessionManagers) {
            for (Map.Entry<Long, WebSocketSessionManager> entry : sessionManagers.entrySet()) {
                Long orgId = entry.getKey();
                WebSocketSessionManager mgr = entry.getValue();
                LOG.info( "Shutting down WerbSocketMaanger for Org {}", orgId );
                mgr.close();
            }
        }
        LOG.traceExit( "shutdown returns", null );
    }

    // IShutdownListener Implementation

    @Override
    public int getPriority() {
        LOG.debug( "getPriority()" );
        return LOG.debugExit( "getPriority returns '<>'", 2147483607 );
    }

    @Override
    public boolean isSynchronous() {
        LOG.debug( "isSynchronous()" );
        return LOG.debugExit( "isSynchronous returns '<>'", true );
    }

    /**
     * The timestamp is not used; since shutdown is static, a call on any one manager closes the
     * sessions of every organisation.
     */
    @Override
    public void onShutdown(long timestamp) {
        LOG.debug( "onShutdown(timestamp='<>')", timestamp );
        shutdown();
        LOG.debugExit( "onShutdown returns", null );
    }

    /**
     * Returns null for a tenant id that no registered user has carried.
     */
    public static Long getVCCOrgID(Long sccTenantId) {
        LOG.debug( "getVCCOrgID(sccTenantId='<>')", sccTenantId );
        return LOG.debugExit( "getVCCOrgID returns '<>'", orgIdMap.get( sccTenantId ) );
    }

    @Override
    public String toString() {
        return "[WebSocketSessionManager orgId:" + orgId + "]";
    }

    /**
     * Exposes the live session map itself; callers that change it bypass the per-user lock and the
     * store updates done here.
     */
    public WebSocketMultiKeyMap getSessionMap() {
        LOG.debug( "getSessionMap()" );
        return LOG.debugExit( "getSessionMap returns '<>'", sessionMap );
    }

    public SynchronizeManager getSynchronizeManager() {
        LOG.debug( "getSynchronizeManager()" );
        return LOG.debugExit( "getSynchronizeManager returns '<>'", synchronizeManager );
    }

    public void setSynchronizeManager(SynchronizeManager synchronizeManager) {
        LOG.debug( "setSynchronizeManager(synchronizeManager='<>')", synchronizeManager );
        this.synchronizeManager = synchronizeManager;
        LOG.debugExit( "setSynchronizeManager returns", null );
    }

    public long getOrgId() {
        LOG.debug( "getOrgId()" );
        return LOG.debugExit( "getOrgId returns '<>'", orgId );
    }

    public long getSocketCount() {
        LOG.debug( "getSocketCount()" );
        return LOG.debugExit( "getSocketCount returns '<>'", sessionMap.getCount() );
    }

    /**
     * Lets the send and count helpers share one body while each caller chooses which sessions are
     * visited: by url, by user name, or by user name and url.
     */
    private interface IWebSocketSessionHandlerCaller {
        void call(IWebSocketSessionIteratorHandler handler);
    }

    /**
     * Checks the local sessions for wsKey and url against the calling thread's token. Dead and
     * superseded sessions are removed along with their store records. Returns true when at least
     * one live session carries that token. Example: one dead match and one live match with the
     * caller's token give count 1 and return true after removing the dead one.
     */
    public boolean checkSession(String url, String username, String wsKey, boolean lock) {
        LOG.debug( "checkSession(url='<>', username='<>', wsKey='<>', lock='<>')", url, username, wsKey, lock );
        List<WebSocketSession> sessionsToRemove = new ArrayList<>();
        List<WebSocketSession> forciblySessionsToRemove = new ArrayList<>();

        Session session = SessionHolder.getSession();
        // With no thread session the token is "", which never equals a stored token, so every live
        // matching session is force-closed and the method returns false.
        String tokenId = session == null ? "" : session.getTokenId();

        AtomicInteger count = new AtomicInteger( 0 ); // there should be one session on this host timer +/- may create other session in between.
        sessionMap.iterateAllSessionsByUserName( username, (url1, userName1, wsSessionPrev) -> {

            if (wsSessionPrev.getWsKey().equals( wsKey ) && (url1.equals( url ))) {

                if (!wsSessionPrev.isSessionAlive( this )) {
                    sessionsToRemove.add( wsSessionPrev );
                } else if (!StringUtils.equals( tokenId, wsSessionPrev.getTokenId() )) {
                    LOG.warn( PREVIOUS_WS_OPEN_LOG, userName1, url1, wsKey );
                    // previous session was not closed by next session is already opened
                    forciblySessionsToRemove.add( wsSessionPrev );
                } else {
                    count.incrementAndGet();
                }
            }
        } );

        // Nothing was removed and no live session matched: every record this host holds for the
        // wsKey and url is dropped from the store, since no local socket backs it.
        if (forciblySessionsToRemove.isEmpty() && sessionsToRemove.isEmpty()) {
            // if we do not remove anything....
            if (count.get() == 0) {
                // we did not find local connection - want to remove from distributed HashMap
                WebSocketUserConnectionsInfo wsPerUser = (WebSocketUserConnectionsInfo) websocketConnectionsStore.get( username );
                if (wsPerUser != null) {
                    wsPerUser.removeConnections( wsKey, url, RabbitMQUtils.getLocalHostName() );
                    websocketConnectionsStore.put( username, wsPerUser );
                }
            }
        } else {
            // The user's entry is read once, each removed session's record is taken out by its own
            // token, and the entry is written back a single time at the end.
            WebSocketUserConnectionsInfo wsPerUser = (WebSocketUserConnectionsInfo) websocketConnectionsStore.get( username );

            for (WebSocketSession removableSession : forciblySessionsToRemove) {
                removeSession( removableSession, SESSION_WAS_CLOSED_LOG );
                // Without a store entry the local sessions are still removed; only the record
                // clean-up is skipped.
                if (wsPerUser == null) {
                    continue;
                }
                String tokenId1 = removableSession.getTokenId();
                wsPerUser.removeConnection(
                        wsKey, url,
                        tokenId1, RabbitMQUtils.getLocalHostName(),
                        this.farmInfoService.getFarmId(), this.farmInfoService.getDataCenterId()
                );
            }
            for (WebSocketSession removableSession : sessionsToRemove) {
                removeSession( removableSession );
                if (wsPerUser == null) {
                    continue;
                }
                String tokenId1 = removableSession.getTokenId();
                wsPerUser.removeConnection(
                        wsKey, url,
                        tokenId1, RabbitMQUtils.getLocalHostName(),
                        this.farmInfoService.getFarmId(), this.farmInfoService.getDataCenterId()
                );
            }
            if (wsPerUser != null) {
                websocketConnectionsStore.put( username, wsPerUser );
            }
        }

        return LOG.debugExit( "checkSession returns '<>'", count.get() >= 1 );
    }

}
