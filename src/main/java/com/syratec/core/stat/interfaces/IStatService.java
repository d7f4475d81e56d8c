/*
 * Operations of the stat service: record metric batches and timing samples, read the stores for a
 * level, and read or update the stat configuration.
 */
package com.syratec.core.stat.interfaces;

import com.syratec.core.stat.IStatConfig;
import com.syratec.core.stat.MetricConfig;
import com.syratec.core.stat.Metrics;
import com.syratec.core.stat.StatLevel;
import com.syratec.core.stat.StatStore;

import java.util.Map;

public interface IStatService {

	void addMetrics(Metrics metrics);

	/**
	 * Times are nanoseconds; invocationError marks a failed call, which is recorded separately
	 * from a successful one.
	 */
	void addStat(String metric, String transport, boolean invocationError, long startNanoTime, long durationNanoTime);

	Map<String, StatStore> getStats(StatLevel statLevel);

	boolean updateMetricConfig(MetricConfig metricConfig);

	boolean isStatEnabledForMetric(String metric);

	IStatConfig getStatConfig();

}
