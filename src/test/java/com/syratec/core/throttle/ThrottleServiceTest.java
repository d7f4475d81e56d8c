/*
 * Loads the web test context, stores policy chains in throttleConfigStore under patterns
 * "ThrottleTest.<op>.*.*", and calls throttleService.throttle with keys for org 7 and user u1 that
 * those wildcards match. Calls go through callAndFinishLater, which never decrements concurrency,
 * so each admitted call keeps holding one slot of the chain's limit. Each test uses its own
 * operation name built from OP, so its counters do not mix with another test's. Every chain stored
 * is removed again when its test or the class ends.
 */
package com.syratec.core.throttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syratec.core.data.IDataStore;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.throttle.interfaces.IThrottleService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A policy chain stored for a service operation lets calls through up to its limit, rejects the next
 * one with ThrottleException (429), and frees a slot when the finished call's concurrency is decremented.
 */
public class ThrottleServiceTest {

    private static XmlWebApplicationContext context;
    private static IThrottleService throttleService;
    /** a fresh operation each run, so counters left in the store by an earlier run don't count */
    private static final String OP = "op" + System.currentTimeMillis();

    @BeforeClass
    public static void start() {
        context = FrameworkTestContext.load();
        throttleService = (IThrottleService) context.getBean("throttleServiceImpl");
        // at most 2 concurrent calls a day to this operation, for any org and user
        ThrottlePolicy policy = new ThrottlePolicy(TimePeriod.DAYS, null, 2L, 0, 1);
        // The pattern string is both the chain's name and its store key, and the same string is
        // removed in stop.
        ThrottlePolicyChain chain = new ThrottlePolicyChain("ThrottleTest." + OP + ".*.*", new ThrottlePolicy[]{policy},
                PolicyMatcher.ANY, new ThrottleAction(Action.DENY, null), true);
        ((IDataStore) context.getBean("throttleConfigStore")).put("ThrottleTest." + OP + ".*.*", chain);
    }

    @AfterClass
    public static void stop() {
        ((IDataStore) context.getBean("throttleConfigStore")).remove("ThrottleTest." + OP + ".*.*");
        context.close();
    }

    @Test
    public void chainAdmitsUpToItsLimitRejectsTheNextAndFreesOnDecrement() {
        // "7" and "u1" fill the two wildcards of the pattern, so this key falls under the chain
        // stored in start.
        ThrottleKey key = new ThrottleKey("ThrottleTest", OP, "7", "u1");
        callAndFinishLater(key);
        // Two calls fill the limit of 2; the second call's applied policy is kept so its slot can
        // be freed later.
        AppliedPolicy second = callAndFinishLater(key);
        try {
            throttleService.throttle(key);
            fail("third concurrent call must be rejected");
        } catch (ThrottleException e) {
            assertEquals(RateLimitType.TOO_MANY_CONCURRENT_REQUESTS, e.getRateLimit().getRateLimitType());
        } finally {
            // throttle threw before callAndFinishLater could clear the context, so it is cleared
            // here and the next call on this thread starts without leftovers.
            ThrottleContext.clearContext();
        }

        // Decrementing with the second call's counter keys takes the count from 2 to 1, so the
        // call on the next line is admitted; had the slot stayed taken, it would throw
        // ThrottleException and fail the test.
        assertTrue(throttleService.decrementConcurrency(second.getCounterKeys()));
        callAndFinishLater(key);
    }

    @Test
    public void inactivePolicyOfAChainLimitsNothing() {
        String op = OP + "off";
        // The limit is 0, so if an inactive policy were still applied, the first call would
        // already be rejected; passing shows that the policy is skipped.
        ThrottlePolicy off = new ThrottlePolicy(TimePeriod.DAYS, null, 0L, 0, 1);
        off.setActive(false);
        IDataStore store = (IDataStore) context.getBean("throttleConfigStore");
        store.put("ThrottleTest." + op + ".*.*", new ThrottlePolicyChain("ThrottleTest." + op + ".*.*", new ThrottlePolicy[]{off},
                PolicyMatcher.ANY, new ThrottleAction(Action.DENY, null), true));
        try {
            callAndFinishLater(new ThrottleKey("ThrottleTest", op, "7", "u1"));
        } finally {
            store.remove("ThrottleTest." + op + ".*.*");
        }
    }

    @Test
    public void everyOneOfManyConcurrentCallsIsCounted() throws Exception {
        String op = OP + "many";
        IDataStore store = (IDataStore) context.getBean("throttleConfigStore");
        store.put("ThrottleTest." + op + ".*.*", new ThrottlePolicyChain("ThrottleTest." + op + ".*.*",
                new ThrottlePolicy[]{new ThrottlePolicy(TimePeriod.DAYS, null, 1000L, 0, 1)},
                PolicyMatcher.ANY, new ThrottleAction(Action.DENY, null), true));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<AppliedPolicy>> calls = new ArrayList<>();
            // 200 calls on 8 threads stay under the limit of 1000, so none is rejected and every
            // one leaves its concurrency count raised.
            for (int i = 0; i < 200; i++) {
                calls.add(pool.submit(() -> callAndFinishLater(new ThrottleKey("ThrottleTest", op, "7", "u1"))));
            }
            String counterKey = null;
            for (Future<AppliedPolicy> call : calls) {
                // get waits for each call and rethrows its failure; all calls share one counter,
                // so the key of the last call names it.
                counterKey = call.get().getCounterKeys().keySet().iterator().next();
            }
            ThrottleCounter counter = (ThrottleCounter) ((IDataStore) context.getBean("throttleStore")).get(counterKey);
            // A count of 200 means every increment survived the concurrent calls; a lost update
            // would leave a smaller count.
            assertEquals(Long.valueOf(200), counter.getConcurCount());
        } finally {
            pool.shutdown();
            store.remove("ThrottleTest." + op + ".*.*");
        }
    }

    /** One call that is still running when the next one comes (its concurrency is not yet decremented). */
    private static AppliedPolicy callAndFinishLater(ThrottleKey key) {
        try {
            throttleService.throttle(key);
            // The applied policy is read before clearContext discards it, and returned so a caller
            // can later free its slot with decrementConcurrency.
            return ThrottleContext.getAppliedPolicy();
        } finally {
            ThrottleContext.clearContext();
        }
    }
}
