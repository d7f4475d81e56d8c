/*
 * Reports websocket connection counts as server stat counters, rebuilt on every call from the
 * static WebSocketSessionManager map: one counter per org, named "org.websockets." plus the orgId,
 * a server-wide total and the number of org managers.
 */
package com.syratec.svc.base.websocket;

import com.syratec.core.serverstat.IServerCounterAgent;
import com.syratec.core.serverstat.IServerStatCounter;
import com.syratec.core.serverstat.ServerStatCounter;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Returns websocket counters;
 */
public class WebSocketServerCounterAgent implements IServerCounterAgent {
	private static final ILogger LOG = Log4jLogger.build(WebSocketServerCounterAgent.class);
	public WebSocketServerCounterAgent() {
		LOG.info("WebSocketServerCounterAgent initialized");
	}
	@Override
	public Map<String, IServerStatCounter> getCounters() {
		LOG.debug("getCounters");
		ConcurrentHashMap<Long, WebSocketSessionManager> sessionManagers = WebSocketSessionManager.sessionManagers;
		AtomicLong allCount = new AtomicLong(0); // total count of all connections
		Map<String, IServerStatCounter> counters = new ConcurrentHashMap<>();
		// A parallel stream runs the lambda on several threads, which is why the total is an
		// AtomicLong and the result a ConcurrentHashMap; orgs with 3 and 5 sockets give a total of
		// 8.
		sessionManagers.values().parallelStream().forEach(sessMgr -> {
			String counterName = "org.websockets." + sessMgr.getOrgId(); // org specific
			long socketCount = sessMgr.getSocketCount(); // org specific
			counters.put(counterName, new ServerStatCounter(counterName, socketCount));
			allCount.addAndGet(socketCount); // adding count to the total counter
		});
		counters.put("server.websockets", new ServerStatCounter("server.websockets", allCount.get()));
		// Counts the managers in the map, including ones with zero sockets, and reads the map
		// again after the stream, so it can differ if the map changed meanwhile.
		counters.put("server.websockets.orgs", new ServerStatCounter("server.websockets.orgs", sessionManagers.size()));
		if (LOG.isDebugEnabled()) {
			LOG.debug("getCounters counters:" + String.valueOf(counters));
		}
		return counters;
	}
}
