/*
 * Profiler settings for an entity: an on/off flag and a TraceLevel. The no-argument constructor
 * leaves the flag false and the trace level null until the setters run.
 */
package com.syratec.core.db.data;

public class ProfilerConfig {
    private boolean profilerEnabled;

    private TraceLevel traceLevel;

    public ProfilerConfig(){}

    public ProfilerConfig(boolean profilerEnabled, TraceLevel traceLevel) {
        this.profilerEnabled = profilerEnabled;
        this.traceLevel = traceLevel;
    }

    public boolean isProfilerEnabled() {
        return profilerEnabled;
    }

    public void setProfilerEnabled(boolean profilerEnabled) {
        this.profilerEnabled = profilerEnabled;
    }

    public TraceLevel getTraceLevel() {
        return traceLevel;
    }

    public void setTraceLevel(TraceLevel traceLevel) {
        this.traceLevel = traceLevel;
    }
}
