/*
 * Measures accumulated time on an injected Clock, in whatever unit clock.read() returns. elapsed
 * holds the time of finished runs and start holds the clock reading at which the current run
 * began; elapsed() adds the open span to the total. The factories that take elapsed and start let
 * a stopwatch resume from saved values.
 */
package com.syratec.core.app;

import com.google.common.base.Preconditions;

public class Stopwatch {
    private final Clock clock;
    private boolean isRunning;
    private long elapsed;
    private long start;

    public static Stopwatch createUnstarted(Clock clock) {
        return new Stopwatch(clock, false, 0, 0);
    }

    public static Stopwatch createUnstarted(Clock clock, long elapsed) {
        return new Stopwatch(clock, false, elapsed, 0);
    }

    public static Stopwatch createUnstarted(Clock clock, long elapsed, long start) {
        return new Stopwatch(clock, false, elapsed, start);
    }

    public static Stopwatch createStarted(Clock clock) {
        return new Stopwatch(clock, true, 0, clock.read());
    }

    public static Stopwatch createStarted(Clock clock, long elapsed) {
        return new Stopwatch(clock, true, elapsed, clock.read());
    }

    public static Stopwatch createStarted(Clock clock, long elapsed, long start) {
        return new Stopwatch(clock, true, elapsed, start);
    }
    private Stopwatch(Clock clock, boolean isRunning, long elapsed, long start) {
        this.clock = clock;
        this.isRunning = isRunning;
        this.elapsed = elapsed;
        this.start = start;
    }
    public boolean isRunning() {
        return this.isRunning;
    }

    public Stopwatch start() {
        // Starting a running stopwatch, or stopping a stopped one, throws IllegalStateException
        // from Preconditions.checkState.
        Preconditions.checkState(!this.isRunning, "This stopwatch is already running.");
        this.isRunning = true;
        this.start = this.clock.read();
        return this;
    }

    public Stopwatch stop() {
        Preconditions.checkState(this.isRunning, "This stopwatch is already stopped.");
        long tick = this.clock.read();
        this.isRunning = false;
        // Example: elapsed 40, start 100, and a clock reading of 250 make elapsed 190.
        this.elapsed += tick - this.start;
        return this;
    }

    public Stopwatch reset() {
        // start is kept, but with isRunning false elapsed() ignores it until start() reads the
        // clock again.
        this.elapsed = 0L;
        this.isRunning = false;
        return this;
    }

    public long elapsed() {
        // While running, the open span is added without changing state: elapsed 40, start 100 and
        // clock 130 give 70.
        return this.isRunning ? this.clock.read() - this.start + this.elapsed : this.elapsed;
    }

    public long startTime() {
        return start;
    }

    @Override
    public String toString() {
        return "Stopwatch [clock=" + clock + ", isRunning=" + isRunning + ", elapsed=" + elapsed + ", start=" + start
                + "]";
    }
}
