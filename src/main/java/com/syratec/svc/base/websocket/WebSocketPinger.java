/*
 * Keeps websocket sessions alive by pinging every session of every org on a fixed schedule. The
 * first init() in the JVM creates a static one-thread scheduler that runs a Pinger every
 * pingFrequencySeconds. Each run walks all WebSocketSessionManager instances and queues one
 * PingRunner per session on a fresh four-thread pool, then blocks until the pool finishes or times
 * out. A runner loads the stored session for the principal's token, then takes one of three paths.
 * If the session is alive, it refreshes TTLs and records the ping time in the health-check store.
 * If the session is not alive, it closes it through WebSocketMgmtService. If the stored session is
 * gone, it closes it through the manager.
 */
package com.syratec.svc.base.websocket;

import com.syratec.core.app.Session;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.websocket.CloseReason;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class WebSocketPinger {
	private static final ILogger LOG = Log4jLogger.build(WebSocketPinger.class);
	/**
	 * Size of the pool each tick creates, so at most four sessions are pinged at the same time.
	 */
	private static final Integer NUM_THREADS = 4;
	@Resource(name = "asyncMonitor")
	private IAsyncMonitor asyncMonitor;
	private IComboKeyDataStore websocketHealthCheckStore;
	/**
	 * Serves as both the initial delay and the period, and plus 20 as the pool wait: with 60 the
	 * first tick runs after 60s and each tick waits up to 80s for its runners.
	 */
	private long pingFrequencySeconds = 60;

	@PostConstruct
	public void init() {
		LOG.debug("init()");
		// The lock and the scheduler are both static, so only the first instance to run init()
		// schedules the job, and that instance's injected services are the ones the runners use.
		synchronized (lockForInitToGetRidOfFindBugs) {
			if (scheduler == null) {
				scheduler = asyncMonitor.createScheduledExecutorService(1, "ws-pinger");
				// Creating a Pinger here ties it to this instance, which is how PingRunner reaches
				// securityService, the licence stores and webSocketMgmtService.
				final Runnable pingRunner = () -> {
					LOG.trace("Runnable.pingRunner.run sessionManager size:{}", WebSocketSessionManager.sessionManagers.size());
					new Pinger().ping(WebSocketSessionManager.sessionManagers);
				};
				LOG.info("PingRunner scheduleAtFixedRate {} seconds", pingFrequencySeconds);
				scheduler.scheduleAtFixedRate(pingRunner, pingFrequencySeconds, pingFrequencySeconds, TimeUnit.SECONDS);
			}
		}
		LOG.debugExit("init returns", null);
	}

	public IComboKeyDataStore getWebsocektHealthCheckStore() {
		LOG.debug("getWebsocektHealthCheckStore()");
		// Falls back to a by-name bean lookup when setter injection has not filled the field, and
		// caches the result.
		if (websocketHealthCheckStore == null) {
			websocketHealthCheckStore = (IComboKeyDataStore)SpringApplicationContext.getBean("websocketHealthCheckStore");
		}
		return LOG.debugExit("getWebsocektHealthCheckStore returns '<>'", websocketHealthCheckStore);
	}

	@Resource(name = "websocketHealthCheckStore")
	public void setWebsocketHealthCheckStore(IComboKeyDataStore websocektHealthCheckStore) {
		LOG.debug("setWebsocketHealthCheckStore(websocektHealthCheckStore='<>')", websocektHealthCheckStore);
		this.websocketHealthCheckStore = websocektHealthCheckStore;
		LOG.debugExit("setWebsocketHealthCheckStore returns", null);
	}

	public ISecurityService getSecurityService() {
		LOG.debug("getSecurityService()");
		return LOG.debugExit("getSecurityService returns '<>'", securityService);
	}

	@Resource(name = "securityService")
	public void setSecurityService(ISecurityService securityService) {
		LOG.debug("setSecurityService(securityService='<>')", securityService);
		this.securityService = securityService;
		LOG.debugExit("setSecurityService returns", null);
	}

	private static ScheduledExecutorService scheduler; // lazy initialized once per JVM
	private ISecurityService securityService;
	@Resource(name = "sightCallLicencedUsers")
	private IComboKeyDataStore sightCallLicencedUsers;
	@Resource(name = "webAnalyticsLicencedUsersStore")
	private IComboKeyDataStore webAnalyticslicencedUsers;
	private static Object lockForInitToGetRidOfFindBugs = new Object();
	@Resource(name = "webSocketDisconnectMonitor")
	private WebsocketSessionDisconnectMonitor disconnectMonitor;
	@Resource(name = "websocketMgmtService")
	private WebSocketMgmtService webSocketMgmtService;

	private class Pinger {
		class PingRunner implements Runnable {
			/**
			 * The session to ping and the manager that owns it, fixed when the runner is queued.
			 */
			WebSocketSession session;
			WebSocketSessionManager manager;

			PingRunner(WebSocketSession session, WebSocketSessionManager manager) {
				LOG.trace("Pinger", session, manager);
				this.session = session;
				this.manager = manager;
			}

			// touches the session and licence stores so their TTLs are refreshed
			private void refreshTTL(Session session) {
				// Each touch is wrapped on its own, so a failure in one store does not skip the
				// others; the values the get calls return are discarded.
				gracefullRefreshTTL(() -> securityService.refreshSessionStoresTTL(session));

				if (sightCallLicencedUsers != null) {
					gracefullRefreshTTL(() -> sightCallLicencedUsers.get(session.getDomainId(), session.getTokenId()));
				}
				if (webAnalyticslicencedUsers != null) {
					gracefullRefreshTTL(() -> webAnalyticslicencedUsers.get(session.getDomainId(), session.getTokenId()));
				}
			}

			/**
			 * Logs and swallows RuntimeException only; checked exceptions cannot arise from
			 * Runnable.run.
			 */
			private void gracefullRefreshTTL(Runnable cmd) {
				try {
					cmd.run();
				} catch (RuntimeException e) {
					LOG.catching(e);
				}
			}

			@Override
			public void run() {
				LOG.trace("Pinger.run");
				try {
					UserPrincipal prin = session.getUserPrincipal();
					// Sessions without a principal are skipped, not closed.
					if (prin == null) {
						LOG.trace("No websocket session or valid userprincipal in session to ping exiting.");
						return;
					}
					// Serializes the ping with any other code that synchronizes on the same
					// session object.
					synchronized (session) {
						Session sessionFromAerospike = securityService.getSession(prin.getTokenId());
						// A null stored session means the token no longer exists, which is treated
						// as a logout.
						if (sessionFromAerospike != null) {
							String orgId = String.valueOf(prin.getOrgId());
							String username = session.getUserName();
							LOG.trace("Sending websocket ping orgId:{} username:{}", orgId, username);
							// The second argument is true only when the manager ignores pings for
							// anonymous users and this principal is anonymous.
							if (session.isSessionAlive(manager, (manager.isIgnorePingForAnonUsers() && prin.isAnnonymousUser()))) {
								refreshTTL(sessionFromAerospike);
								Long pingTime = new Long(System.currentTimeMillis());
								if (getWebsocektHealthCheckStore() != null) {
									LOG.trace("websocketHealthCheckStore() update ping time orgId:{} username:{} pingTime: {}", orgId, username,
											pingTime);
									// The getter above has just set the field, so it is used
									// directly; the store is keyed by orgId and username and holds
									// epoch milliseconds.
									websocketHealthCheckStore.put(orgId, username, pingTime);
								} else {
									LOG.error("Could not update last ping time. This could cause user to force logout. orgId:{} username:{} pingTime:{}", orgId,
											username, pingTime);
								}
							} else {
								webSocketMgmtService.processOnClose(session, new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, "closed by pinger"));
							}
						} else {
							LOG.trace("{} User already logged out", prin.getUsername());
							manager.closeSession(prin.getUsername(), "User already logged out");
						}
					} // synchronized
				} catch (Exception ex) {
					LOG.catching(ex);
					webSocketMgmtService.processOnClose(session, new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, "closed by pinger"));
				}
			}
		} // PingRunner class

		// this method iterates over all websocket sessions across all orgs
		// and sends heartbeat to each one
		void ping(Map<Long, WebSocketSessionManager> sessionManager) {
			// A new pool is built for every tick rather than reused.
			ExecutorService executor = Executors.newFixedThreadPool(WebSocketPinger.NUM_THREADS, new CustomizableThreadFactory("ws-pinger-runner-"));
			final Collection<WebSocketSessionManager> managers = sessionManager.values();
			LOG.trace("webSocketSessionManagers to ping, count: {}", managers.size());
			if (managers.isEmpty()) {
				LOG.trace("There are NO webSocketSessionManagers found to run websocket pinger.");
				return;
			}
			for (WebSocketSessionManager manager : managers) {
				LOG.trace("Trying to schedule webSocketSessions from {}", manager);
				// Each session found for any URL gets its own runner on the pool.
				manager.getSessionMap().iterateAllSessionsByAllUrl((url, userName, session) -> {
					executor.execute(new PingRunner(session, manager));
				});
			} // for managers

			// The tick thread blocks here, and because the scheduler has a single thread, the next
			// tick cannot start until this wait ends.
			asyncMonitor.shutdownExecutorService(executor, pingFrequencySeconds + 20L);

			StringBuilder sb = new StringBuilder("numOfWsSessions: ");
			// Produces one entry per org key, for example "numOfWsSessions: 7:3, 9:5, ".
			sessionManager.entrySet().forEach(e -> sb.append(e.getKey()).append(":").append(e.getValue().getSessionMap().counter.intValue()).append(", "));
			LOG.info(sb.toString());
		}
	}
}
