/*
 * Manages the lifecycle of websocket connections. On open it resolves the user's session from the
 * websocket principal and takes a per-username distributed lock. Under that lock it enforces a
 * per-user, per-url connection cap, registers the session with WebSocketSessionManager and records
 * a last-used time in a health-check store. The first connection for a user and url triggers
 * asynchronous notification of mandatory listeners (priority 1); when that command completes, a
 * success event is sent and optional listeners (priority 0) are notified, while on error the
 * session is removed again, and later connections get the success event directly. Incoming "ping"
 * messages are answered with a pong, either at once or through a queue flushed by a daemon timer
 * when the session's ping rate is exceeded; on close the session is unregistered under the same
 * lock, and listeners are told once no connection remains for that user and url.
 */
package com.syratec.svc.base.websocket;

import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.async.AsyncCommand;
import com.syratec.core.async.AsyncCommandType;
import com.syratec.core.async.IAsyncCommandCallbackHandler;
import com.syratec.core.async.IAsyncExecutor;
import com.syratec.core.data.DataStoreOption;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.locks.LockHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * The manager of websocket connections
 */
public class WebSocketMgmtService {

  private static final ILogger LOG = Log4jLogger.build(WebSocketMgmtService.class);

  /**
   * Reason text of the "1010" event that sendSuccessfulConnection sends once a connection is
   * accepted.
   */
  public static final String SUCCESSFUL_CONNECTION_EVENT_REASON = "Successful WebSocket Connection";

  /**
   * processMessage compares against this with Objects.equals, so only the exact lowercase payload
   * gets a pong; every other message is ignored.
   */
  private static final String PING_MSG_PAYLOAD = "ping";

  /**
   * Thresholds for getLogLevel: a locked section shorter than 300 ms logs at DEBUG, shorter than
   * 1000 ms at INFO, and anything longer at WARN.
   */
  private static final long DEBUG_THRESHOLD_EXECUTION_TIME = TimeUnit.MILLISECONDS.toMillis(300);
  private static final long INFO_THRESHOLD_EXECUTION_TIME = TimeUnit.SECONDS.toMillis(1);

  /**
   * Each of these static collaborators starts null and is filled on first use by its getter from
   * the Spring context, then shared by all instances.
   */
  private static ISecurityService securityService;

  private static WebSocketUtil webSocketUtil;

  /**
   * Holds, per (orgId as string, username), the epoch millis of the last open or close;
   * isWebsocketExpired reads it back.
   */
  private static IComboKeyDataStore websocketHealthCheckStore;

  private static IAsyncExecutor asyncExecutor;


  /**
   * Random per-instance id, used only by toString to tell service instances apart in logs.
   */
  private final String id = UUID.randomUUID().toString();

  /**
   * Empty until initializeListeners runs on a first connection, then replaced in one assignment by
   * a sorted list. It is volatile so async commands and other threads see the new list.
   * processOnError and notifyListeners iterate whatever list is current, so before initialization
   * they reach no listener.
   */
  private volatile List<IWebsocketConnectionStateListener> listeners = new ArrayList<>();

  /**
   * Pongs held back because the session's ping rate was exceeded, keyed by session. A newer pong
   * for the same session replaces the older one, so at most one waits per session.
   */
  private Map<WebSocketSession, WebSocketMessage> postponedPongs = new ConcurrentHashMap<>();

  /**
   * Timeout in seconds handed to both listener AsyncCommands; read when each command is built, so
   * a change through the setter affects only later commands.
   */
  private int asyncTimeoutSeconds = 15;

  protected WebSocketMgmtService() {
    // A daemon timer (second argument true), so it does not keep the JVM alive. It starts
    // immediately and then repeats every WebSocketSession.MIN_DELAY_BETWEEN_PINGS to flush queued
    // pongs.
    new Timer("Postponed pongs sender", true).scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        // Iteration over a ConcurrentHashMap is weakly consistent, so processMessage can add or
        // remove entries while this loop runs without a ConcurrentModificationException.
        Iterator<Map.Entry<WebSocketSession, WebSocketMessage>> iterator = postponedPongs.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<WebSocketSession, WebSocketMessage> entry = iterator.next();
          WebSocketSession wsSession = entry.getKey();
          try {
            // Same order as the immediate path in processMessage: pingReceived first, then the
            // pong is sent.
            wsSession.pingReceived();
            wsSession.sendMessage(entry.getValue());
          }
          catch (Exception e) { }
          // The entry is removed whether sending succeeded or threw, so a queued pong is attempted
          // once and then dropped.
          iterator.remove();
        }
      }
    }, 0, WebSocketSession.MIN_DELAY_BETWEEN_PINGS);
  }

  /**
   * Resolution order: the "app_key" entry of ExecutionContext, then the app key of the user on the
   * bound session, then "F9". The final isBlank check also turns a blank user app key into "F9".
   * The Session argument is only logged.
   */
  private static String retrieveWsKey(Session session) {
    LOG.trace("retrieveWsKey(session='<>')", session);
    String wsKey = (String) ExecutionContext.get("app_key");
    if (StringUtils.isBlank(wsKey)) {
      wsKey = SessionHolder.getSession().getUser() != null ?
          SessionHolder.getSession().getUser().getAppKey() :
          "F9";
    }
    return LOG.traceExit("retrieveWsKey returns '<>'", StringUtils.isBlank(wsKey) ? "F9" : wsKey);
  }

  /**
   * Builds event code "1010" carrying the reason, user id and org id. It is used for non-first
   * connections and, for first connections, by the callback handler once the mandatory listeners
   * have finished.
   */
  private static void sendSuccessfulConnection(UserPrincipal user, WebSocketSession wsSession) {
    LOG.trace("sendSuccessfulConnection(user='<>', wsSession='<>')", user,
        wsSession);
    final WebSocketMessage successfulConnectionMessage =
        WebSocketUtil.createEventObject("1010", SUCCESSFUL_CONNECTION_EVENT_REASON,
            user.getId(), user.getOrgId());
    LOG.info("Sending connection success {}", successfulConnectionMessage);
    wsSession.sendMessage(successfulConnectionMessage);
    LOG.traceExit("sendSuccessfulConnection returns", (Void) null);
  }

  /**
   * Processes a new web socket opening event.
   *
   * It will register a new [WebSocketSession] and also verify that there are not more web socket connections by the
   * same user than the configured maximum: in case the verification fails, it throws [TooManyWebsocketConnectionsException],
   * after closing the input [websocket].
   *
   * @param websocket  the new web socket connection
   * @param config     markers that can be used for initialization purposes
   * @param url        the URL used by the websocket
   * @param userRole   the logged-in user role
   * @return the [WebSocketSession] just created, wrapping the input [websocket].
   *
   * @throws TooManyWebsocketConnectionsException if there are already [WebSocketUtil.getMaxWebSocketConnectionsPerUser] connections.
   */
  public WebSocketSession processOnOpen(String wsKey, Session websocket, EndpointConfig config, String url, UserRole userRole) {
    LOG.debug("processOnOpen(wsKey='<>', websocket='<>', config='<>', url='<>', userRole='<>')", wsKey,
        websocket, config, url, userRole);
    // Declared outside the try blocks so the outer finally can log the lock and release it
    // whatever path is taken.
    com.syratec.core.app.Session session = null;
    WebSocketSession wsSession = null;
    IF9Lock dsLock = null;
    boolean haveLock = false;
    long start = System.currentTimeMillis();
    try {
      UserPrincipal user;
      WebSocketSessionManager manager;
      try {
        // populateSession throws F9RuntimeException when the principal or session cannot be
        // resolved, which the catch below turns into a CANNOT_ACCEPT close.
        session = populateSession(websocket);

        LOG.info("Socket opened");
        user = session.getUser();
        manager = WebSocketSessionManager.getInstance();
        // The per-username lock serializes this method with processOnClose for the same user. The
        // count check, registration and the first-connection test therefore see a count no other
        // open or close is changing.
        dsLock = manager.getUserDistrubutedLock(user.getUsername());
        LockHelper.lockOrThrow(dsLock);
        haveLock = true;
        start = System.currentTimeMillis();
        // Uses the cluster-wide count. For example, with a maximum of 3 and 3 sessions already
        // open for this user and url, this throws and the new socket is closed with
        // TOO_MANY_CONNECTIONS.
        checkNumberOfWebsocketConnectionsInCluster(user.getUsername(), manager, url);
      } catch (TooManyWebsocketConnectionsException t) {
        // If there are too many web socket connections for this user, close this one and return immediately
        closeWebSocket(websocket, new CloseReason(F9WebsocketCloseCodes.TOO_MANY_CONNECTIONS, t.getMessage()));
        // Each failure closes the socket with its own close code before rethrowing. If the lock
        // was already taken, haveLock is true and the outer finally still releases it.
        throw (TooManyWebsocketConnectionsException) LOG.throwing(t);
      } catch (F9RuntimeException t) {
        closeWebSocket(websocket, new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, t.getMessage()));
        throw (F9RuntimeException) LOG.throwing(t);
      } catch (Exception t) {
        closeWebSocket(websocket, new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Unknown error"));
        // Exceptions of any other type are wrapped so callers only see F9RuntimeException or
        // TooManyWebsocketConnectionsException.
        throw (F9RuntimeException) LOG.throwing(new F9RuntimeException(t));
      }

      try {
        // A null wsKey is derived from the execution context or the session user; see
        // retrieveWsKey.
        if( wsKey == null){
          wsKey = retrieveWsKey(websocket);
        }

        // Permit only to open the websocket if the user is authorized to access to it
        wsSession = manager.registerSessionInCluster(
            websocket,
            session,
            url,
            wsKey,
            userRole.name()
        );

        // If it wasn't possible to open the websocket, we need to return immediately
        if (wsSession == null)  {
          // This return passes through both finally blocks, so the thread's session is cleared and
          // the lock released even when registration is refused.
          return LOG.debugExit("processOnOpen returns '<>'", (WebSocketSession) null);
        }

        // refresh the last used time for the user web socket
        updateWebsocketLastUsedTime(user.getOrgId(), user.getUsername());

        // If it is the first connection after zero connections for that user, find each listener, sort them, and call onOpen for each of them
        if (manager.getActiveSessionsCount(user.getUsername(), url) == 1 )  {
          initializeListeners();
          notifyListenersAboutWSOpening(session, wsSession, userRole, url);
        } else {
          sendSuccessfulConnection(user, wsSession);
        }
      }
      catch (Exception ex) {
        // A failure after the lock phase is not rethrown: the socket is closed without a reason
        // and the method returns null.
        wsSession = null;
        closeWebSocket(websocket, null);
        LOG.catching(ex);
      }
      finally {
        // Removes the session that populateSession bound to the current thread, so it does not
        // stay attached to the thread after this call.
        SessionHolder.clearContext();
      }
    } finally {
      long duration = System.currentTimeMillis() - start;
      LOG.log(getLogLevel(duration), "processing under lock {} time {}", dsLock, duration);
      // Unlock only if lockOrThrow succeeded. Unlock errors are logged rather than thrown, so they
      // cannot replace the returned session or an exception already in flight.
      if (haveLock) {
        try {
          LockHelper.unlockWithCheckingTime(dsLock);
        } catch (Exception e) {
          LOG.error("error during unlocking",  e);
        }
      }
    }
    return LOG.debugExit("processOnOpen returns '<>'", wsSession);
  }

  /**
   * Maps a duration in ms to a log level. For example, 250 gives DEBUG, 300 gives INFO (the limit
   * is exclusive), and 1000 or more gives WARN.
   */
  private static Level getLogLevel(long duration) {
    LOG.trace("getLogLevel(duration='<>')", duration);
    if(duration < DEBUG_THRESHOLD_EXECUTION_TIME){
      return LOG.traceExit("getLogLevel returns '<>'", Level.DEBUG);
    }
    if(duration < INFO_THRESHOLD_EXECUTION_TIME){
      return LOG.traceExit("getLogLevel returns '<>'", Level.INFO);
    }
    return LOG.traceExit("getLogLevel returns '<>'", Level.WARN);
  }

  /**
   * Processes a new web socket opening event.
   * No notification to listeners.
   *
   * @param websocket  the new web socket connection
   * @param url        the URL used by the websocket
   * @return the [WebSocketSession] just created, wrapping the input [websocket].
   * @throws TooManyWebsocketConnectionsException if there are already [WebSocketUtil.getMaxWebSocketConnectionsPerUser] connections.
   */
  public WebSocketSession processOnOpenDS(String wsKey, Session websocket, EndpointConfig config, String url, UserRole userRole) {
    LOG.debug("processOnOpenDS(wsKey='<>', websocket='<>', config='<>', url='<>', userRole='<>')", wsKey,
        websocket, config, url, userRole);
    WebSocketSession wsSession;
    com.syratec.core.app.Session session = null;
    UserPrincipal user;
    WebSocketSessionManager manager;
    // Same first phase as processOnOpen, but without the distributed lock and with the non-cluster
    // count. The registration below is the non-cluster variant, and neither listeners nor the
    // success event are involved.
    try {
      session = populateSession(websocket);

      user = session.getUser();
      manager = WebSocketSessionManager.getInstance();
      checkNumberOfWebsocketConnections(user.getUsername(), manager, url);
    } catch (TooManyWebsocketConnectionsException t) {
      // If there are too many web socket connections for this user, close this one and return immediately
      closeWebSocket(websocket, new CloseReason(F9WebsocketCloseCodes.TOO_MANY_CONNECTIONS, t.getMessage()));
      throw (TooManyWebsocketConnectionsException) LOG.throwing(t);
    } catch (F9RuntimeException t) {
      closeWebSocket(websocket, new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, t.getMessage()));
      throw (F9RuntimeException) LOG.throwing(t);
    } catch (Exception e) {
      closeWebSocket(websocket, new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Unknown error"));
      throw (F9RuntimeException) LOG.throwing(new F9RuntimeException(e));
    }

    try {
      if( wsKey == null){
        wsKey = retrieveWsKey(websocket);
      }

      // Permit only to open the web socket if the user is authorized to access to it
      wsSession = manager.registerSession(websocket,
          session,
          url,
          wsKey,
          userRole.name());
      // If it wasn't possible to open the web socket, we need to return immediately
      if (wsSession == null) {
        return LOG.debugExit("processOnOpenDS returns '<>'", (WebSocketSession) null);
      }
      // refresh the last used time for the user web socket
      updateWebsocketLastUsedTime(user.getOrgId(), user.getUsername());
    }
    catch (Exception e) {
      // As in processOnOpen, a failure here closes the socket without a reason and yields null
      // instead of throwing.
      wsSession = null;
      closeWebSocket(websocket, null);
      LOG.catching(e);
    }
    finally {
      SessionHolder.clearContext();
    }
    return LOG.debugExit("processOnOpenDS returns '<>'", wsSession);
  }

  /**
   * Use this method to process messages received from clients.
   *
   * This default implementation replies to a "ping" message with a "pong" message via the [WebSocketSession] corresponding
   * to the input [session].
   *
   *
   * @param message
   *            the message received
   * @param session
   *            the [Session] for which the message has been received.
   */
  public void processMessage(String message, Session session) {
    LOG.debug("processMessage(message='<>', session='<>')", message, session);
    // For a PreAuthenticatedAuthenticationToken principal this lookup also binds a session to
    // SessionHolder, which is one reason both branches below clear the context.
    UserPrincipal userPrincipal = getPrincipalFromWSSessionPrincipal(session);
    if( userPrincipal == null) {
      LOG.warn("WebSocket session has no session assigned: {}", session.getId());
      LOG.debugExit("processMessage returns", (Void) null);
      return;
    }
    // Respond with a pong when ping has been received
    if (Objects.equals(message, PING_MSG_PAYLOAD)) {
      try {
        populateLoggerContextFromUserPrincipal(userPrincipal);
        LOG.debug("Ping received");
        // create event object for pong message
        final WebSocketMessage pong = WebSocketUtil.createEventObject(String.valueOf(1202L),
            userPrincipal.getId(), userPrincipal.getOrgId(), "pong");
        // Scans every session of this user name under the org's manager, across all urls, and
        // matches by websocket id, so only the connection that sent the ping receives the pong.
        WebSocketSessionManager manager = WebSocketSessionManager.getInstance(userPrincipal.getOrgId());
        manager.getSessionMap().iterateAllSessionsByUserName(userPrincipal.getName(), (sessionUrl, userName, wsSession) -> {
          if (wsSession.getWebsocket().getId().equals(session.getId())) {
            // When the ping rate is exceeded, the pong is queued, replacing any older one, for the
            // timer to send. Otherwise any queued pong is dropped, since this immediate reply
            // answers it.
            if (wsSession.pingRateExceeded()) {
              postponedPongs.put(wsSession, pong);
            } else {
              postponedPongs.remove(wsSession);
              wsSession.pingReceived();
              wsSession.sendMessage(pong);
            }
          }
        });
      } catch (F9RuntimeException fe) {
        // F9RuntimeException propagates to the caller; any other exception is only logged, so one
        // bad session does not break message handling.
        throw (F9RuntimeException) LOG.throwing(fe);
      } catch (Exception t) {
        LOG.catching(t);
      } finally {
        SessionHolder.clearContext();
      }
    } else {
      // Non-ping messages need no work beyond clearing the thread's session.
      SessionHolder.clearContext();
    }
    LOG.debugExit("processMessage returns", (Void) null);
  }

  /**
   * Verify that there are not more web socket connections by the
   * same user than the configured maximum: in case the verification fails, it throws
   * [TooManyWebsocketConnectionsException]
   */
  private void checkNumberOfWebsocketConnections(String userName, WebSocketSessionManager manager, String url) {
    LOG.trace("checkNumberOfWebsocketConnections(userName='<>', manager='<>', url='<>')", userName,
        manager, url);
    // Example: with a maximum of 5 and 5 active sessions for this user and url, the count is >= 5,
    // so the 6th connection is refused.
    int countOfUserSessions = manager.getActiveSessionsCount(userName, url);
    // Throws when the active count for this user and url reaches or exceeds the configured maximum.
    if( countOfUserSessions >= getWebSocketUtil().getMaxWebSocketConnectionsPerUser()) {
      throw new TooManyWebsocketConnectionsException();
    }
    LOG.traceExit("checkNumberOfWebsocketConnections returns", (Void) null);
  }

  /**
   * Cluster-wide variant of the same rule. It is used by processOnOpen while the per-user lock is
   * held; processOnOpenDS uses the other variant.
   */
  private void checkNumberOfWebsocketConnectionsInCluster(String userName, WebSocketSessionManager manager, String url) {
    LOG.trace("checkNumberOfWebsocketConnectionsInCluster(userName='<>', manager='<>', url='<>')", userName,
        manager, url);
    int countOfUserSessions = manager.getActiveSessionsCountInCluster(userName, url);
    if( countOfUserSessions >= getWebSocketUtil().getMaxWebSocketConnectionsPerUser()) {
      throw new TooManyWebsocketConnectionsException();
    }
    LOG.traceExit("checkNumberOfWebsocketConnectionsInCluster returns", (Void) null);
  }

  /**
   * Initialize listeners for current node, if needed
   */
  synchronized private void initializeListeners() {
    LOG.trace("initializeListeners()");
    // Synchronized together with this emptiness test, so two concurrent first connections build
    // the list only once. If no listener beans exist, the list stays empty and the lookup repeats
    // on the next first connection.
    if( listeners.isEmpty() ) {
      List<IWebsocketConnectionStateListener> sorted = new ArrayList<>(SpringApplicationContext.getBeansOfType(IWebsocketConnectionStateListener.class));
      // Sort by descending IWebsocketConnectionStateListener.priority
      Collections.sort(sorted, new Comparator<IWebsocketConnectionStateListener>() {
        @Override
        public int compare(IWebsocketConnectionStateListener a, IWebsocketConnectionStateListener b) {
          // Arguments are swapped (b before a) to sort in descending order. For example,
          // priorities [0, 1] become [1, 0], so mandatory listeners come first.
          return Integer.compare(b.getWSConnectionStateListenerPriority(), a.getWSConnectionStateListenerPriority());
        }
      });
      // The list is swapped in one assignment rather than changed in place, so threads already
      // iterating the old list are unaffected.
      listeners = sorted;
    }
    LOG.traceExit("initializeListeners returns", (Void) null);
  }

  /**
   * Notify listeners asynchronously that a WebSocket has just been created.
   */
  private void notifyListenersAboutWSOpening(com.syratec.core.app.Session session,
      WebSocketSession wsSession, UserRole userRole, String url) {
    LOG.trace("notifyListenersAboutWSOpening(session='<>', wsSession='<>', userRole='<>', url='<>')",
        session, wsSession, userRole, url);
    // The command carries a MandatoryListenerCallbackHander. After execute returns, the outcome is
    // handled by that handler's onComplete or onError, not by this method.
    final AsyncCommand asyncCommand =
        new ListenerNotificationTask(session, getAsyncTimeoutSeconds(), wsSession, userRole, url);
    getAsyncExecutor().execute(asyncCommand);
    LOG.traceExit("notifyListenersAboutWSOpening returns", (Void) null);
  }

  /**
   * A null reason closes the socket with a plain close(). Exceptions from close are only logged,
   * so a failed close never masks the exception the caller is about to rethrow.
   */
  private void closeWebSocket(Session websocket, CloseReason closeReason) {
    LOG.trace("closeWebSocket(websocket='<>', closeReason='<>')", websocket,
        closeReason);
    try {
      if (closeReason == null) {
        websocket.close();
      } else {
        websocket.close(closeReason);
      }
    } catch (Exception t) {
      LOG.catching(t);
    }
    LOG.traceExit("closeWebSocket returns", (Void) null);
  }

  /**
   * Notifies connection listeners about an error occurred for the specified connection
   */
  public void processOnError(Throwable t, String url) {
    LOG.debug("processOnError(t='<>', url='<>')", t, url);
    // Unlike notifyListeners, listeners are called here without a per-listener catch, so an
    // exception from one listener stops the loop and reaches the caller.
    for (final IWebsocketConnectionStateListener listener : listeners) {
      listener.onError(t, url);
    }
    LOG.debugExit("processOnError returns", (Void) null);
  }


  /**
   * Processes a new connection closing event.
   */
  public void processOnClose(WebSocketSession session, CloseReason closeReason) {
    LOG.debug("processOnClose(session='<>', closeReason='<>')", session, closeReason);
    // The stored role name is turned back into the enum; Enum.valueOf throws
    // IllegalArgumentException for a name with no matching constant.
    processOnClose(session.getWebsocket(), closeReason, session.getUrl(), UserRole.valueOf(session
        .getUserRole()));
    LOG.debugExit("processOnClose returns", (Void) null);
  }

  /**
   * Copies username, user id and org id into the logging context; a null principal leaves the
   * context unchanged.
   */
  private void populateLoggerContextFromUserPrincipal(UserPrincipal principal) {
    LOG.trace("populateLoggerContextFromUserPrincipal(principal='<>')", principal);
    if (principal == null) {
      LOG.traceExit("populateLoggerContextFromUserPrincipal returns", (Void) null);
      return;
    }
    LoggerContextInjector.setLogContext(LoggerContextInjector.Fields.USERNAME, principal.getUsername());
    LoggerContextInjector.setLogContext(LoggerContextInjector.Fields.USER_ID, principal.getId());
    LoggerContextInjector.setLogContext(LoggerContextInjector.Fields.ORG_ID, principal.getOrgId());
    LOG.traceExit("populateLoggerContextFromUserPrincipal returns", (Void) null);
  }

  public void processOnClose(Session websocket, CloseReason closeReason, String url, UserRole userRole) {
    LOG.debug("processOnClose(websocket='<>', closeReason='<>', url='<>', userRole='<>')", websocket,
        closeReason, url, userRole);
    IF9Lock dsLock = null;
    boolean haveLock = false;
    long start = System.currentTimeMillis();
    try {
      // getUserPrincipal throws a 401 F9RuntimeException when no principal is found. The catch
      // below only logs it, so closing an unauthenticated socket does nothing else.
      UserPrincipal user = getUserPrincipal(websocket);

      populateLoggerContextFromUserPrincipal(user);

      LOG.info("Socket closed");

      // Uses the org-specific manager and the same per-username lock as processOnOpen, so
      // unregistering and the "still connected" test cannot interleave with an open for the same
      // user.
      WebSocketSessionManager wsSessionManager = WebSocketSessionManager.getInstance(user.getOrgId());
      dsLock = wsSessionManager.getUserDistrubutedLock(user.getUsername());
      LockHelper.lockOrThrow(dsLock);
      haveLock = true;
      start = System.currentTimeMillis();
      // cleanup sessions for that userName
      wsSessionManager.unRegisterSessionInCluster(websocket, user.getUsername(), url);

      // refresh the last used time for the user web socket
      updateWebsocketLastUsedTime(user.getOrgId(), user.getUsername());

      // If the number of total web socket connections is now zero, notify each listener that their related web socket is now closed
      if (! wsSessionManager.isUserWebSocketConnected(user.getUsername(), url)) {
        notifyListeners(listener -> listener.onClose(userRole.name(), user, url));
      }
    } catch (Exception t) {
      LOG.catching(t);
    }  finally {
      long duration = System.currentTimeMillis() - start;
      LOG.log(getLogLevel(duration), "processing under lock {} time {}", dsLock, duration);
      if (haveLock) {
        try {
          LockHelper.unlockWithCheckingTime(dsLock);
        } catch (Exception e) {
          LOG.error("error during unlocking",  e);
        }
      }
      // Clears the thread's session on every path, including when the principal lookup failed.
      SessionHolder.clearContext();
    }
    LOG.debugExit("processOnClose returns", (Void) null);
  }


  private void notifyListeners(Consumer<IWebsocketConnectionStateListener> caller) {
    LOG.trace("notifyListeners(caller='<>')", caller);
    // Iterates the current listener list; each call gets its own catch.
    for (IWebsocketConnectionStateListener listener : listeners) {
      try {
        caller.accept(listener);
      }
      catch (Exception ex) {
        // Catch any listener error so that the remaining listeners are still notified
        LOG.catching(ex);
      }
    }
    LOG.traceExit("notifyListeners returns", (Void) null);
  }

  private UserPrincipal getPrincipalFromWSSessionPrincipal(Session session) {
    LOG.trace("getPrincipalFromWSSessionPrincipal(session='<>')", session);
    // Three outcomes: a UserPrincipal is returned as is; a pre-authenticated token is resolved by
    // username through the security service; anything else, including a null session or principal,
    // yields null.
    if (session != null && session.getUserPrincipal() != null) {
      if (session.getUserPrincipal() instanceof UserPrincipal) {
        return LOG.traceExit("getPrincipalFromWSSessionPrincipal returns '<>'", (UserPrincipal) session
            .getUserPrincipal());
      } else if (session.getUserPrincipal() instanceof PreAuthenticatedAuthenticationToken) {
        PreAuthenticatedAuthenticationToken pat =
            (PreAuthenticatedAuthenticationToken) session.getUserPrincipal();
        // we expect pat to contain user name as a principal name
        ISecurityService ss = getSecurityService();
        if ((ss != null && pat != null) && StringUtils.isNotBlank(pat.getName())) {
          try {
            com.syratec.core.app.Session s = ss.getSessionByUsername(pat.getName());
            if (s != null) {
              // Binding the looked-up session to SessionHolder is a side effect callers rely on
              // (populateSession reuses it), and callers must clear it afterwards.
              SessionHolder.setSession(s);
              return LOG.traceExit("getPrincipalFromWSSessionPrincipal returns '<>'", s.getUser());
            }
          } catch (Exception e) {
            LOG.catching(e);
          }
        }
      }

      return LOG.traceExit("getPrincipalFromWSSessionPrincipal returns '<>'", (UserPrincipal) null);
    }
    return LOG.traceExit("getPrincipalFromWSSessionPrincipal returns '<>'", (UserPrincipal) null);
  }


  public UserPrincipal getUserPrincipal(Session websocket) {
    LOG.debug("getUserPrincipal(websocket='<>')", websocket);
    UserPrincipal userPrincipal;
    try {
      // The data-store option is present in ExecutionContext only during this lookup and is
      // removed in the finally block even when the lookup throws.
      ExecutionContext.put("DataStoreOption", DataStoreOption.CLEAR_NEAR_CACHE_BEFORE_GET);
      userPrincipal = getPrincipalFromWSSessionPrincipal(websocket);
      if (userPrincipal == null) {
        throw new F9RuntimeException(401L, "User Not authenticated");
      }
    }finally {
      ExecutionContext.clearContext("DataStoreOption");
    }
    return LOG.debugExit("getUserPrincipal returns '<>'", (UserPrincipal) userPrincipal);
  }

  /**
   * Reuses a session already bound to the thread, for example by the token branch of
   * getPrincipalFromWSSessionPrincipal. Otherwise it fetches the session by the principal's token
   * id, binds it and sets the Spring Security authentication. It throws if no session results.
   */
  private com.syratec.core.app.Session populateSession(Session websocket) {
    LOG.trace("populateSession(websocket='<>')", websocket);
    com.syratec.core.app.Session session = null;
    UserPrincipal authentication = getUserPrincipal(websocket);
    session = SessionHolder.getSession();
    if (session == null) {
      UserPrincipal principal = (UserPrincipal) authentication.getPrincipal();
      if (principal != null) {
        session = getSecurityService().getSession(principal.getTokenId());
        SessionHolder.setSession(session);
        SecurityContextHolder.getContext().setAuthentication(authentication);
      }
    }
    if (session == null) {
      throw new F9RuntimeException("No valid session found to open WebSocket Connection error");
    }
    return (com.syratec.core.app.Session) LOG.traceExit("populateSession returns '<>'", session);
  }

  /**
   * Each of these getters looks its bean up by name on first call and caches it in the static
   * field; the check is not synchronized.
   */
  private static ISecurityService getSecurityService() {
    LOG.trace("getSecurityService()");
    if (securityService == null) {
      securityService = (ISecurityService) SpringApplicationContext.getBean("securityService");
    }
    return (ISecurityService) LOG.traceExit("getSecurityService returns '<>'", securityService);
  }

  private static WebSocketUtil getWebSocketUtil() {
    LOG.trace("getWebSocketUtil()");
    if (webSocketUtil == null) {
      webSocketUtil = (WebSocketUtil) SpringApplicationContext.getBean("webSocketUtil");
    }
    return (WebSocketUtil) LOG.traceExit("getWebSocketUtil returns '<>'", webSocketUtil);
  }

  /**
   * Update the last used time for a specific user web socket
   * @param orgId Org id
   * @param username User name
   */
  protected void updateWebsocketLastUsedTime(Long orgId, String username) {
    LOG.trace("updateWebsocketLastUsedTime(orgId='<>', username='<>')", orgId, username);
    // Null org id or username skips the write. Store errors are logged and not rethrown, so they
    // never stop an open or a close.
    if (orgId == null || username == null) {
      LOG.traceExit("updateWebsocketLastUsedTime returns", (Void) null);
      return;
    }
    try {
      IComboKeyDataStore store = getWebsocketHealthCheckStore();
      if (store != null) {
        store.put(String.valueOf(orgId), username, System.currentTimeMillis());
      }
    } catch (Exception e) {
      // catch any error
      LOG.catching(e);
    }
    LOG.traceExit("updateWebsocketLastUsedTime returns", (Void) null);
  }


  private static IComboKeyDataStore getWebsocketHealthCheckStore() {
    LOG.trace("getWebsocketHealthCheckStore()");
    if (websocketHealthCheckStore == null) {
      websocketHealthCheckStore = (IComboKeyDataStore)
          SpringApplicationContext.getBean("websocketHealthCheckStore");
    }
    return LOG.traceExit("getWebsocketHealthCheckStore returns '<>'", websocketHealthCheckStore);
  }

  /**
   * Verify if a web socket has expired (i.e. its last recorded use is missing or older than the timeout)
   * Returns true if websocket has expired
   */
  public static Optional<Boolean> isWebsocketExpired(String orgId, String username, long timeout) {
    LOG.debug("isWebsocketExpired(orgId='<>', username='<>', timeout='<>')", orgId, username, timeout);
    IComboKeyDataStore wsHealthCheckStore = getWebsocketHealthCheckStore();
    if (wsHealthCheckStore == null) {
      return LOG.debugExit("isWebsocketExpired returns '<>'", Optional.empty());
    }
    Long lastPing = (Long) wsHealthCheckStore.get(orgId, username);
    return LOG.debugExit("isWebsocketExpired returns '<>'", Optional.of(
        (lastPing == null) || ((System.currentTimeMillis() - lastPing) > timeout)));
  }


  private static IAsyncExecutor getAsyncExecutor() {
    LOG.trace("getAsyncExecutor()");
    if (asyncExecutor == null) {
      asyncExecutor = (IAsyncExecutor) SpringApplicationContext.getBean("asyncExecutor");
    }
    return (IAsyncExecutor) LOG.traceExit("getAsyncExecutor returns '<>'", asyncExecutor);
  }

  public int getAsyncTimeoutSeconds() {
    LOG.debug("getAsyncTimeoutSeconds()");
    return LOG.debugExit("getAsyncTimeoutSeconds returns '<>'", (Integer) asyncTimeoutSeconds);
  }

  public void setAsyncTimeoutSeconds(int asyncTimeoutSeconds) {
    LOG.debug("setAsyncTimeoutSeconds(asyncTimeoutSeconds='<>')", asyncTimeoutSeconds);
    this.asyncTimeoutSeconds = asyncTimeoutSeconds;
    LOG.debugExit("setAsyncTimeoutSeconds returns", (Void) null);
  }

  /**
   * Notify listeners that a WebSocket has just been created.
   */
  private void notifyOptionalListenersAboutWSCreation(WebSocketSession wsSession,
      final UserRole userRole,
      final String url) {
    LOG.trace("notifyOptionalListenersAboutWSCreation(wsSession='<>', userRole='<>', url='<>')", wsSession,
        userRole, url);
    final AsyncCommand asyncCommand = new AsyncCommand(SessionHolder.getSession(), getAsyncTimeoutSeconds(), null, AsyncCommandType.WEB_SOCKET_OPTIONAL_LISTENERS) {
      @Override
      public void execute() {
        for (final IWebsocketConnectionStateListener listener : listeners) {
          // priority 0 marks an optional listener
          if (listener.getWSConnectionStateListenerPriority() == 0) {
            if (listener.isAvailable()) {
              try {
                // Notify optional listeners of WS opening
                listener.onOpen(userRole.name(), url);
              } catch (Exception ex) {
                LOG.catching(ex);
                listener.onError(ex, url);
              }
            }
          }
        }
      }
    };
    getAsyncExecutor().execute(asyncCommand);
    LOG.traceExit("notifyOptionalListenersAboutWSCreation returns", (Void) null);
  }

  /**
   * Looks the bean up from the Spring context on each call; nothing is cached.
   */
  public static WebSocketMgmtService getService() {
    LOG.debug("getService()");
    return (WebSocketMgmtService) LOG.debugExit("getService returns '<>'",
        (WebSocketMgmtService) SpringApplicationContext.getBean("websocketMgmtService"));
  }

  // Implementation of {@link AsyncCommand} that notifies all mandatory listeners
  private class ListenerNotificationTask extends AsyncCommand {
  
    /**
     * Inner (non-static) class so execute can read the enclosing service's current listener list;
     * the fields keep what onOpen needs.
     */
    final WebSocketSession wsSession; 
    final UserRole userRole; 
    final String url; 
    
    public ListenerNotificationTask(
        com.syratec.core.app.Session session,
        int timeoutInSeconds,
        final WebSocketSession wsSession,
        final UserRole userRole,
        final String url) {
      // The callback handler receives the enclosing instance so that, on completion, it can send
      // the success event and notify optional listeners.
      super(session, timeoutInSeconds,
          new MandatoryListenerCallbackHander(
              wsSession,
              url,
              userRole,
              WebSocketMgmtService.this
          ), AsyncCommandType.WEB_SOCKET_MANDATORY_LISTENERS);
      this.wsSession = wsSession;
      this.userRole = userRole;
      this.url = url;
    }

    @Override
    public void execute() {
      // Only priority-1 listeners are called, in list order. The first one that is unavailable or
      // throws raises WSOpenNotificationFailedException, and the remaining mandatory listeners are
      // not called.
      boolean listenerAvailable = true;
      for (final IWebsocketConnectionStateListener listener : listeners) {
        // priority 1 marks a mandatory listener
        if (listener.getWSConnectionStateListenerPriority() == 1) {
          LOG.debug("AsyncCommand.run Invoking listener:" + listener);
          listenerAvailable = listener.isAvailable();
          if( !listenerAvailable ) {
            throw new WSOpenNotificationFailedException(listener.getName());
          }
          try {
            listener.onOpen(userRole.name(), url);
          }
          catch (Exception ex) {
            LOG.catching(ex);
            throw new WSOpenNotificationFailedException(listener.getName(), ex);
          }
        }
      }
    }
  
  }

  /**
   * Logs its message at WARN on construction, so every mandatory-listener failure is logged once
   * even though the callback handler then returns without further action for this type.
   */
  private static class WSOpenNotificationFailedException extends F9RuntimeException {
    protected  WSOpenNotificationFailedException (String listenerName, Throwable cause) {
      super("Mandatory listener " + listenerName + " is not available to connect.", cause);
      LOG.warn(getMessage());
    }
    protected WSOpenNotificationFailedException (String listenerName) {
      super("Mandatory listener " + listenerName + " is not available to connect.");
      LOG.warn(getMessage());
    }
  }

  private static class MandatoryListenerCallbackHander implements IAsyncCommandCallbackHandler {

    /**
     * Held weakly so the handler does not keep the service reachable; if it has been collected,
     * the listener steps are skipped with a warning.
     */
    private final WeakReference<WebSocketMgmtService> wsMgmtService;
    private final WebSocketSession wsSession;
    private final String url;
    private final UserRole userRole;
  
    public MandatoryListenerCallbackHander(
        final WebSocketSession wsSession,
        final String url,
        final UserRole userRole,
        final WebSocketMgmtService wsMgmtService) {
      this.wsSession = wsSession;
      this.url = url;
      this.userRole = userRole;
      this.wsMgmtService = new WeakReference<>(wsMgmtService);
    }

    @Override
    public void onError(AsyncCommand command, boolean rejected, Throwable t) {
      LOG.warn("callbackHandler AsyncCommand.onError rejected:" + rejected + " command: " + command, t);
      // Only when the command had a session and a wsSession was registered is the registration
      // undone with removeSession. A WSOpenNotificationFailedException stops there; any other
      // error is also sent to every listener's onError, with no per-listener catch.
      if (command.getSession() != null && wsSession != null) {
        // If we got errors/rejection and the sessions was registered we need to unregister it
        WebSocketSessionManager.getInstance().removeSession(wsSession, "Unexpected Error");
        if (t instanceof WSOpenNotificationFailedException) {
          // This is a 'predictable' error
          return;
        }
        // Now notify listeners about an error
        WebSocketMgmtService wsService = wsMgmtService.get();
        if (wsService != null) {
          for (IWebsocketConnectionStateListener listener : wsService.listeners) {
            listener.onError(t, url);
          }
        } else {
          LOG.warn("WebSocketService has been GCed");
        }
      }
    }
  
    @Override
    public void onComplete(AsyncCommand command) {
      // Runs only after all mandatory listeners succeeded. The success event is sent first, then
      // optional listeners are notified asynchronously.
      LOG.info("callbackHandler AsyncCommand.onComplete " + command);
      // Send connection successful message after the listeners have been notified
      sendSuccessfulConnection(command.getUser(), wsSession);
      // Notify optional listeners of new websocket
      WebSocketMgmtService wsService = wsMgmtService.get();
      if (wsService != null) {
        wsService.notifyOptionalListenersAboutWSCreation(wsSession, userRole, url);
      } else {
        LOG.warn("WebSocketService has been GCed");
      }
    }
  
  }

  @Override
  public String toString () {
    // Shows the per-instance random id, which is what the lock-timing logs and debug output print
    // for this service.
    return "WebSocketService:" + id;
  }
}
