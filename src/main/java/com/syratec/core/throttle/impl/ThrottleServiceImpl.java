/*
 * Enforces rate limits on a request by gathering the active policy chain for each throttle level
 * of its key, counting the request against the chains' counters, and applying a chain's action
 * when a limit is exceeded. throttle takes each chain from the config store, or from a default map
 * built in init, then runs three phases in order. ALLOW chains are counted and then only logged.
 * DENY chains are checked with one extra request, may throw, and are then counted. SUSPEND and
 * SLOWDOWN chains are counted and may then sleep. Counters live in the throttle store, and
 * incrementCounter and decrementConcurrency update them under the instance lock.
 */
package com.syratec.core.throttle.impl;

import com.syratec.core.data.IDataStore;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.throttle.Action;
import com.syratec.core.throttle.AppliedPolicy;
import com.syratec.core.throttle.PolicyMatcher;
import com.syratec.core.throttle.RateLimit;
import com.syratec.core.throttle.RateLimitType;
import com.syratec.core.throttle.ThrottleAction;
import com.syratec.core.throttle.ThrottleContext;
import com.syratec.core.throttle.ThrottleCounter;
import com.syratec.core.throttle.ThrottleException;
import com.syratec.core.throttle.ThrottleKey;
import com.syratec.core.throttle.ThrottleLevel;
import com.syratec.core.throttle.ThrottlePolicy;
import com.syratec.core.throttle.ThrottlePolicyChain;
import com.syratec.core.throttle.ThrottlePolicyUtils;
import com.syratec.core.throttle.ThrottleUtils;
import com.syratec.core.throttle.interfaces.IThrottleService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

/**
 * This ThrottleServiceImpl class provides functionality for throttling requests by processing and enforcing throttle policies.
 * It interacts with various components such as {@link IThrottleService}, {@link ThrottleContext}, {@link ThrottlePolicyChain},
 * and {@link AppliedPolicy} to manage the application of throttle policies to incoming requests.
 * <p>
 * ThrottleServiceImpl acts as a central service for managing the throttle policies and ensuring requests comply with defined limits.
 * It handles the processing of various throttle actions such as ALLOW, DENY, SUSPEND, and SLOWDOWN, and determines which actions apply
 * based on the request's {@link ThrottleKey}. The class also provides a mechanism for setting the default throttle policy chains.
 * </p>
 * <p>
 * Key methods include:
 * <ul>
 *     <li>{@link #throttle(ThrottleKey)}: Processes the throttle policies for a given request context.</li>
 *     <li>{@link #setDefaultPolicyChains(ThrottlePolicyChain[])}: Sets the default throttle policy chains used by the service.</li>
 *     <li>{@link #decrementConcurrency(Map)}: Decrements the concurrency count for requests after processing.</li>
 * </ul>
 * </p>
 * <p>
 * Throttle policies are organized in levels, and the service evaluates policies based on the hierarchy
 * of throttle levels (global, organization-specific, user-specific, etc.). If a request exceeds a limit,
 * the corresponding action (ALLOW, DENY, SUSPEND, SLOWDOWN) is executed according to the configured policy.
 * </p>
 *
 * @see IThrottleService
 * @see ThrottleContext
 * @see ThrottlePolicyChain
 * @see AppliedPolicy
 */
public class ThrottleServiceImpl implements IThrottleService {

	private static final ILogger LOG = Log4jLogger.build(ThrottleServiceImpl.class);

	/**
	 * Action filters that throttle passes to each phase. SUSPEND and SLOWDOWN share one set
	 * because doAction handles both with the same sleep.
	 */
	private static final Set<Action> allowAction = new HashSet<>(Arrays.asList(Action.ALLOW));
	private static final Set<Action> denyAction = new HashSet<>(Arrays.asList(Action.DENY));
	private static final Set<Action> sleepActions = new HashSet<>(Arrays.asList(
		Action.SUSPEND, Action.SLOWDOWN));
	/**
	 * getTtlSeconds multiplies the policy period by this, so counters and retry times span two
	 * periods; a period of 60 count seconds gives 120.
	 */
	private static final int COUNTER_TTL_MULTIPLIER = 2;
	private static final String FREEDOM_THROTTLING_ENABLE_PROPERTY = "freedom.throttling.enable";

	/**
	 * Levels are looked up broadest first, and this order fixes the order of the chain list, so in
	 * incrementAndCheck the first exceeded chain in this order is the one acted on.
	 */
	private static final List<ThrottleLevel> orderedThrottleLevels = Arrays.asList(
		ThrottleLevel.GLOBAL, ThrottleLevel.SERVICE, ThrottleLevel.SERVICE_OPERATION,
		ThrottleLevel.ORG, ThrottleLevel.SERVICE_OPERATION_ORG,
		ThrottleLevel.USER, ThrottleLevel.SERVICE_OPERATION_ORG_USER
	);

	/**
	 * Holds policy chains keyed by ThrottleKey.key(level); throttleStore below holds
	 * ThrottleCounter objects keyed by counter key.
	 */
	@Resource(name = "throttleConfigStore")
	private IDataStore throttleConfigStore;
	@Resource(name = "throttleStore")
	private IDataStore throttleStore;

	@Resource(name = "entityUtil")
	private EntityUtil entityUtil;

	private ThrottlePolicyChain[] defaultPolicyChains;
	/**
	 * Keyed by each chain's throttled resource but read with the level key, so a default applies
	 * only where its resource string equals that key.
	 */
	protected Map<String, ThrottlePolicyChain> defaultPolicyChainMap = new ConcurrentHashMap<>();
	/**
	 * Read once in init and false unless the property is set, in which case throttle returns
	 * without doing anything.
	 */
	private boolean enable;

	@PostConstruct
	public void init() {
		LOG.debug("init()");
		enable = entityUtil.getBoolean(FREEDOM_THROTTLING_ENABLE_PROPERTY, false);
		// cacheDefaultPolicy is private and called only here, so default chains must be set before
		// init; chains set later never reach the map.
		cacheDefaultPolicy();
	}

	private void cacheDefaultPolicy() {
		LOG.trace("cacheDefaultPolicy()");
		// With no default chains the map stays empty and only stored chains apply.
		if (defaultPolicyChains == null) {
			return;
		}
		for (final ThrottlePolicyChain policyChain : defaultPolicyChains) {
			if (policyChain != null && policyChain.isActive()) {
				// Null and inactive chains are skipped, a later chain with the same resource
				// replaces an earlier one, and each stored chain is sorted by priority.
				defaultPolicyChainMap.put(policyChain.getThrottledResource(),
					ThrottleUtils.sortByPriority(policyChain));
			}
		}
	}

	@Override
	public void throttle(ThrottleKey throttleKey) throws ThrottleException {
		LOG.debug("throttle(throttleKey='<>')", throttleKey);
		if (!enable) {
			return;
		}

		// The phase order matters: a DENY that throws stops the method, so the sleep phase never
		// runs for a denied request. An empty list makes every phase a no-op.
		List<ThrottlePolicyChain> policyChains = getApplicablePolicies(throttleKey);
		//process allow policies
		incrementAndCheck(policyChains, allowAction);

		//process deny policies
		check(policyChains, denyAction, true);
		// Reached only if no deny chain threw in check. ThrottleException is unchecked, because
		// doAction calls deny without declaring it, so a denied request leaves before this line
		// and is never counted.
		increment(policyChains, denyAction);

		//process sleepActions policies
		incrementAndCheck(policyChains, sleepActions);
	}

	/**
	 * Every matching chain is counted, even after one has been found exceeded, and the check
	 * follows the increment so the current request is included. Only the first exceeded chain in
	 * level order gets its action.
	 */
	private void incrementAndCheck(List<ThrottlePolicyChain> policyChains, Set<Action> filterActions) {
		LOG.trace("incrementAndCheck(policyChains='<>', filterActions='<>')", policyChains,
			filterActions);
		ThrottlePolicyChain exceededPolicyChain = null;
		RateLimit rateLimit = null;
		for (final ThrottlePolicyChain policyChain : policyChains) {
			if (filterActions.contains(policyChain.getAction().getAction())) {
				incrementCounters(policyChain);
				// Once a chain is found exceeded, later chains are still counted but no longer
				// checked.
				if (exceededPolicyChain == null) {
					rateLimit = getRateLimit(policyChain, false);
					if (rateLimit != null) {
						exceededPolicyChain = policyChain;
					}
				}
			}
		}
		if (exceededPolicyChain != null) {
			doAction(exceededPolicyChain, rateLimit);
		}
	}

	/**
	 * With checkForNextExecution true, the counts are raised by one before comparing because the
	 * current request is not yet counted. Unlike incrementAndCheck this acts on every exceeded
	 * chain in turn, though for DENY the first one throws and stops the rest.
	 */
	private void check(List<ThrottlePolicyChain> policyChains, Set<Action> filterActions,
		boolean checkForNextExecution) {
		LOG.trace("check(policyChains='<>', filterActions='<>', checkForNextExecution='<>')",
			policyChains, filterActions, checkForNextExecution);
		policyChains.stream().filter(policyChain -> filterActions.contains(policyChain.getAction().getAction()))
			.forEachOrdered(policyChain -> {
				final RateLimit rateLimit = getRateLimit(policyChain, checkForNextExecution);
				if (rateLimit != null) {
					doAction(policyChain, rateLimit);
				}
			});
	}

	private void increment(List<ThrottlePolicyChain> policyChains, Set<Action> filterActions) {
		LOG.trace("increment(policyChains='<>', filterActions='<>')", policyChains, filterActions);
		policyChains.stream().filter(policyChain -> filterActions.contains(policyChain.getAction().getAction()))
			.forEach(this::incrementCounters);
	}

	private List<ThrottlePolicyChain> getApplicablePolicies(ThrottleKey throttleKey) {
		LOG.trace("getApplicablePolicies(throttleKey='<>')", throttleKey);
		final List<ThrottlePolicyChain> ret = new ArrayList<>();

		for (final ThrottleLevel level : orderedThrottleLevels) {
			String key = throttleKey.key(level);
			ThrottlePolicyChain policyChain = (ThrottlePolicyChain) throttleConfigStore.get(key);
			// A stored chain that is inactive is treated like a missing one, so the default for
			// that key is used instead; a level with neither is left out.
			if (policyChain == null || !policyChain.isActive()) {
				policyChain = defaultPolicyChainMap.get(key);
			}
			if (policyChain != null && policyChain.isActive()) {
				ret.add(policyChain);
			}
		}
		return LOG.traceExit("getApplicablePolicies returns '<>'", ret);
	}

	private void incrementCounters(ThrottlePolicyChain policyChain) {
		LOG.trace("incrementCounters(policyChain='<>')", policyChain);
		// Inactive policies in a chain are skipped, so their counters are neither changed nor
		// recorded.
		Arrays.stream(policyChain.getThrottlePolicies())
			.filter(ThrottlePolicy::isActive)
			.forEach(policy -> incrementCounter(policyChain.getThrottledResource(), policy));
	}

	/**
	 * The finally block saves the counter and records the applied policy even if increment throws.
	 * The recorded entries are what a later decrementConcurrency call can use to release
	 * concurrency. Synchronized with decrementConcurrency, so concurrent requests do not read the
	 * same stored count and lose one another's change.
	 */
	private synchronized void incrementCounter(String resource, ThrottlePolicy policy) {
		LOG.trace("incrementCounter(resource='<>', policy='<>')", resource, policy);
		// Either the stored counter or a fresh unsaved one; the save happens in the finally block
		// below.
		ThrottleCounter counter = getCounter(resource, policy);
		try {
			counter.increment();
			LOG.trace("Incremented counter {} ", counter);
		} finally {
			putCounter(counter.getResource(), counter, true, policy);
			AppliedPolicy appliedPolicy = ThrottleContext.getAppliedPolicy();
			if (appliedPolicy == null) {
				appliedPolicy = new AppliedPolicy();
				ThrottleContext.setAppliedPolicy(appliedPolicy);
			}
			// Records the counter's resource with its policy in ThrottleContext, creating the
			// AppliedPolicy on first use.
			appliedPolicy.add(counter.getResource(), policy);
		}
	}

	private RateLimit getRateLimit(ThrottlePolicyChain policyChain, boolean checkForNextExecution) {
		LOG.trace("getRateLimit(policyChain='<>', checkForNextExecution='<>')", policyChain,
			checkForNextExecution);
		// ANY returns the first active policy that is exceeded. Otherwise every active policy must
		// be exceeded, and the first limit is returned. Example: with two active policies and only
		// one exceeded, ANY returns its limit and the other path returns null. A chain with no
		// active policies returns null either way.
		if (policyChain.getMatcher().equals(PolicyMatcher.ANY)) {
			for (final ThrottlePolicy policy : policyChain.getThrottlePolicies()) {
				if (!policy.isActive()) {
					continue;
				}
				final RateLimit rateLimit = getRateLimit(policyChain.getThrottledResource(),
					policy, checkForNextExecution);
				if (rateLimit != null) {
					return LOG.traceExit("getRateLimit returns '<>'", rateLimit);
				}
			}
			return LOG.traceExit("getRateLimit returns '<>'", null);
		}

		RateLimit firstRateLimit = null;
		for (final ThrottlePolicy policy : policyChain.getThrottlePolicies()) {
			if (!policy.isActive()) {
				continue;
			}
			final RateLimit rateLimit = getRateLimit(policyChain.getThrottledResource(),
				policy, checkForNextExecution);
			if (rateLimit == null) {
				return LOG.traceExit("getRateLimit returns '<>'", null);
			}
			if (firstRateLimit == null) {
				firstRateLimit = rateLimit;
			}
		}

		return LOG.traceExit("getRateLimit returns '<>'", firstRateLimit);
	}

	private RateLimit getRateLimit(String throttleKey, ThrottlePolicy policy,
		boolean checkForNextExecution) {
		LOG.trace("getRateLimit(throttleKey='<>', policy='<>', checkForNextExecution='<>')",
			throttleKey, policy, checkForNextExecution);

		// Zero limits are decided from the policy alone, without reading the counter.
		RateLimit ret = getZeroRateLimit(policy);
		return LOG.traceExit("getRateLimit returns '<>'",
			ret != null ? ret : getRateLimitImpl(throttleKey, policy, checkForNextExecution));
	}

	private RateLimit getZeroRateLimit(ThrottlePolicy policy) {
		LOG.trace("getZeroRateLimit(policy='<>')", policy);
		// A zero concurrency limit is checked before a zero total limit, and both messages state
		// the actual count as 1 whatever the counter holds.
		if (ThrottlePolicyUtils.hasMaxConcurrentAccess(policy) &&
			policy.getMaxConcurrentAccess() == 0L) {
			return LOG.traceExit("getZeroRateLimit returns '<>'", RateLimit.tooManyRequestRateLimit(
				RateLimitType.TOO_MANY_CONCURRENT_REQUESTS, "MaxConcurrency allowed: 0 actual 1",
				policy.getMaxConcurrentAccess(), policy.getTimePeriod(),
				Utils.epochSecondsInFuture(getTtlSeconds(policy))));
		} else if (ThrottlePolicyUtils.hasTotalNumberOfAccess(policy) &&
			policy.getTotalNumberOfAccess() == 0L) {
			return LOG.traceExit("getZeroRateLimit returns '<>'", RateLimit.tooManyRequestRateLimit(
				RateLimitType.TOO_MANY_REQUESTS, "TotalTransactions allowed: 0 actual 1",
				policy.getTotalNumberOfAccess(), policy.getTimePeriod(),
				Utils.epochSecondsInFuture(getTtlSeconds(policy))));
		}
		return LOG.traceExit("getZeroRateLimit returns '<>'", null);
	}

	private RateLimit getRateLimitImpl(String throttleKey, ThrottlePolicy policy,
		boolean checkForNextExecution) {
		LOG.trace("getRateLimitImpl(throttleKey='<>', policy='<>', checkForNextExecution='<>')",
			throttleKey, policy, checkForNextExecution);
		ThrottleCounter counter = getCounter(throttleKey, policy);
		// Concurrency is checked first, and the transaction limit only if concurrency passes.
		// Example: total limit 5, stored count 5, checkForNextExecution true gives 6, which
		// exceeds 5.
		RateLimit ret = getConcurrentRateLimit(
			checkForNextExecution ? counter.getConcurCount() + 1 : counter.getConcurCount(),
			policy);
		long transactions = counter.getTransCount() + (checkForNextExecution ? 1 : 0);
		return LOG.traceExit("getRateLimitImpl returns '<>'",
			ret != null ? ret : geTotalNumberOfAccesssRateLimit(transactions, policy));
	}

	private RateLimit getConcurrentRateLimit(long concurrency, ThrottlePolicy policy) {
		LOG.trace("getConcurrentRateLimit(concurrency='<>', policy='<>')", concurrency, policy);
		// With no concurrency limit, or a count at or under it, the result is null.
		if (ThrottlePolicyUtils.hasMaxConcurrentAccess(policy) &&
			concurrency > policy.getMaxConcurrentAccess()) {
			// Without a burst allowance any excess is rejected; the zero-limit test also keeps the
			// division below from dividing by zero.
			if (!ThrottlePolicyUtils.hasBurstPercentAllowed(policy) ||
				policy.getMaxConcurrentAccess() == 0L) {
				return LOG.traceExit("getConcurrentRateLimit returns '<>'",
					RateLimit.tooManyRequestRateLimit(RateLimitType.TOO_MANY_CONCURRENT_REQUESTS,
						String.format("MaxConcurrency allowed: %s actual %s",
							policy.getMaxConcurrentAccess(), concurrency),
						policy.getMaxConcurrentAccess(), policy.getTimePeriod(),
						Utils.epochSecondsInFuture(getTtlSeconds(policy))));
			}
			// Integer percent over the limit, truncated. Example: limit 10 and concurrency 12 give
			// 20, allowed with burst 25; 13 gives 30, which is rejected.
			int percentIncrease = (int) (((concurrency - policy.getMaxConcurrentAccess()) * 100) /
				policy.getMaxConcurrentAccess());
			if (percentIncrease > policy.getBurstPercentAllowed()) {
				return LOG.traceExit("getConcurrentRateLimit returns '<>'",
					RateLimit.tooManyRequestRateLimit(RateLimitType.TOO_MANY_CONCURRENT_REQUESTS,
						String.format(
							"MaxConcurrencyBurstPercent allowed: %s actual: %s burstPercentAllowed: %s burstPercentActual: %s",
							policy.getMaxConcurrentAccess(), concurrency,
							policy.getBurstPercentAllowed(),
							percentIncrease),
						policy.getMaxConcurrentAccess(), policy.getTimePeriod(),
						Utils.epochSecondsInFuture(getTtlSeconds(policy))));
			}
		}
		return LOG.traceExit("getConcurrentRateLimit returns '<>'", null);
	}

	private RateLimit geTotalNumberOfAccesssRateLimit(long transactions, ThrottlePolicy policy) {
		LOG.trace("geTotalNumberOfAccesssRateLimit(transactions='<>', policy='<>')", transactions,
			policy);
		// Same rules as the concurrency check, applied to transactions. Example: limit 100 and
		// burst 10; 110 gives 10 and passes, while 111 gives 11 and is rejected.
		if (ThrottlePolicyUtils.hasTotalNumberOfAccess(policy) &&
			transactions > policy.getTotalNumberOfAccess()) {
			if (!ThrottlePolicyUtils.hasBurstPercentAllowed(policy) ||
				policy.getTotalNumberOfAccess() == 0L) {
				return LOG.traceExit("geTotalNumberOfAccesssRateLimit returns '<>'",
					RateLimit.tooManyRequestRateLimit(RateLimitType.TOO_MANY_REQUESTS,
						String.format("TotalTransactions allowed: %s actual %s",
							policy.getTotalNumberOfAccess(), transactions),
						policy.getTotalNumberOfAccess(), policy.getTimePeriod(),
						Utils.epochSecondsInFuture(getTtlSeconds(policy))));
			}
			int percentIncrease = (int) (((transactions - policy.getTotalNumberOfAccess()) * 100) /
				policy.getTotalNumberOfAccess());
			if (percentIncrease > policy.getBurstPercentAllowed()) {
				return LOG.traceExit("geTotalNumberOfAccesssRateLimit returns '<>'",
					RateLimit.tooManyRequestRateLimit(RateLimitType.TOO_MANY_REQUESTS,
						String.format(
							"TotalTransactionsBurstPercent allowed: %s actual %s burstPercentAllowed: %s burstPercentActual %s",
							policy.getTotalNumberOfAccess(), transactions,
							policy.getBurstPercentAllowed(),
							percentIncrease),
						policy.getTotalNumberOfAccess(), policy.getTimePeriod(),
						Utils.epochSecondsInFuture(getTtlSeconds(policy))));
			}
		}
		return LOG.traceExit("geTotalNumberOfAccesssRateLimit returns '<>'", null);
	}

	private ThrottleCounter getCounter(String throttleKey, ThrottlePolicy policy) {
		LOG.trace("getCounter(throttleKey='<>', policy='<>')", throttleKey, policy);
		// The key combines the throttle key with the policy's time period, so each period has its
		// own counter.
		final String counterKey = ThrottleUtils.getCounterKey(throttleKey, policy.getTimePeriod());
		LOG.trace("key: {}", counterKey);
		ThrottleCounter counter = (ThrottleCounter) throttleStore.get(counterKey);

		if (counter == null) {
			// A missing counter is created with the doubled TTL but not stored here; only
			// putCounter saves it.
			counter = new ThrottleCounter(counterKey, getTtlSeconds(policy));
		}
		return LOG.traceExit("getCounter returns '<>'", counter);
	}

	private void doAction(final ThrottlePolicyChain policyChain, final RateLimit rateLimit) {
		LOG.debug("Perfom throttle action {}, RateLimit {}", policyChain.getAction(), rateLimit);
		final ThrottleAction throttleAction = policyChain.getAction();
		// ALLOW only logs and DENY throws. SUSPEND and SLOWDOWN sleep and then return, so the
		// request goes on afterwards.
		switch (throttleAction.getAction()) {
			case ALLOW:
				LOG.info("ThrottleAction.ALLOW Resource {} exceeded its limit {}",
					policyChain.getThrottledResource(), rateLimit);
				break;
			case DENY:
				deny(rateLimit);
				break;
			case SUSPEND:
			case SLOWDOWN:
				slowDown(throttleAction);
				break;
			default:
				throw new IllegalArgumentException("Unsupported throttle Action type.");
		}
	}

	private void deny(RateLimit rateLimit) throws ThrottleException {
		LOG.trace("deny(rateLimit='<>')", rateLimit);
		throw new ThrottleException(rateLimit);
	}

	private void slowDown(ThrottleAction throttleAction) throws ThrottleException {
		LOG.trace("slowDown(throttleAction='<>')", throttleAction);
		try {
			// Blocks the calling thread for the action's time period in milliseconds.
			Thread.sleep(throttleAction.getTimePeriodInMillis());
		} catch (Exception e) {
			// Restores the interrupt flag so callers can still see it. Any other exception is only
			// logged, and the request continues without the full delay.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			LOG.catching(e);
		}
	}

	private void putCounter(final String counterKey, final ThrottleCounter counter,
		final boolean increment, final ThrottlePolicy policy) {
		LOG.trace(
			"putCounter(counterKey='<>', counter='<>', increment='<>', policy='<>')",
			counterKey,
			counter, increment, policy);
		ThrottleCounter c = counter;
		// If the stored counter was updated more recently than the one passed in, this change is
		// applied again to the stored copy and that copy is saved instead, keeping the newer
		// stored state.
		final ThrottleCounter other = (ThrottleCounter) throttleStore.get(counterKey);
		if (other != null) {
			if (other.getLastUpdated() > counter.getLastUpdated()) {
				if (increment) {
					other.increment();
				} else {
					other.decrementConcurrency();
				}
				c = other;
			}
		}
		try {
			// The policy is visible through ThrottleContext only while the put runs, and it is
			// cleared in finally even if the put throws.
			ThrottleContext.setPolicy(policy);
			throttleStore.put(counterKey, c);
		} finally {
			ThrottleContext.setPolicy(null);
		}
	}

	@Override
	public synchronized boolean decrementConcurrency(final Map<String, ThrottlePolicy> counterKeys) {
		LOG.debug("decrementConcurrency(counterKeys='<>')", counterKeys);
		// Returns false only for a null or empty map. Otherwise it returns true, even when every
		// entry is skipped for a null key, a null policy or no stored counter.
		if (counterKeys == null || counterKeys.isEmpty()) {
			return LOG.debugExit("decrementConcurrency returns '<>'", false);
		}
		ThrottleCounter counter = null;
		for (final Map.Entry<String, ThrottlePolicy> counterEntry : counterKeys.entrySet()) {
			final String counterKey = counterEntry.getKey();
			final ThrottlePolicy policy = counterEntry.getValue();
			if (counterKey == null || policy == null) {
				continue;
			}
			counter = (ThrottleCounter) throttleStore.get(counterKey);
			if (counter == null) {
				continue;
			}
			counter.decrementConcurrency();
			// Passes increment false, so if putCounter finds a newer stored copy it decrements
			// that copy instead.
			putCounter(counterKey, counter, false, policy);
			LOG.trace("Decremented counter {} ", counter);
		}
		return LOG.debugExit("decrementConcurrency returns '<>'", true);
	}

	public void setDefaultPolicyChains(ThrottlePolicyChain[] defaultPolicyChains) {
		LOG.debug("setDefaultPolicyChains(defaultPolicyChains='<>')", defaultPolicyChains);
		this.defaultPolicyChains = defaultPolicyChains;
	}

	public int getTtlSeconds(ThrottlePolicy policy) {
		LOG.debug("getTtlSeconds(policy='<>')", policy);
		return LOG.debugExit("getTtlSeconds returns '<>'",
			policy.getTimePeriod().getCountSeconds() * COUNTER_TTL_MULTIPLIER);
	}
}
