/*
 * Sleeps the calling thread for a random number of milliseconds, at least min and below max.
 */
package com.syratec.core.security.util;

import java.util.Random;

public class RandomSleepUtil {
    private final Random random = new Random();
    private final int min;
    private final int max;

    public RandomSleepUtil(int min, int max) {
        this.min = min;
        this.max = max;
    }

    private long getNextSleepTime() {
        long timeout;
        synchronized (random) {
            // nextInt needs a positive bound, so max must exceed min. For example, min 100 and max
            // 200 draws 0 to 99 and sleeps 100 to 199 ms.
            timeout = random.nextInt(max - min);
        }
        return min + timeout;
    }

    public void sleep() {
        try {
            // An interrupt ends the sleep early, and the interrupt flag is set again for the
            // caller.
            Thread.sleep(getNextSleepTime());
        } catch (InterruptedException e) {
            // silencieux !
            Thread.currentThread().interrupt();
        }
    }
}
