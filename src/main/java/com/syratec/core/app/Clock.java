package com.syratec.core.app;

/**
 * An abstract class representing a time source.
 *
 */
public abstract class Clock {
    /**
     * Returns the current time tick.
     *
     * @return {@code long}
     */
    public abstract long read();

    /**
     * Returns a default clock implementation.
     *
     * @return {@code Clock}
     */
    public static Clock systemClock() {
        return SYSTEM_CLOCK;
    }


    /**
     * One shared instance; systemClock() always returns this same object.
     */
    private static final Clock SYSTEM_CLOCK = new SystemClock();

    /**
     * Default clock. Uses System.currentTimeMillis()
     */
    private static class SystemClock extends Clock {

        public SystemClock() {
        }

        @Override
        public long read() {
            return System.currentTimeMillis();
        }

        @Override
        public String toString() {
            // Reads the clock on each call, so the text shows the time at printing.
            return "SystemClock [" + read() + " ms]";
        }
    }

}
