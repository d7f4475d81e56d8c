/*
 * Builds, checks and orders throttling configuration. A throttle key has four dot-separated parts:
 * service, operation, org id and user id, and an empty part becomes "*". isValidThrottlingKey
 * accepts only the seven shapes listed below. convert and sortByPriority sort a policy array by
 * ascending priority. verify rejects incomplete configs or repeated time periods, and
 * getCounterKey names the counter for one resource in the current time bucket of a period. The
 * only static state is the list of compiled patterns, built once when the class loads.
 */
package com.syratec.core.throttle;

import com.syratec.core.excp.F9RuntimeException;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThrottleUtils {
    /**
     * These are the building blocks of the key patterns. A name starts with a letter or
     * underscore, an id is any run of characters without whitespace, "*" or ".", and "*" alone
     * stands for any value.
     */
    private static final String NAME_PATTERN = "[_a-zA-Z][_a-zA-Z0-9]*";
    private static final String ID_PATTERN = "[^\\s\\*\\.]+";
    private static final String ANY_PATTERN = "\\*";
    private static final String DELIMITER_PATTERN = "\\.";

    /**
     * Every allowed key has exactly four parts. Wildcards fill parts from the right, except in the
     * last two shapes, which fix the org, or the org and user, under any service and operation.
     * For example, "billing.get.42.*" matches the second shape, while "*.get.*.*" and
     * "billing.get.*.u1" match none.
     */
    private static final String[] allowedThrottlingKeys = {
            NAME_PATTERN + DELIMITER_PATTERN + NAME_PATTERN + DELIMITER_PATTERN + ID_PATTERN + DELIMITER_PATTERN + ID_PATTERN,
            NAME_PATTERN + DELIMITER_PATTERN + NAME_PATTERN + DELIMITER_PATTERN + ID_PATTERN + DELIMITER_PATTERN + ANY_PATTERN,
            NAME_PATTERN + DELIMITER_PATTERN + NAME_PATTERN + DELIMITER_PATTERN + ANY_PATTERN + DELIMITER_PATTERN + ANY_PATTERN,
            NAME_PATTERN + DELIMITER_PATTERN + ANY_PATTERN + DELIMITER_PATTERN + ANY_PATTERN + DELIMITER_PATTERN + ANY_PATTERN,
            ANY_PATTERN + DELIMITER_PATTERN + ANY_PATTERN + DELIMITER_PATTERN + ANY_PATTERN + DELIMITER_PATTERN + ANY_PATTERN,
            ANY_PATTERN + DELIMITER_PATTERN + ANY_PATTERN + DELIMITER_PATTERN + ID_PATTERN + DELIMITER_PATTERN + ID_PATTERN,
            ANY_PATTERN + DELIMITER_PATTERN + ANY_PATTERN + DELIMITER_PATTERN + ID_PATTERN + DELIMITER_PATTERN + ANY_PATTERN,
    };

    /**
     * Filled once in the static block, in the same order as allowedThrottlingKeys, and only read
     * afterwards.
     */
    private static final List<Pattern> throttlingKeyPatterns = new ArrayList<>();


    static {
        for (String allowedKey : allowedThrottlingKeys) {
            throttlingKeyPatterns.add(Pattern.compile(allowedKey));
        }
    }

    public static boolean isValidThrottlingKey(String key) {
        for (Pattern pattern : throttlingKeyPatterns) {
            Matcher matcher = pattern.matcher(key);
            // matches() needs the whole key to fit a pattern, so a fifth part or trailing text
            // fails every pattern.
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders policies by ascending priority value, so the smallest number comes first.
     */
    private static final Comparator<ThrottlePolicy> PriorityComparator = (o1, o2) -> Integer.compare(o1.getPriority(), o2.getPriority());

    public static String getThrottleKey(ThrottleConfigInfo throttleConfigInfo) {
        return getThrottleKey(throttleConfigInfo.getService(), throttleConfigInfo.getOperation(), throttleConfigInfo.getOrgId(), throttleConfigInfo.getUserId());
    }

    /**
     * Each null or empty part becomes "*", and no other check is made. For example, ("billing",
     * null, "42", "") gives "billing.*.42.*".
     */
    public static String getThrottleKey(String service, String operation, String orgId, String userId) {
        if (service == null || service.isEmpty()) {
            service = "*";
        }
        if (operation == null || operation.isEmpty()) {
            operation = "*";
        }
        if (orgId == null || orgId.isEmpty()) {
            orgId = "*";
        }
        if (userId == null || userId.isEmpty()) {
            userId = "*";
        }
        return service + "." + operation + "." + orgId + "." + userId;
    }

    /**
     * Sorts the chain's array and sets it back, returning the same chain object.
     */
    public static ThrottlePolicyChain sortByPriority(ThrottlePolicyChain throttlePolicyChain) {
        ThrottlePolicy[] policies = throttlePolicyChain.getThrottlePolicies();
        Arrays.sort(policies, PriorityComparator);
        throttlePolicyChain.setThrottlePolicies(policies);

        return throttlePolicyChain;
    }

    public static ThrottlePolicyChain convert(ThrottleConfigInfo throttleConfigInfo) {
        final ThrottlePolicy[] policies = throttleConfigInfo.getThrottlePolicies();
        // Sorts the array returned by the config before handing it to the chain, so the chain
        // receives its policies in priority order.
        Arrays.sort(policies, PriorityComparator);
        ThrottlePolicyChain chain = new ThrottlePolicyChain(
                throttleConfigInfo.getId(), policies, throttleConfigInfo.getMatcher(), throttleConfigInfo.getAction(), throttleConfigInfo.isActive()
        );
        return chain;
    }

    public static String getThrottleSetup(ThrottleConfigInfo throttleConfigInfo) {
        return "service=" + throttleConfigInfo.getService() + ", operation=" + throttleConfigInfo.getOperation()
                + ", orgId=" + throttleConfigInfo.getOrgId() + ", userId=" + throttleConfigInfo.getUserId();
    }

    private static void verify(final ThrottleAction action) {
        Preconditions.checkNotNull(action, "ThrottleConfigInfo must specify ThrottleAction.");
        Preconditions.checkState(ThrottleActionUtils.isValid(action), "Specified %s is invalid", action);
    }

    private static void verify(final ThrottlePolicy policy) {
        Preconditions.checkNotNull(policy, "ThrottlePolicy must not be null.");
        Preconditions.checkState(ThrottlePolicyUtils.isValid(policy), "Specified %s is invalid", policy);
    }

    /**
     * The checks run in this order: policies present and non-empty, matcher present, action valid,
     * then each policy valid. Guava failures raise NullPointerException or IllegalStateException.
     * A repeated TimePeriod raises F9RuntimeException, so with two MINUTES policies the second one
     * fails.
     */
    public static void verify(final ThrottleConfigInfo throttleConfigInfo) {
        Preconditions.checkNotNull(throttleConfigInfo.getThrottlePolicies(), "ThrottlePolicy array must be specified.");
        Preconditions.checkState(throttleConfigInfo.getThrottlePolicies().length > 0, "ThrottlePolicy array must be specified.");
        Preconditions.checkNotNull(throttleConfigInfo.getMatcher(), "ThrottleConfigInfo must specify policy matcher.");
        verify(throttleConfigInfo.getAction());
        Set<TimePeriod> usedTimeUnits = new HashSet<>();
        for (ThrottlePolicy policy : throttleConfigInfo.getThrottlePolicies()) {
            verify(policy);
            if (usedTimeUnits.contains(policy.getTimePeriod())) {
                throw new F9RuntimeException("Several ThrottlePolicy objects have the same TimePeriod.");
            }
            usedTimeUnits.add(policy.getTimePeriod());
        }
    }

    /**
     * The last part is the current time truncated to the period's unit, so the key changes once
     * per unit. For MINUTES, which has priority 3, at 125000 ms since the epoch the conversion
     * gives 2 minutes, so the key is "res.3.2".
     */
    public static String getCounterKey(String throttleResource, TimePeriod timePeriod) {
        return throttleResource + "." + timePeriod.getPriority() + "." + timePeriod.getTimeUnit().convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    private ThrottleUtils() {
    }
}
