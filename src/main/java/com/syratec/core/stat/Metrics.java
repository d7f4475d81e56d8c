package com.syratec.core.stat;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A batch of client-side metrics posted to the stat service.
 */
@XmlRootElement
public class Metrics {
    protected List<Metric> metrics;

    public List<Metric> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<Metric> metrics) {
        this.metrics = metrics;
    }
}
