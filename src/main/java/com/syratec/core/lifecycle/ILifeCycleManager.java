/*
 * Contract for the bean that takes app start, stop and shutdown timestamps, relays session events
 * and reports app info and state.
 */
package com.syratec.core.lifecycle;

import com.syratec.core.security.ISecurityEventMessage;

public interface ILifeCycleManager {
	
	public void appStarted(long timestamp);

	public void appStopped(long timestamp);

	public void shutdown(long timestamp);
	
	public void propogateSessionEvent(ISecurityEventMessage event);

	public AppInfo getAppInfo();
	
	public AppState getAppState();

}
