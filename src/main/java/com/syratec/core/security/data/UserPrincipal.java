/*
 * Holds one user's identity, account flags, tenant and host routing data, roles and permission
 * flags, and exposes them to Spring Security as an Authentication, a Principal and a UserDetails
 * at once. Several accessors from different interfaces read the same field: the username accessors
 * use the login, getCredentials returns the password, getDetails and getPrincipal return the
 * object itself, and the reconnect-ticket and deprecated SSO-token accessors share one token. The
 * permission object drives the derived views: getChannels runs every ChannelType through
 * buildChannelData, which picks that channel's flag word and limit, and buildChannelDataImpl turns
 * those into a ChannelData. toString and toJSONString give diagnostic text in which the token is
 * masked and the password appears only as presence or equality checks.
 */
package com.syratec.core.security.data;

import com.syratec.core.security.service.SessionIdHelper;
import com.syratec.core.security.util.SecureValueLogUtil;
import com.syratec.svc.agent.info.ChannelType;
import com.syratec.svc.base.util.Utils;
import com.syratec.svc.common.UserRole;
import com.syratec.util.FlagsUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class UserPrincipal implements Authentication, Principal, UserDetails {

	private static final long serialVersionUID = 1L;
	@Deprecated
	private static final Locale locale = Locale.US;
	
	private String login;
	private String password;
	private long pwdSetTimeMillis;
	/**
	 * Backs both the deprecated SSO-token accessors and the reconnect-ticket accessors, so writing
	 * through either pair changes what the other returns; the text renderings show it only through
	 * SecureValueLogUtil.getSecuredView.
	 */
	private String ssoToken;
	private String samlFederationId;
	private Collection<GrantedAuthority> authorities;
	private Collection<Role> roles;
	private UserPermission permission;
	
	/**
	 * With these defaults a new principal passes all three UserDetails checks (non-expired,
	 * non-locked, credentials non-expired) until one of the flags is set.
	 */
	private boolean enabled = true;
	private boolean locked = false;
	private boolean loginExpired = false;
	private boolean passwordExpired = false;
	
	private String partitionId;
	private String id;
	private String name;
	private String email;
	private String firstName;
	private String lastName;
	private Long svcProviderId;
	private Long orgId;
	private String orgName;
	private Long providerId;
	private Long dataCenterId;
	private String dataCenterName;
	private String domainId;
	private String dataSourceName;
	private String databaseName;
	private String jmsHost;
	private String coreHost;
	private List<String> providerHosts;
	private Long coreHostId;
	private Long masterDataOrgId;
	private TimeZone timeZone;
	private Date lastLoginTime;
	private String tokenId;
	private String vccSessionId;
	private long lastAccessedTimestamp;
	private boolean authenticated;
	private boolean vcc;
	private boolean scc;
	private boolean annonymousUser;
	private String customerPortalUrl;
	private Long sccTenantId;
	private String sccUserId;
	private Long tenantId;
	private boolean isMaintenanceNoticeAvailable;
	/**
	 * Starts as "F9", and getAppKey still returns "F9" after setAppKey(null), so callers never see
	 * a null key.
	 */
	private String appKey = "F9";
	private String appType;
	private Long accountId;
	@Deprecated
	private String appJsUrl;
	@Deprecated
	private String appCSSUrl;
	@Deprecated
	private boolean adtCustEnabled;
	private String primaryContactEmailFieldName;

	/**
	 * The constructor is package-private, so only code in this package can create instances;
	 * setAuthorities and setRoles are protected for the same group of callers.
	 */
	UserPrincipal() {
	}

	/**
	 * Builds a new list on each call, in ChannelType declaration order, keeping only channels for
	 * which buildChannelData returns data; the list is empty when no permission object has been
	 * set.
	 */
	public Collection<ChannelData> getChannels() {
		ArrayList<ChannelData> channels = new ArrayList<ChannelData>();
		for (ChannelType type: ChannelType.values()) {
			ChannelData data = buildChannelData(type);
			if (data != null) {
				channels.add(data);
			}
		}
		return channels;
	}

	/**
	 * Collects each UserRole whose vccRoleName matches one of the held roles, then lets
	 * PermissionEnum.getPermissions combine that role set with the permission object.
	 */
	public Set<PermissionEnum> getPermissions() {
		return PermissionEnum.getPermissions(permission,
			Arrays.stream(UserRole.values()).filter(role -> Role.hasRole(getRoles(), role.vccRoleName())).collect(
				Collectors.toSet()));
	}

	public boolean hasPermission(PermissionEnum perm) {
		return hasPermission(permission, perm);
	}

	/**
	 * Returns false when either argument is null, so isGranted is only reached with a real
	 * permission object.
	 */
	public static boolean hasPermission(UserPermission userPermission, PermissionEnum permEnum) {
		return (userPermission != null && permEnum != null) && permEnum.isGranted(userPermission);
    }

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}
	
	/**
	 * This method sets the password into Spring {@link UserDetails} structure.
	 * 
	 * @param password the password
	 */
	public void setPassword(String password) {
		this.password = password;		
	}
	
	@Deprecated
	public String getSsoToken() {
		return ssoToken;
	}
	
	@Deprecated
	public void setSsoToken(String ssoToken) {
		this.ssoToken = ssoToken;
	}
	
	/**
	 * Reads the same field as getSsoToken; the two names are interchangeable views of one value.
	 */
	public String getReconnectTicket() {
		return ssoToken;
	}
	
	public void setReconnectTicket(String ssoToken) {
		this.ssoToken = ssoToken;
	}
	
	/**
	 * 
	 * @return the granted authorities
	 */
	@Override
	public Collection<GrantedAuthority> getAuthorities() {
		return authorities;
	}
	
	protected void setAuthorities(Collection<GrantedAuthority> authorities) {
		this.authorities = authorities;
	}
	
	/**
	 * 
	 * @return user roles
	 */
	public Collection<Role> getRoles() {
		return roles;
	}

	public UserPermission getPermission() {
		return permission;
	}

	protected void setRoles(Collection<Role> roles) {
		this.roles = roles;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public boolean isLoginExpired() {
		return loginExpired;
	}
	
	public void setLoginExpired(boolean loginExpired) {
		this.loginExpired = loginExpired;
	}
	
	public boolean isPasswordExpired() {
		return passwordExpired;
	}
	
	public void setPasswordExpired(boolean passwordExpired) {
		this.passwordExpired = passwordExpired;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
		
	public String getFirstName() {
		return firstName;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public Long getSvcProviderId() {
		return svcProviderId;
	}
	
	public void setSvcProviderId(Long svcProviderId) {
		this.svcProviderId = svcProviderId;
	}
	
	public Long getOrgId() {
		return orgId;
	}
	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
		
	public String getOrgName() {
		return orgName;
	}
	
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public Long getMasterDataOrgId() {
		return masterDataOrgId;
	}
	
	public void setMasterDataOrgId(Long masterDataOrgId) {
		this.masterDataOrgId = masterDataOrgId;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}
	
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	
	public Date getLastLoginTime() {
		return lastLoginTime;
	}
	
	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}
	
	/**
	 * 
	 * @return username
	 */
	@Override
	public String getUsername() {
		// Returns the login, so setLogin and setUsername overwrite each other.
		return login;
	}	
	
	/**
	 * Each of these three checks is the negation of a stored flag; for example, setLocked(true)
	 * makes isAccountNonLocked return false.
	 */
	public boolean isAccountNonExpired() {
		return !loginExpired;
	}

	public boolean isAccountNonLocked() {
		return !locked;
	}

	public boolean isCredentialsNonExpired() {
		return !passwordExpired;
	}
	
	public void setUsername(String username) {
		this.login = username;
	}
	
	public String getTokenId() {
		return tokenId;
	}
	
	public void setTokenId(String tokenId) {		
		this.tokenId = tokenId;					
	}
	
	public String getVccSessionId() {
		return vccSessionId;
	}

	public void setVccSessionId(String vccSessionId) {
		this.vccSessionId = vccSessionId;
	}

	public long getLastAccessedTime() {
		return lastAccessedTimestamp;
	}
	
	public void setLastAccessedTime(long lastAccessedTimestamp) {		
		this.lastAccessedTimestamp = lastAccessedTimestamp;					
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * Simply stores the value; nothing in the body throws, whatever value is passed.
	 */
	public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
		authenticated = isAuthenticated;		
	}

	/**
	 * @return the password
	 */
	@Override
	public Object getCredentials() {
		// Returns the same password string as getPassword.
		return password;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getJmsHost() {
		return jmsHost;
	}

	public void setJmsHost(String jmsHost) {
		this.jmsHost = jmsHost;
	}

	public String getCoreHost() {
		return coreHost;
	}

	public void setCoreHost(String coreHost) {
		this.coreHost = coreHost;
	}

	public List<String> getProviderHosts() {
		return providerHosts;
	}

	public void setProviderHosts(List<String> providerHosts) {
		this.providerHosts = providerHosts;
	}

	/**
	 * @return this
	 */
	public Object getDetails() {
		// Returns the object itself, so the Authentication details and the principal resolve to
		// this one object.
		return this;
	}

	/**
	 * @return this
	 */
	@Override
	public Object getPrincipal() {
		return this;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public Long getProviderId() {
		return providerId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public Long getCoreHostId() {
		return coreHostId;
	}

	public void setCoreHostId(Long coreHostId) {
		this.coreHostId = coreHostId;
	}

	public boolean isVcc() {
		return vcc;
	}

	public void setVcc(boolean vcc) {
		this.vcc = vcc;
	}

	public boolean isScc() {
		return scc;
	}

	public void setScc(boolean scc) {
		this.scc = scc;
	}

	public String getCustomerPortalUrl() {
		return customerPortalUrl;
	}

	public void setCustomerPortalUrl(String customerPortalUrl) {
		this.customerPortalUrl = customerPortalUrl;
	}

	/**
	 * Matches the client role's vccRoleName against the held roles through Role.hasRole.
	 */
	public boolean hasRole(UserRole clientRole) {
		return Role.hasRole(roles, clientRole.vccRoleName());
	}

	public boolean hasAgentRole() {
		return Role.hasAgentRole(roles);
	}

	public boolean hasSupervisorRole() {
		return Role.hasSupervisorRole(roles);
	}

	public boolean isAnnonymousUser() {
		return annonymousUser;
	}

	public void setAnnonymousUser(boolean annonymousUser) {
		this.annonymousUser = annonymousUser;
	}

	/**
	 * Returns null when no permission object is set or the channel is not allowed. CALL and
	 * VOICE_MAIL need the vcc flag, and voice mail also needs CAN_PROCESS_SKILL_VOICEMAIL; both
	 * use the voice flags with a limit of 1. EMAIL, CHAT and SOCIAL need the scc flag and use
	 * their own flags and maximums. CASE ignores vcc and scc and depends only on
	 * isCaseMediaEnabled. Any other type falls through to null.
	 */
	private ChannelData buildChannelData(ChannelType channel) {
		if (permission != null) {
			switch (channel) {
				case CALL:
					if (vcc) return buildChannelDataImpl(channel, permission.getVoiceFlags(), 1);
					break;
				case VOICE_MAIL:
					if (vcc) {
						if (PermissionEnum.CAN_PROCESS_SKILL_VOICEMAIL.isGranted(permission)) {
							return buildChannelDataImpl(channel, permission.getVoiceFlags(), 1);
						}
					}
					break;
				case EMAIL:
					if (scc) return buildChannelDataImpl(channel, permission.getEmailFlags(), permission.getMaxEmails());
					break;
				case CHAT:
					if (scc) return buildChannelDataImpl(channel, permission.getChatFlags(), permission.getMaxChats());
					break;
				case SOCIAL:
					if (scc) return buildChannelDataImpl(channel, permission.getSocialFlags(), permission.getMaxSocials());
					break;
				case CASE:
					if (permission.isCaseMediaEnabled())
						return buildChannelDataImpl(channel, permission.getCaseFlags(), permission.getMaxCases());
					break;
				default:
					break;
			}
		}
		return null;
	}
	
	/**
	 * Returns data only when bit 0 is set; maxCount is copied unchanged. Flags 3 (binary 11) give
	 * an enabled channel with intelligent routing, flags 1 give one without routing, and flags 2
	 * give null because bit 0 is clear even though the routing bit is set.
	 */
	private static ChannelData buildChannelDataImpl(ChannelType channel, int flags, int maxCount) {
		// flag bit 0 enables the channel, bit 1 enables intelligent routing
		if (FlagsUtil.isSet(flags, 0)) {
			ChannelData data = new ChannelData();
			data.setType(channel);
			data.setMaxAllowedInteractions(maxCount);
			data.setIntelligentRouting(FlagsUtil.isSet(flags, 1));
			return data;
		}
		return null;
	}

	public long getPwdSetTimeMillis() {
		return pwdSetTimeMillis;
	}

	public void setPwdSetTimeMillis(long pwdSetTimeMillis) {
		this.pwdSetTimeMillis = pwdSetTimeMillis;
	}

	public Long getSccTenantId() {
		return sccTenantId;
	}

	public void setSccTenantId(Long sccTenantId) {
		this.sccTenantId = sccTenantId;
	}

	public String getSccUserId() {
		return sccUserId;
	}

	public void setSccUserId(String sccUserId) {
		this.sccUserId = sccUserId;
	}

	public Long getTenantId() {
		return this.tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public boolean isMaintenanceNoticeAvailable() {
		return this.isMaintenanceNoticeAvailable;
	}
	
	public void setMaintenanceNoticeAvailable(boolean isMaintenanceNoticeAvailable){
		this.isMaintenanceNoticeAvailable = isMaintenanceNoticeAvailable;
	}

	public Long getAccountId() {
		return this.accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getAppKey() {
		return appKey != null ? appKey : "F9";
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getPartitionId() {
		return partitionId;
	}

	public void setPartitionId(String partitionId) {
		this.partitionId = partitionId;
	}

	public void setPermission(UserPermission userPermission) {
		this.permission = userPermission;
	}

	public String getSamlFederationId() {
		return samlFederationId;
	}

	public void setSamlFederationId(String samlFederationId) {
		this.samlFederationId = samlFederationId;
	}

	public Long getDataCenterId() {
		return dataCenterId;
	}

	public void setDataCenterId(Long dataCenterId) {
		this.dataCenterId = dataCenterId;
	}

	public String getDataCenterName() {
		return dataCenterName;
	}

	public void setDataCenterName(String dataCenterName) {
		this.dataCenterName = dataCenterName;
	}

    public String getPrimaryContactEmailFieldName() {
        return primaryContactEmailFieldName;
    }

    public void setPrimaryContactEmailFieldName(final String primaryContactEmailFieldName) {
        this.primaryContactEmailFieldName = primaryContactEmailFieldName;
    }

    /**
     * Looks for an authority string exactly equal to "Service2Service", with case counted; a null
     * authorities collection gives false.
     */
    public boolean isService2Service() {
		if (authorities != null) {
			for (GrantedAuthority a : authorities) {
				if (a.getAuthority().equals("Service2Service")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Not stored: the value is derived on each call from the token id through SessionIdHelper.
	 */
	public String getSessionId() {
		return SessionIdHelper.getSessionId(getTokenId());
	}
	
	/**
	 * Gives a single-line summary in which the token is masked and roles print through their own
	 * toString, or as "none" when the collection is null.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("UserPrincipal");
		buf.append(" orgId:").append(orgId);
		buf.append(" accountId:").append(accountId);
		buf.append(" userId:").append(id);
		buf.append(" username:").append(getUsername());
		buf.append(" scctenantid:").append(getSccTenantId());
		buf.append(" ssoToken:").append(SecureValueLogUtil.getSecuredView(ssoToken));
		buf.append(" coreHost:").append(coreHost);
		buf.append(" coreHostId:").append(coreHostId);
		buf.append(" jmsHost:").append(jmsHost);
		buf.append(" vccAgentSession:").append(vccSessionId);
		buf.append(" dbName:").append(databaseName);
		buf.append(" dbSrc:").append(dataSourceName);
		// True only when both values are non-null and equal, so the result shows a match without
		// printing either secret.
		buf.append(" passwordSameAsSsoToken:").
			append(password != null && ssoToken != null && password.equals(ssoToken));
		buf.append(" roles:").append(roles != null ? roles : "none");
		return buf.toString();
	}
		
	/**
	 * Fills a string map, then wraps it with the serialized permission object. Fields passed
	 * through String.valueOf, such as the Long ids, become the text "null" when unset, while plain
	 * String fields keep a real null. Any exception thrown while building produces an error object
	 * in place of the result, so callers always get a string back.
	 */
	public String toJSONString() {		
		try {
			Map<String, String> map = new HashMap<String, String>();									
			map.put("sessionId", getSessionId());
			map.put("login", login);
			// Records only whether a password is set, never its value.
			map.put("hasPassword", String.valueOf(password != null));
			map.put("ssoToken", SecureValueLogUtil.getSecuredView(ssoToken));
			map.put("passwordSameAsSsoToken", String.valueOf(
				password != null && ssoToken != null && password.equals(ssoToken)));
			if (authorities != null) {
				List<String> list = new ArrayList<String>();
				for (GrantedAuthority a : authorities) {
					// Null authorities are skipped, and roles that are null or have no name are
					// skipped further down, so the lists contain only usable names.
					if (a == null) {
						continue;
					}
					list.add(a.getAuthority());
				}
				// The list's toString gives bracketed, comma-separated text such as "[A, B]",
				// stored as one string value and not as a JSON array.
				map.put("authorities", list.toString());
			}
			if (roles != null) {
				List<String> list = new ArrayList<String>();
				for (Role r : roles) {
					if (r == null || r.getName() == null) {
						continue;
					}
					list.add(r.getName());
				}
				map.put("roles", list.toString());
			}			
			map.put("enabled", String.valueOf(enabled));
			map.put("locked", String.valueOf(locked));
			map.put("loginExpired", String.valueOf(loginExpired));
			map.put("passwordExpired", String.valueOf(passwordExpired));
			map.put("id", id);
			map.put("name", name);
			map.put("firstName", firstName);
			map.put("lastName", lastName);
			map.put("svcProviderId", String.valueOf(svcProviderId));
			map.put("orgId", String.valueOf(orgId));
			map.put("orgName", orgName);
			map.put("domainId", domainId);
			map.put("dataCenterId", String.valueOf(dataCenterId));
			map.put("dataCenterName", dataCenterName);
			map.put("dataSourceName", dataSourceName);
			map.put("databaseName", databaseName);
			map.put("jmsHost", jmsHost);
			map.put("coreHost", coreHost);
			map.put("providerHosts", String.valueOf(providerHosts));
			map.put("hostId", String.valueOf(coreHostId));
			map.put("masterDataOrgId", String.valueOf(masterDataOrgId));
			map.put("timeZone", String.valueOf(timeZone));			
			map.put("lastLoginTime", String.valueOf(lastLoginTime));
			map.put("lastAccessedTimestamp", String.valueOf(lastAccessedTimestamp));
			map.put("authenticated", String.valueOf(authenticated));
			map.put("vcc", String.valueOf(vcc));
			map.put("scc", String.valueOf(scc));
			map.put("customerPortalUrl", customerPortalUrl);
			// The outer object is assembled by hand into the form {"principal" :
			// {...},"permission":...}, with the permission object serialized separately by
			// Utils.toJSONString.
			StringBuilder buf = new StringBuilder("{\"principal\" : ");
			buf.append(Utils.toJSONString(false, map));
			buf.append(",");
			buf.append("\"permission\":").append(Utils.toJSONString(false, permission));
			buf.append("}");			
			return buf.toString();
		} catch (Exception e) {			
			// The exception message is placed between quotes in the error object as it is, with no
			// escaping applied.
			return "{\"error\":\"" + e.getMessage() + "\"}";
		}
	}

}
