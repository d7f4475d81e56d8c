/*
 * Keeps named server counters in one shared map, creating a counter on first use of its name, and
 * publishes them over JMX. After initialize loads every IServerCounterAgent bean, a scheduled task
 * merges each agent's counters into the map and then copies the map's counters into the
 * ServerCounters bean registered with the platform MBean server.
 */
package com.syratec.core.serverstat;

import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.db.EntityUtil;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.util.Utils;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerStatCounterMgr implements IServerStatCounterMgr, IBeanInitProcessor {
	private static final Logger LOG = LogManager.getLogger(ServerStatCounterMgr.class);

	/**
	 * A ConcurrentHashMap because callers and the parallel streams use it at once; it rejects null
	 * keys and values, so a null name inside an agent's map throws NullPointerException.
	 */
	final   Map<String, IServerStatCounter> counterMap     = new ConcurrentHashMap<>();
	protected List<IServerCounterAgent> counterAgents = new ArrayList<>();

	@Resource
	protected ServerCounters serverCounters;

	@Resource
	protected IAsyncMonitor asyncMonitor;

	// Set in Spring
	@Resource(name = "clusterRole")
	private String clusterRole;

	@Resource(name = "entityUtil")
	private EntityUtil entityUtil;

	protected ScheduledExecutorService scheduler;
	protected int schedulerThreadPoolSize = 2;
	protected int schedulerRunIntervalSecs = 30;

	public void initialize() {
		// When the jmxEnabled setting is false nothing below runs: no agents, no scheduler and no
		// MBean.
		if (!isJMXEnabled()) {
			LOG.info("ServerStatCounterMgr.jmxEnabled is not enabled.");
			return;
		}
		LOG.info("initialize");
		synchronized (counterAgents) {
			// A non-empty agent list means initialize already ran, so a repeated call stops here
			// instead of adding the agents again and starting a second scheduler.
			if (!counterAgents.isEmpty()) {
				return;
			}

			var map = SpringApplicationContext.getBeansMapOf(IServerCounterAgent.class);
			counterAgents.addAll(map.values());
			map.values().parallelStream().forEach(agent -> LOG.info("Registered IServerCounterAgent: {}", agent));
		}
		LOG.info("Initialized IServerCounterAgents: {} agents: {}", counterAgents.size(), counterAgents);

		schedulerThreadPoolSize = entityUtil.getInt("ServerStatCounterMgr.schedulerThreadPoolSize", schedulerThreadPoolSize);
		schedulerRunIntervalSecs = entityUtil.getInt("ServerStatCounterMgr.schedulerRunIntervalSecs", schedulerRunIntervalSecs);

		initScheduler();

		registerMBean();
	}

	private boolean isJMXEnabled() {
		// Without an entityUtil the setting cannot be read, so JMX counts as enabled.
		if (entityUtil != null) {
			return entityUtil.getBoolean("ServerStatCounterMgr.jmxEnabled", true);
		} else {
			return true;
		}
	}

	private void initScheduler() {
		LOG.info("initScheduler schedulerThreadPoolSize: {} schedulerRunIntervalSecs: {}", schedulerThreadPoolSize, schedulerRunIntervalSecs);
		scheduler = asyncMonitor.createScheduledExecutorService(schedulerThreadPoolSize, "ServerStatCounterMgr");
		// The first run comes one interval after scheduling, then every interval: with the default
		// 30 the task runs at 30, 60, 90 seconds.
		scheduler.scheduleAtFixedRate(() -> {
			LOG.info("Collecting Counters");
			// Exceptions are caught because a scheduleAtFixedRate task that throws gets no further
			// runs.
			try {
				collectCounters();
				populateServerCounters();
			}
			catch (Exception e) {
				LOG.error("Error running F9ServerStatCounterMgr::task" + e.getMessage(), e);
			}
		}, schedulerRunIntervalSecs, schedulerRunIntervalSecs, TimeUnit.SECONDS);
	}

	private void registerMBean() {
		LOG.info("Registering MBean Server");
		ObjectName objectName = null;
		try {
			objectName = getObjectName();
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			server.registerMBean(serverCounters, objectName);
			LOG.info("Registered MBean Server objectName:" + objectName);
		}
		catch (InstanceAlreadyExistsException iaee) {
			LOG.info("MBean already exists {}", objectName);
		} catch( Exception e) {
			LOG.fatal("Unable to register MBean Server", e);

		}
	}

	private ObjectName getObjectName() throws MalformedObjectNameException {
		// A cluster role of web gives the name webMonitor; with no role the current milliseconds
		// make the name differ between calls.
		return new ObjectName("com.syratec.core.server.monitor:type=basic,name=" + (clusterRole == null ? "f9-foundation" + System.currentTimeMillis() : clusterRole) + "Monitor");
	}

	private void collectCounters() {
		LOG.info("collectCounters");
		counterAgents.parallelStream().forEach(agent -> {
			try {
				// A single counter replaces any entry of the same name, and the agent's map is put
				// in afterwards, so its entries win on duplicate names.
				if(agent.getCounter() != null){
					LOG.trace("adding counter: {} ", agent.getCounter() );
					setCounter(agent.getCounter());
				}
				if( agent.getCounters() != null){
					LOG.trace("adding counters: {}", agent.getCounters());
					setCounters(agent.getCounters());
				}
			}
			catch (Exception e) {
				LOG.error("F9ServerStatCounterMgr::agent-task" + e.getMessage(), e);
			}
		});
	}

	private void populateServerCounters() {
		LOG.info("populateServerCounters");
		// Each counter is wrapped in a new ServerCounter and added under its name, replacing the
		// previous run's entry; entries are not removed here.
		counterMap.values().parallelStream().forEach(statCounter -> {
			try{
				serverCounters.addCounter(new ServerCounter(statCounter));
			}catch (Exception e){
				LOG.error("Populating ServerCounters"+e.getMessage(), e);
			}
		});
		LOG.info(Utils.toJSONString(serverCounters));
	}

	public long setCounter(String counter, long newValue) {
		LOG.trace("setCounter counter: {} = {}", counter, newValue);
		if (counter == null) {
			return -1;
		}
		IServerStatCounter c = counterMap.get(counter);
		// computeIfAbsent makes concurrent first calls for one name share a single counter, which
		// starts at 0.
		if (c == null) {
			c = counterMap.computeIfAbsent(counter, (k) -> { return new ServerStatCounter(counter);});
		}

		// Returns the value held before the set, so the first set of a new name returns 0.
		return c.set(newValue);
	}

	public void setCounter(IServerStatCounter counter) {
		LOG.trace("setCounter counter: {}", counter);
		if (counter == null || counter.getName() == null) {
			return;
		}
		counterMap.put(counter.getName(), counter);
	}

	public void setCounters(Map<String, IServerStatCounter> counters) {
		LOG.trace("setCounter counters: {}", counters);
		counterMap.putAll(counters);
	}

	public long incrementCounter(String counter) {
		LOG.trace("incrementCounter counter: {} ", counter);
		if (counter == null) {
			return -1;
		}
		IServerStatCounter c = counterMap.get(counter);
		if (c == null) {
			c = counterMap.computeIfAbsent(counter, (k) -> { return new ServerStatCounter(counter);});
		}
		return c.increment();
	};

	public long incrementCounter(String counter, long delta) {
		LOG.trace("incrementCounter counter: {} delta: {}", counter, delta);
		if (counter == null) {
			return -1;
		}
		IServerStatCounter c = counterMap.get(counter);
		if (c == null) {
			c = counterMap.computeIfAbsent(counter, (k) -> { return new ServerStatCounter(counter);});
		}
		// Returns the value before adding: the first call with delta 5 on a new name returns 0 and
		// leaves 5.
		return c.increment(delta);
	};

	public long decrement(String counter) {
		LOG.trace("decrement counter: {}", counter);
		if (counter == null) {
			return -1;
		}
		IServerStatCounter c = counterMap.get(counter);
		if (c == null) {
			c = counterMap.computeIfAbsent(counter, (k) -> { return new ServerStatCounter(counter);});
		}
		return c.decrement();
	};

	public long getLastUpdated(String counter) {
		if (counter == null) {
			return -1;
		}
		IServerStatCounter c = counterMap.get(counter);
		// Unlike the update methods this never creates a counter.
		if (c == null) {
			return -1;
		}
		return c.getLastUpdated();
	};

	public Map<String, IServerStatCounter> getCounters() {
		// A new map, so callers can change it without touching counterMap, but it holds the same
		// counter objects.
		return new HashMap<>(counterMap);
	}
}
