/*
 * Two-valued on/off setting that the farm, cluster and cluster member services read and set.
 */
package com.syratec.svc.sat.data;

public enum State {
	ENABLED,
	DISABLED
}
