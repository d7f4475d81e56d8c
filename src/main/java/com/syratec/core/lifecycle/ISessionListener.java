package com.syratec.core.lifecycle;

/**
 * Receives session login and logout callbacks, ordered and dispatched per the IPrioritizedListener
 * settings.
 */
public interface ISessionListener extends IPrioritizedListener {
	/** A callback when a new session is logged in.
	 * 
	 * @param timestamp - the time stamp of the login
	 * @param username - an user name associated with a session
	 * @param tokenId - a session token Id
	 */
	void onLogin(long timestamp, String username, String tokenId);

	/** A callback at the beginning of session log out.
	 * 
	 * @param timestamp - the time stamp when this log out was issued.
	 * @param username - an user name associated with a session
	 * @param tokenId - a session token Id
	 */
	void onBeforeLogout(long timestamp, String username, String tokenId);

	/** A callback at the end of session log out.
	 * 
	 * @param timestamp - the time stamp when this log out was issued.
	 * @param username - an user name associated with a session
	 * @param tokenId - a session token Id
	 */
	void onLogout(long timestamp, String username, String tokenId);
	
	/**
	 * Does nothing by default, so implementers override this only to react to
	 * onLogoutFromAnotherDC events.
	 */
	default void onLogoutFromAnotherDC(long timestamp, String username, String tokenId, long domainId) {
		return;
	}
	
}
