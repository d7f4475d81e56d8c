/*
 * Spring Trigger that re-reads a delay property through EntityUtil each time it is asked, so a
 * changed property applies from the next scheduling. The next run is set that many milliseconds
 * after the current wall-clock time. defaultDelayMs is passed to EntityUtil as the fallback.
 */
package com.syratec.core.concurrent;

import com.syratec.core.db.EntityUtil;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;

/**
 * Trigger that changes its next call to updated property value on each call.
 */
public class PropertyAwareDelayTrigger implements Trigger {

    private static final ILogger LOG = Log4jLogger.build(PropertyAwareDelayTrigger.class);

    /**
     * The 10,000 ms floor that the three-argument constructor applies.
     */
    private static final long MIN_DELAY = TimeUnit.SECONDS.toMillis(10);

    final EntityUtil entityUtil;
    final String delayProperty;
    final long defaultValue;
    final long minValue;
    long lastDelay;

    public PropertyAwareDelayTrigger(EntityUtil entityUtil, String delayProperty, long defaultDelayMs) {
        this(entityUtil, delayProperty, defaultDelayMs, MIN_DELAY);
    }

    public PropertyAwareDelayTrigger(EntityUtil entityUtil, String delayProperty, long defaultDelayMs, long minValue) {
        this.entityUtil = entityUtil;
        this.delayProperty = delayProperty;
        this.defaultValue = defaultDelayMs;
        this.minValue = minValue;
    }

    @Override
    public Date nextExecutionTime(TriggerContext triggerContext) {
        // Values below the floor are raised to it. For example, a property of 3000 with minValue
        // 10000 gives a delay of 10000.
        long delay = Math.max(minValue, entityUtil.getLong(delayProperty, defaultValue));
        if (lastDelay != delay) {
            lastDelay = delay;
        }
        // The delay counts from now, not from the context's last scheduled or completion time.
        return LOG.infoUnitary("nextExecutionTime() returns '<>'", new Date(System.currentTimeMillis() + delay),
                new Object[]{null});
    }
}
