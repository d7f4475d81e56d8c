/*
 * Snapshots domain-level permission values from the user of the current session and can replay
 * them onto a UserPermissionBuilder. fromCurrentSession fills a new instance through its setters,
 * and applyToBuilder later writes the same seven values to a builder, so each value taken from the
 * session ends up on the builder.
 */
package com.syratec.core.security.data;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.security.service.UserUtils;

public final class DomainSpecificData {
	// wrapper around domain-specific data 
	Long extentsFlags;
	/**
	 * The booleans default to false when an instance is built without fromCurrentSession.
	 */
	boolean canUseVideo;
	boolean domainCanUseWebAnalytics;
	boolean isChatSmsEnabled;
	boolean isChatSocialEnabled;
	boolean isMessagingApiEnabled;
	
	Long domainFlags;
	
	public Long getExtentsFlags() {
		return extentsFlags;
	}

	public void setExtentsFlags(Long extentsFlags) {
		this.extentsFlags = extentsFlags;
	}

	public boolean isCanUseVideo() {
		return canUseVideo;
	}
	
	public void setCanUseVideo(boolean canUseVideo) {
		this.canUseVideo = canUseVideo;
	}
	
	public boolean isDomainCanUseWebAnalytics() {
		return domainCanUseWebAnalytics;
	}
	
	public void setDomainCanUseWebAnalytics(boolean domainCanUseWebAnalytics) {
		this.domainCanUseWebAnalytics = domainCanUseWebAnalytics;
	}


	public boolean isChatSmsEnabled() {
		return isChatSmsEnabled;
	}

	public boolean isChatSocialEnabled() {
		return isChatSocialEnabled;
	}

	public boolean isMessagingApiEnabled() {
		return isMessagingApiEnabled;
	}

	public void setChatSmsEnabled(boolean isChatSmsEnabled) {
		this.isChatSmsEnabled = isChatSmsEnabled;
	}
	
	public void setChatSocialEnabled(boolean isChatSocialEnabled) {
		this.isChatSocialEnabled = isChatSocialEnabled;
	}
	
	public void setMessagingApiEnabled(boolean isMessagingApiEnabled) {
		this.isMessagingApiEnabled = isMessagingApiEnabled;
	}

	public Long getDomainFlags() {
		return domainFlags;
	}

	public void setDomainFlags(Long domainFlags) {
		this.domainFlags = domainFlags;
	}
	
	/**
	 * Returns null when no session is bound; otherwise each of the seven values is read from the
	 * session user's UserPermission and copied field for field.
	 */
	public static DomainSpecificData fromCurrentSession() {
		Session session = SessionHolder.getSession();
		if (session == null) {
			return null;
		}
		
		UserPermission perm = session.getUser().getPermission();
		
		DomainSpecificData data = new DomainSpecificData();
		data.setExtentsFlags(perm.getExtentsFlags());
		data.setCanUseVideo(perm.isCanUseVideo());
		data.setDomainCanUseWebAnalytics(perm.isDomainCanUseWebAnalytics());
		data.setChatSmsEnabled(perm.isChatSmsEnabled());
		data.setChatSocialEnabled(perm.isChatSocialEnabled());
		data.setMessagingApiEnabled(perm.isMessagingApiEnabled());
		Long domainFlags = perm.getDomainFlags();
		data.setDomainFlags(domainFlags);
		
		return data;
	}
	
	/**
	 * extentsFlags and the five booleans go to UserUtils.setExtentsData in this argument order,
	 * and domainFlags is set on the builder separately afterwards.
	 */
	public void applyToBuilder(UserPermissionBuilder  builder) {
		UserUtils.setExtentsData(builder, extentsFlags, canUseVideo, 
				domainCanUseWebAnalytics, isChatSmsEnabled, isChatSocialEnabled, isMessagingApiEnabled);
		builder.setDomainFlags(domainFlags);
	}
}
