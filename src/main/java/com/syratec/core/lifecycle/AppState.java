/*
 * Lifecycle phases of the application; AppInfo begins in STARTING.
 */
package com.syratec.core.lifecycle;

public enum AppState {
	STARTING,
	STARTED,
	STOPPED
	;
}
