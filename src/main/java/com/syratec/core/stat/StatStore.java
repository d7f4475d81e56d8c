/*
 * Collects timing samples for one metric into time buckets (Stat objects) keyed by whole units
 * since the epoch, one minute by default. addStat turns a start time into a bucket key, and the
 * private getStat finds that bucket or creates it. StatStorePersister later calls getKeysToPersist
 * to get only the buckets that are finished, writes them out, then removes them with
 * updateKeyPersisted. Reads and updates of buckets use no lock; the write lock only covers the
 * creation of a new bucket. The serverId, metric, orgId, userId and level fields label the store's
 * output and do not affect bucketing.
 */
package com.syratec.core.stat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatStore {
	private final static Logger log = LogManager.getLogger(StatStore.class);

	private static final String DELIMITER = "\t";

	final ConcurrentMap<Long, Stat> statsMap = new ConcurrentHashMap<Long, Stat>();
	/**
	 * Only getStat takes this lock, so two threads that miss the same key cannot each put their
	 * own Stat and lose samples; it is non-fair.
	 */
	final ReentrantReadWriteLock.WriteLock lock = new ReentrantReadWriteLock(false).writeLock();

	protected String serverId;
	protected String metric;
	protected Long orgId;
	protected String userId;
	protected StatLevel level;

	/**
	 * toUnitTime sets this back to MINUTES if it has been set to null.
	 */
	private TimeUnit timeUnit = TimeUnit.MINUTES;

	public StatStore() {

	}

	public StatStore(
		StatLevel level,
		String serverId,
		String metric,
		Long orgId,
		String userId,
		TimeUnit timeUnit) {
		
		if (log.isTraceEnabled()) log.entry(level, serverId, metric, orgId, userId, timeUnit);
		this.level = level;
		this.serverId = serverId;
		this.metric = metric;
		this.orgId = orgId;
		this.userId = userId;
		this.timeUnit = timeUnit;
	}

	/**
	 * startNanoTime is a System.nanoTime() reading and is shifted to the epoch clock before
	 * bucketing. The sample is dropped when no metric name is set, when the start is negative, or
	 * when getStat gives null.
	 */
	public void addStat(long startNanoTime, long durationNanoTime) {
		
		if (log.isTraceEnabled()) log.entry(metric, startNanoTime, durationNanoTime);
		if (metric == null || startNanoTime < 0) {
			return;
		}

		Stat stat = getStat(toEpochNanos(startNanoTime));
		if (stat != null) {
			stat.add(durationNanoTime);
		}
	}

	/**
	 * The value from toNanoStartTime is bucketed as epoch nanoseconds with no toEpochNanos shift.
	 * Count, total, min and max are merged into that bucket in a single call.
	 */
	public void addStat(Metric metric) {
		if (log.isTraceEnabled()) log.entry(metric);
		if (metric == null) {
			return;
		}

		Stat stat = getStat(metric.toNanoStartTime());
		if (stat != null) {
			stat.add(metric.getCount(), metric.getTotalTimeTaken(), metric.getMinTimeTaken(), metric.getMaxTimeTaken());
		}
	}

	/**
	 * Returns the live map, so removals made through it change this store.
	 */
	public Map<Long, Stat> getStats() {
		return statsMap;
	}

	/**
	 * Only looks the key up and never creates a bucket. A boxed Long argument selects this
	 * overload, while addStat's primitive long selects the creating one.
	 */
	public Stat getStat(Long key) {
		return statsMap.get(key);
	}
	
	/**
	 * With MINUTES at epoch minute 100, keys 98 and 99 are returned and key 100 is kept, because
	 * the current bucket may still be receiving samples.
	 */
	public List<Long> getKeysToPersist() {
		if ( log.isTraceEnabled() ) log.entry();
		
		if ( statsMap.isEmpty() ) {
			return Collections.emptyList();
		}
		
		List<Long> list = new ArrayList<Long>();
		// Buckets are on the epoch clock: callers' System.nanoTime() starts are shifted by
		// toEpochNanos, and posted metrics give epoch minutes.
		Long now = toUnitTime(TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()));
		
		for ( Long ticks : statsMap.keySet() ) {
			if ( ticks < now ) { // return only ticks before current ticks
				list.add(ticks);
			}
		}
		
		return list;
	}
	
	/**
	 * Null or empty input does nothing, and keys that are absent are ignored.
	 */
	public void updateKeysPersisted(List<Long> keys) {
		if ( keys == null || keys.isEmpty() ) {
			return;
		}

		for ( Long key : keys ) {
			statsMap.remove(key);
		}
	}

	public void updateKeyPersisted(Long key) {
		if ( key == null ) {
			return;
		}

		statsMap.remove(key);
	}
	
	/**
	 * The System.nanoTime() reading given, as nanoseconds since the epoch.
	 */
	private static long toEpochNanos(long nanoTime) {
		// Adds the current offset between the wall clock and nanoTime. A reading taken 5 s before
		// now maps to the current epoch time minus 5 s.
		return nanoTime + TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()) - System.nanoTime();
	}

	/**
	 * Maps nanoseconds since the epoch to the bucket key, the time in the unit since the epoch.
	 * With MINUTES, 125_000_000_000 ns becomes 2 (00:02 on 1970-01-01). Negative input maps to
	 * bucket 0.
	 */
	private long toUnitTime(long nanoTime) {
		if ( nanoTime < 0 ) {
			return 0L;
		}

		if ( timeUnit == null ) {
			timeUnit = TimeUnit.MINUTES;
		}

		switch ( timeUnit ) {
			case MINUTES:
				// TimeUnit conversions truncate: 179 s of nanoseconds gives minute 2.
				return TimeUnit.NANOSECONDS.toMinutes(nanoTime);
			case NANOSECONDS:
				return nanoTime;
			case MICROSECONDS:
				return TimeUnit.NANOSECONDS.toMicros(nanoTime);
			case MILLISECONDS:
				return TimeUnit.NANOSECONDS.toMillis(nanoTime);
			case SECONDS:
				return TimeUnit.NANOSECONDS.toSeconds(nanoTime);
			case HOURS:
				return TimeUnit.NANOSECONDS.toHours(nanoTime);
			case DAYS:
				return TimeUnit.NANOSECONDS.toDays(nanoTime);
		}

		// All seven TimeUnit constants are handled above; this return exists only because the
		// compiler does not treat the switch as exhaustive.
		return 0L;
	}
	
	/**
	 * Fast path is a lock-free get. On a miss the key is checked again under the lock, so a bucket
	 * created meanwhile by another thread is reused. If the lock is not acquired within 200 ms, or
	 * the wait is interrupted, the result is null.
	 */
	private Stat getStat(long nanoTime) {

		long timestamp = toUnitTime(nanoTime);

		Stat stat = statsMap.get(timestamp);

		if ( stat != null ) {
			return stat;
		}

		boolean locked = false;

		try {
			locked = lock.tryLock(200, TimeUnit.MILLISECONDS);

			if ( locked ) {
				stat = statsMap.get(timestamp);
				if ( stat == null ) {
					stat = new Stat(timestamp);
				}
				statsMap.put(timestamp, stat);
			}
		} catch ( InterruptedException ie ) {
			log.warn("Unable to create Stat for timestamp: " + timestamp + " this might succeed for next stat creation.");
		} finally {
			if ( locked ) {
				try {
					lock.unlock();
				} catch ( Exception e) {}
			}
		}
		return stat;
	}

	/**
	 * Logs a tab-separated header, then one row per bucket, reading each atomic counter
	 * separately.
	 */
	public void printStat() {

		StringBuilder buf = new StringBuilder("timestamp").append(DELIMITER).append("metric").append(DELIMITER)
				.append("count").append(DELIMITER).append("minDuration").append(DELIMITER).append("maxDuration")
				.append(DELIMITER).append("totalDuration");

		log.info(buf.toString());

		for (Stat stat : statsMap.values()) {
			if (stat == null) {
				continue;
			}

			log.info(stat.timestamp + DELIMITER + metric + DELIMITER + stat.count.get() + DELIMITER
					+ stat.minTimeTaken.get() + DELIMITER + stat.maxTimeTaken.get() + DELIMITER
					+ stat.totalTimeTaken.get());
		}
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getMetric() {
		return metric;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public StatLevel getLevel() {
		return level;
	}

	public void setLevel(StatLevel level) {
		this.level = level;
	}
	
	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer("StatStore ");
		
		stringBuffer.append(" serverId: ").append(serverId)
			.append(" metric: ").append(metric)
			.append(" orgId: ").append(orgId)
			.append(" userId: ").append(userId)
			.append(" level: ").append(level);
		
		return stringBuffer.toString();
	}
}
