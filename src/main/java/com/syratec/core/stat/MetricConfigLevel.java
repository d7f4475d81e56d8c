/*
 * Pairs a MetricConfig with the StatLevel at which it applies, as returned by StatConfig's
 * hierarchy-aware lookup; both values go through the setters and can be replaced later.
 */
package com.syratec.core.stat;

public class MetricConfigLevel {
    private MetricConfig config;
    private StatLevel level;

    public MetricConfigLevel(MetricConfig config, StatLevel level) {
        super();
        setConfig(config);
        setLevel(level);
    }

    public MetricConfig getConfig() {
        return config;
    }

    public void setConfig(MetricConfig config) {
        this.config = config;
    }

    public StatLevel getLevel() {
        return level;
    }

    public void setLevel(StatLevel level) {
        this.level = level;
    }

}
