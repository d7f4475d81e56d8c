/*
 * Lists the three pacing choices a MigrationConfig can hold; ALL_AT_ONCE is its default.
 */
package com.syratec.svc.sat.data;

public enum MigrationPreference {
	ALL_AT_ONCE,
	RANDOM_INTERVAL,
	FIXED_INTERVAL
}
