package com.syratec.core.domainstate;

import java.util.concurrent.TimeUnit;

/**
 * The Class DomainState.
 */
public class DomainState {

	/** The Constant ADDITIONAL_SWITCHOVER_MAX_DURATION_MINS. */
	public static final int ADDITIONAL_SWITCHOVER_MAX_DURATION_MINS = 3;
	
	/** The Constant SWITCHOVER_MIN_DURATION_MINS. */
	public static final int SWITCHOVER_MIN_DURATION_MINS = 3;
	
	/** The domain id. */
	private String domainId;
	
	/** The maintenance mode. */
	private int maintenanceMode = 0;
	
	/** The announcement sec. */
	private int announcementSec = 0;
	
	/** The switchover max duration min. */
	private long switchoverMaxDurationMin = 0;
	
	/** The announcement end time. */
	private long announcementEndTime = 0;
	
	/** The forced switchover end time. */
	private long forcedSwitchoverEndTime = 0;
	
	/**
	 * Instantiates a new domain state.
	 *
	 * @param domainId the domain id
	 */
	public DomainState( String domainId ) {
		this.domainId = domainId;
	}
	
	/**
	 * Instantiates a new domain state.
	 *
	 * @param domainId the domain id
	 * @param maintenanceMode the maintenance mode
	 */
	public DomainState( String domainId, int maintenanceMode ) {
		this.domainId = domainId;
		this.maintenanceMode = maintenanceMode;
	}

	/**
	 * Instantiates a new domain state.
	 *
	 * @param domainId the domain id
	 * @param maintenanceMode the maintenance mode
	 * @param announcementSec the announcement sec
	 * @param switchoverMaxDurationMin the switchover max duration min
	 */
	public DomainState( String domainId, int maintenanceMode, int announcementSec, int switchoverMaxDurationMin ) {
		this.domainId = domainId;
		this.maintenanceMode = maintenanceMode;
		// setAnnouncementSec must run first, because setSwitchoverMaxDurationMin reads
		// announcementSec to place the forced end time.
		setAnnouncementSec(announcementSec);
		setSwitchoverMaxDurationMin(switchoverMaxDurationMin);
	}

	/**
	 * Gets the domain id.
	 *
	 * @return the domain id
	 */
	public String getDomainId() {
		return domainId;
	}

	/**
	 * Gets the maintenance mode.
	 *
	 * @return the maintenance mode
	 */
	public int getMaintenanceMode() {
		return maintenanceMode;
	}

	/**
	 * Sets the maintenance mode.
	 *
	 * @param maintenanceMode the new maintenance mode
	 */
	public void setMaintenanceMode(int maintenanceMode) {
		this.maintenanceMode = maintenanceMode;
	}

	/**
	 * Checks if is maintenane announced.
	 *
	 * @return true, if is maintenane announced
	 */
	public boolean isMaintenaneAnnounced() {
		return maintenanceMode == 37;
	}
	
	/**
	 * Checks if is maintenance started.
	 *
	 * @return true, if is maintenance started
	 */
	public boolean isMaintenanceStarted() {
		return maintenanceMode == 70;
	}

	/**
	 * Checks if is in maintenance.
	 *
	 * @return true, if is in maintenance
	 */
	public boolean isInMaintenance(){
		return maintenanceMode == 70
				|| maintenanceMode == 37;
	}
	
	/**
	 * Checks if is maintenance cancelled or completed.
	 *
	 * @return true, if is maintenance cancelled or completed
	 */
	public boolean isMaintenanceCancelledOrCompleted(){
		return maintenanceMode == 38
				|| ( maintenanceMode >= 71
				&& maintenanceMode <= 73 );
	}

	/**
	 * Checks if is MM announcement expired or complete.
	 *
	 * @return true, if is MM announcement expired or complete
	 */
	public boolean isMMAnnouncementExpiredOrComplete() {
		// announcementEndTime is set only by setAnnouncementSec. After the one- or two-argument
		// constructor it stays 0, so an announced state already reads as expired.
		return  ( isMaintenaneAnnounced() && System.currentTimeMillis() > getAnnouncementEndTime() )
				|| isMaintenanceCancelledOrCompleted();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Timing fields are printed only while in one of the two maintenance modes.
		if ( isInMaintenance() ) {
			return new StringBuilder( "DomainState domainId:" ).append( domainId )
					.append( " maintenanceMode:" ).append( maintenanceMode )
					.append( " announcementSec:" ).append( announcementSec )
					.append( " announcementEndTime:" ).append( announcementEndTime )
					.append( " switchoverMaxDurationMin:" ).append( switchoverMaxDurationMin )
					.append( " forcedSwitchoverEndTime:" ).append( forcedSwitchoverEndTime )
							.toString();
		}
		
		return new StringBuilder( "DomainState domainId:" ).append( domainId )
				.append( " maintenanceMode:" ).append( maintenanceMode )
				.toString();
	}

	/**
	 * Gets the announcement sec.
	 *
	 * @return the announcement sec
	 */
	public int getAnnouncementSec() {
		return announcementSec;
	}

	/**
	 * Sets the announcement sec.
	 *
	 * @param announcementSec the new announcement sec
	 */
	public void setAnnouncementSec(int announcementSec) {
		this.announcementSec = announcementSec;
		// This is absolute epoch milliseconds from the clock at call time, e.g. 90 s gives now +
		// 90,000 ms. Calling it later does not move forcedSwitchoverEndTime.
		this.announcementEndTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(announcementSec);
	}

	/**
	 * Gets the switchover max duration min.
	 *
	 * @return the switchover max duration min
	 */
	public long getSwitchoverMaxDurationMin() {
		return switchoverMaxDurationMin;
	}

	/**
	 * Sets the switchover max duration min.
	 *
	 * @param switchoverMaxDurationMin the new switchover max duration min
	 */
	public void setSwitchoverMaxDurationMin(long switchoverMaxDurationMin) {
		// The field keeps the value as passed, 0 included. Only the end-time computation below
		// substitutes one day.
		this.switchoverMaxDurationMin = switchoverMaxDurationMin;

		if(switchoverMaxDurationMin == 0 ) {
			switchoverMaxDurationMin = TimeUnit.DAYS.toMinutes( 1 );
		}

		// Example: announcementSec 60 and duration 0 give now + 60,000 ms + (1440 + 3) min ×
		// 60,000 = now + 86,640,000 ms.
		this.forcedSwitchoverEndTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(announcementSec)
				+ TimeUnit.MINUTES.toMillis( switchoverMaxDurationMin + ADDITIONAL_SWITCHOVER_MAX_DURATION_MINS );
	}

	/**
	 * Gets the forced switchover end time.
	 *
	 * @return the forced switchover end time
	 */
	public long getForcedSwitchoverEndTime() {
		return forcedSwitchoverEndTime;
	}

	/**
	 * Gets the announcement end time.
	 *
	 * @return the announcement end time
	 */
	public long getAnnouncementEndTime() {
		return announcementEndTime;
	}
}
