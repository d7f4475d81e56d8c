/*
 * Counts transactions and concurrent requests for one resource, in a form a data store can search
 * through the IDataCounter contract. Each mutation updates a running total, its shadow delta, and,
 * through touch, lastUpdated and a count of changes. clearDelta zeroes the deltas and restarts the
 * delta clock. ThrottlePolicyUtils.checkDeltaThresholdReached reads deltaCount and
 * deltaAgeInSeconds, so its check measures change since the last clearDelta. The counters are
 * AtomicLongs, but lastUpdated and deltaStartSecond are plain fields.
 */
package com.syratec.core.throttle;

import com.syratec.core.data.DataCounterField;
import com.syratec.core.data.DataStoreIgnoreField;
import com.syratec.core.data.DataStoreSearchable;
import com.syratec.core.data.DataStoreSearchableField;
import com.syratec.core.data.IDataCounter;

import java.util.concurrent.atomic.AtomicLong;

@DataStoreSearchable
public class ThrottleCounter implements IDataCounter {
	
	@DataStoreSearchableField
	private String resource;
	
	/**
	 * deltaFieldName names the transactionDelta field below, which every change to transCount also
	 * updates.
	 */
	@DataCounterField(deltaFieldName="transactionDelta")
	@DataStoreSearchableField
	private AtomicLong transCount = new AtomicLong(0);

	@DataCounterField(deltaFieldName="concurrencyDelta")
	@DataStoreSearchableField
	private AtomicLong concurCount = new AtomicLong(0);
	
	@DataStoreSearchableField
	private long lastUpdated;
	



	//Shadow
	@DataStoreIgnoreField
	private AtomicLong transactionDelta = new AtomicLong(0);

	//Shadow
	@DataStoreIgnoreField
	private AtomicLong concurrencyDelta = new AtomicLong(0);
	
	/**
	 * Counts mutating calls since the last clearDelta, not units added: incrementTransactions(5)
	 * raises it by only 1.
	 */
	@DataStoreIgnoreField
	private AtomicLong deltaCount = new AtomicLong(0);
	
	/**
	 * Only stored and returned here. It is 0 unless it is set by the two-argument constructor or
	 * by setTimeToLiveSeconds.
	 */
	@DataStoreIgnoreField
	private int timeToLiveSeconds = 0;
	
	/**
	 * Start of the current delta window, in whole seconds. It is set when the object is built and
	 * reset by clearDelta.
	 */
	@DataStoreIgnoreField
	private long deltaStartSecond = System.currentTimeMillis() / 1000;
	
	public ThrottleCounter(){}
	
	public ThrottleCounter(String resource,
			int timeToLiveSeconds) {
		super();
		this.resource = resource;
		this.timeToLiveSeconds = timeToLiveSeconds;
	}

	/**
	 * The setters called here zero the deltas and each call touch, so a counter built this way
	 * starts with deltaCount 2.
	 */
	public ThrottleCounter(String resource,
			long transactionCount,
			long concurrencyCount) {
		super();
		this.resource = resource;
		this.setTransCount(transactionCount);
		this.setConcurCount(concurrencyCount);
	}
	
	public String getResource() {
		return resource;
	}
	
	public void setResource(String resource) {
		this.resource = resource;
	}
	
	/**
	 * Returns the total after the increment, unlike incrementTransactions(long), which returns the
	 * total from before the add.
	 */
	public long incrementTransaction() {
		touch();
		this.transactionDelta.incrementAndGet();
		return this.transCount.incrementAndGet();
	}
	
	/**
	 * @return the new number of concurrent connections - after increment
	 */
	public long incrementConcurrency() {
		touch();
		this.concurrencyDelta.incrementAndGet();
		return this.concurCount.incrementAndGet();
	}

	/**
	 * @return the new number of concurrent connections - after decrement
	 */
	public long decrementConcurrency() {
		// concurrencyDelta also goes down, so it records net change and can be negative.
		touch();
		this.concurrencyDelta.decrementAndGet();
		return this.concurCount.decrementAndGet();
	}

	/**
	 * @return the number of transactions before the increment
	 */
	public long incrementTransactions(long count) {
		touch();
		this.transactionDelta.getAndAdd(count);
		// getAndAdd returns the old value: if transCount is 7, adding 3 returns 7 and leaves 10.
		return this.transCount.getAndAdd(count);
	}
	
	/**
	 * @return the number of concurrent connections before the increment
	 */
	public long incrementConcurrency(long count) {
		touch();
		this.concurrencyDelta.getAndAdd(count);
		return this.concurCount.getAndAdd(count);
	}
	

	public Long getTransCount() {
		return transCount.get();
	}


	/**
	 * Overwrites the total and zeroes only transactionDelta, so the new value becomes the
	 * baseline. deltaCount still grows by one through touch.
	 */
	public void setTransCount(long transactionCount) {
		this.transCount.set(transactionCount);
		this.transactionDelta.set(0);
		touch();
	}
	
	/**
	 * Called by every counter mutation. The resulting deltaCount feeds the change-volume check in
	 * checkDeltaThresholdReached.
	 */
	private void touch(){
		this.lastUpdated = System.currentTimeMillis();	
		this.deltaCount.incrementAndGet();
	}


	public Long getConcurCount() {
		return concurCount.get();
	}


	public void setConcurCount(long concurrencyCount) {
		this.concurCount.set(concurrencyCount);
		this.concurrencyDelta.set(0);
		touch();
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Bumps both totals and both deltas by one, but calls touch only once, so deltaCount rises by
	 * 1, not 2.
	 */
	public void increment() {
		this.transCount.incrementAndGet();
		this.concurCount.incrementAndGet();
		
		//increment delta
		this.transactionDelta.incrementAndGet();
		this.concurrencyDelta.incrementAndGet();
		
		touch();
	}

	@Override
	public long deltaCount() {
		return this.deltaCount.get();
	}

	@Override
	public void clearDelta() {
		this.deltaCount.set(0);
		this.transactionDelta.set(0);
		this.concurrencyDelta.set(0);
		this.deltaStartSecond = System.currentTimeMillis() / 1000;
	}

	/**
	 * Returns the live AtomicLong, so a caller that changes it alters this counter's delta
	 * directly. getTransactionDelta works the same way.
	 */
	public AtomicLong getConcurrencyDelta() {
		return this.concurrencyDelta;
	}
	
	public AtomicLong getTransactionDelta() {
		return this.transactionDelta;
	}

	@Override
	public int deltaAgeInSeconds() {
		// Whole seconds since deltaStartSecond, truncated. For a window started at second 100 and
		// read at 130.9 seconds, the result is 130 - 100 = 30.
		return (int) (System.currentTimeMillis() / 1000 - deltaStartSecond);
	}

	@Override
	public void setTimeToLiveSeconds(int seconds) {
		this.timeToLiveSeconds = seconds;	
	}
	
	@Override
	public int getTimeToLiveSeconds() {
		return this.timeToLiveSeconds;
	}

	@Override
	public String toString() {
		return new StringBuilder("ThrottleCounter r: ")
			.append(this.resource)
			.append(" tc:")
			.append(this.transCount)
			.append(" cc:")
			.append(this.concurCount)
			.append(" l:")
			.append(this.lastUpdated)			
			.append(" td:")
			.append(this.transactionDelta)
			.append(" cd:")
			.append(this.concurrencyDelta)
			.append(" dc:")
			.append(this.deltaCount)
			.append(" ttl:")
			.append(this.timeToLiveSeconds)
			.append(" ds:")
			.append(this.deltaStartSecond)
			.toString();
	}

	
}
