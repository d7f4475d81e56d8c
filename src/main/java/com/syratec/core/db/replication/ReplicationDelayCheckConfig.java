package com.syratec.core.db.replication;

import com.syratec.core.db.data.EntityType;

/**
 * The Class ReplicationDelayCheckConfig.
 */
public class ReplicationDelayCheckConfig {
	
	/** The wait for replication delay. */
	private boolean waitForReplicationDelay;
	
	/** The timeout in seconds. */
	private int timeoutInSeconds;
	
	/** The max waiting time seconds. */
	private int maxWaitingTimeSeconds;
	
	/** The alternate sources. */
	private EntityType[] alternateSources;
	
	/** The fail query on replication delay. */
	private boolean failQueryOnReplicationDelay;
	
	/**
	 * Instantiates a new replication delay check config.
	 */
	public ReplicationDelayCheckConfig() {
	}

	/**
	 * Instantiates a new replication delay check config.
	 *
	 * @param waitForReplicationDelay the wait for replication delay
	 * @param failQueryOnReplicationDelay the fail query on replication delay
	 * @param timeoutInSeconds the timeout in seconds
	 * @param maxWaitingTimeSeconds the max waiting time seconds
	 * @param alternateSources the alternate sources
	 */
	public ReplicationDelayCheckConfig( boolean waitForReplicationDelay, boolean failQueryOnReplicationDelay, int timeoutInSeconds
																 				, int maxWaitingTimeSeconds, EntityType[] alternateSources) {
		// The array is stored as passed and later returned by reference, so later changes the
		// caller makes to it show through here.
		this.waitForReplicationDelay = waitForReplicationDelay;
		this.failQueryOnReplicationDelay = failQueryOnReplicationDelay;
		// timeoutInSeconds is the wait handed to master_pos_wait on the server.
		// maxWaitingTimeSeconds bounds how long the calling thread blocks. ReplicationUtils reads
		// only these two fields.
		this.timeoutInSeconds = timeoutInSeconds;
		this.maxWaitingTimeSeconds = maxWaitingTimeSeconds;
		this.alternateSources = 	alternateSources;
	}

	/**
	 * Checks if is wait for replication delay.
	 *
	 * @return true, if is wait for replication delay
	 */
	public boolean isWaitForReplicationDelay() {
		return waitForReplicationDelay;
	}

	/**
	 * Sets the wait for replication delay.
	 *
	 * @param waitForReplicationDelay the new wait for replication delay
	 */
	public void setWaitForReplicationDelay(boolean waitForReplicationDelay) {
		this.waitForReplicationDelay = waitForReplicationDelay;
	}

	/**
	 * Gets the timeout in seconds.
	 *
	 * @return the timeout in seconds
	 */
	public int getTimeoutInSeconds() {
		return timeoutInSeconds;
	}

	/**
	 * Sets the timeout in seconds.
	 *
	 * @param timeoutInSeconds the new timeout in seconds
	 */
	public void setTimeoutInSeconds(int timeoutInSeconds) {
		this.timeoutInSeconds = timeoutInSeconds;
	}

	/**
	 * Gets the max waiting time seconds.
	 *
	 * @return the max waiting time seconds
	 */
	public int getMaxWaitingTimeSeconds() {
		return maxWaitingTimeSeconds;
	}

	/**
	 * Sets the max waiting time seconds.
	 *
	 * @param maxWaitingTimeSeconds the new max waiting time seconds
	 */
	public void setMaxWaitingTimeSeconds(int maxWaitingTimeSeconds) {
		this.maxWaitingTimeSeconds = maxWaitingTimeSeconds;
	}

	/**
	 * Gets the alternate sources.
	 *
	 * @return the alternate sources
	 */
	public EntityType[] getAlternateSources() {
		return alternateSources;
	}

	/**
	 * Sets the alternate sources.
	 *
	 * @param alternateSources the new alternate sources
	 */
	public void setAlternateSources(EntityType[] alternateSources) {
		// No copy is made. Null is accepted and toString prints it.
		this.alternateSources = alternateSources;
	}
	
	/**
	 * Checks if is fail query on replication delay.
	 *
	 * @return true, if is fail query on replication delay
	 */
	public boolean isFailQueryOnReplicationDelay() {
		return failQueryOnReplicationDelay;
	}


	/**
	 * Sets the fail query on replication delay.
	 *
	 * @param failQueryOnReplicationDelay the new fail query on replication delay
	 */
	public void setFailQueryOnReplicationDelay(boolean failQueryOnReplicationDelay) {
		this.failQueryOnReplicationDelay = failQueryOnReplicationDelay;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder( "ReplicationDelayCheckConfig [" )
			.append( " waitForReplicationDelay:" ).append( waitForReplicationDelay)
			.append( " failQueryOnReplicationDelay:" ).append( failQueryOnReplicationDelay)
			.append( " timeoutInSeconds:" ).append( timeoutInSeconds)
			.append( " maxWaitingTimeSeconds:" ).append( maxWaitingTimeSeconds)
			.append( " alternateSources: {" );
		
		// A null array prints as "{null}" and an empty one as "{}".
		if ( alternateSources != null ) {
			for ( EntityType e: alternateSources ) {
				// Entries are appended with no separator, so several sources run together in the
				// output.
				buf.append( e );
			}
		} else {
			buf.append( "null" );
		}
		
		buf.append( "}]" );
		
		return buf.toString();
	}
}
