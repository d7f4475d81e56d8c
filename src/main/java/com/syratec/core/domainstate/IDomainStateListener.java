package com.syratec.core.domainstate;

/**
 * Listener notified when a domain state changes.
 */
public interface IDomainStateListener {
	
	/**
	 * Note, domainState and its content should be considered as immutable
	 *
	 * @param domainState the domain state
	 */
	public void onDomainStateChanged( DomainState domainState );
}
