/*
 * Describes how a bulk move of domains or users is paced: a MigrationPreference plus an interval
 * count and the TimeUnit it is counted in, as taken by IFarmService.migrateAllDomains and
 * migrateAllUsers.
 */
package com.syratec.svc.sat.data;

import java.util.concurrent.TimeUnit;

public class MigrationConfig {
	private MigrationPreference preference;
	private long interval;
	private TimeUnit timeunit;
	
	/**
	 * Defaults to ALL_AT_ONCE with an interval of 1 minute.
	 */
	public MigrationConfig() {
		super();
		this.preference = MigrationPreference.ALL_AT_ONCE;
		this.interval = 1;
		this.timeunit = TimeUnit.MINUTES;
	}

	/**
	 * Stores the arguments as given; null values and zero or negative intervals are not rejected.
	 */
	public MigrationConfig(MigrationPreference preference, long interval,
			TimeUnit timeunit) {
		super();
		this.preference = preference;
		this.interval = interval;
		this.timeunit = timeunit;
	}

	public MigrationPreference getPreference() {
		return preference;
	}

	public void setPreference(MigrationPreference preference) {
		this.preference = preference;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public TimeUnit getTimeunit() {
		return timeunit;
	}

	public void setTimeunit(TimeUnit timeunit) {
		this.timeunit = timeunit;
	}
	
	
}
