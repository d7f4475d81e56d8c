/*
 * Retry settings whose defaults are enabled, three retries, a fixed interval and a 2000 ms wait.
 * getWaitTimeBeforeRetry combines the strategy, the maximum wait and the previous wait into the
 * next delay in milliseconds.
 */
package com.syratec.core.db.data;

import java.util.Random;

public class RetryConfig {
    private boolean retryEnabled = true;

    private int maxRetry = 3;

    private RetryStrategy retryStrategy = RetryStrategy.FIXED_INTERVAL;

    private int maxWaitTimeMillisBeforeRetry = 2000;

    public RetryConfig(){}

    public RetryConfig(boolean retryEnabled, int maxRetry, RetryStrategy retryStrategy, int maxWaitTimeMillisBeforeRetry) {
        this.retryEnabled = retryEnabled;
        this.maxRetry = maxRetry;
        this.retryStrategy = retryStrategy;
        this.maxWaitTimeMillisBeforeRetry = maxWaitTimeMillisBeforeRetry;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    /**
     * With a FIXED_INTERVAL or null strategy the maximum wait is returned unchanged. Otherwise a
     * random value in [0, max) is drawn; Math.max(1, ...) keeps the nextInt bound positive when
     * the maximum is zero or negative. With max 2000, previous 1500 and a draw of 300,
     * RANDOM_INTERVAL gives 300, INCREASING_INTERVAL gives 3800, and REDUCING_INTERVAL gives 800.
     */
    public int getWaitTimeBeforeRetry(int previousWaitTime){
        int result = getMaxWaitTimeMillisBeforeRetry();

        if( retryStrategy != null && (retryStrategy != RetryStrategy.FIXED_INTERVAL) ) {
            Random random = new Random();
            int rand_val = random.nextInt(Math.max(1, getMaxWaitTimeMillisBeforeRetry()));

            switch (retryStrategy){
                case RANDOM_INTERVAL: result = rand_val; break;
                case INCREASING_INTERVAL: result = rand_val + getMaxWaitTimeMillisBeforeRetry() + previousWaitTime ; break;
                case REDUCING_INTERVAL:
                    result = rand_val + getMaxWaitTimeMillisBeforeRetry() - previousWaitTime;
                    // A negative result falls back to the maximum. For example, previous 2500,
                    // draw 100 and max 2000 give -400, so 2000 is returned.
                    if( result < 0){
                        result = getMaxWaitTimeMillisBeforeRetry();
                    }
                    break;
                default: result = getMaxWaitTimeMillisBeforeRetry();
            }
        }
        return result;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public void setRetryStrategy(RetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
    }

    public int getMaxWaitTimeMillisBeforeRetry() {
        return maxWaitTimeMillisBeforeRetry;
    }

    public void setMaxWaitTimeMillisBeforeRetry(int maxWaitTimeMillisBeforeRetry) {
        this.maxWaitTimeMillisBeforeRetry = maxWaitTimeMillisBeforeRetry;
    }
}
