/*
 * Declares the queries the security layer needs: org names, roles and metadata by org id, SSO
 * settings by domain name or id, farm versions, session creation, user lookups and credential
 * checks, launch-token upkeep and configuration entries. Several lookups come as overloads that
 * differ only in key type or in how much of the session identity the caller supplies.
 */
package com.syratec.core.security.service;

import com.syratec.core.app.Session;
import com.syratec.core.common.Version;
import com.syratec.core.domainstate.OrgMetadata;
import com.syratec.core.security.data.Role;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.data.UserSSOInfo;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.core.security.service.cloud.CloudConfigData;
import com.syratec.core.security.service.saml.DomainSSOSettings;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public interface ISecurityQueryHelper {

	/**
	 * @param orgId
	 * @return org name for specified orgId
	 */
	String getOrgName(Long orgId);

	/**
	 * @param orgId
	 * @return org role for specified orgId
	 */
	String getRoleName(Long orgId);

	List<Role> getRoles(Long orgId);

	/**
	 * Both ids are primitive longs, so null cannot be passed here, unlike loadMetadata, which
	 * takes a boxed org id.
	 */
	Metadata loadMetadataByFarmId(long farmId, long orgId);

	DomainSSOSettings getDomainSSOSettings(String domainName);

	DomainSSOSettings getDomainSSOSettings(long domainId);

	/**
	 * Returns a list of settings for the domain name, where the getDomainSSOSettings overloads
	 * return a single object.
	 */
	List<DomainSSOSettings> getDomainSSOProviderSettings(String domainName);

	/**
	 * Select domain SSO settings for a given domainId and IDP name
	 *
	 * @param domainId the domain Id to look up SSO settings
	 * @param idpName  the IDP name requested
	 */
	DomainSSOSettings getDomainSSOProviderSettingsByDomainIdAndIdpName(long domainId, String idpName);

	Version getFarmVersionForDomainId(long domainId);

    Version getFarmVersionForEntityId(String entityId);

    Metadata loadMetadata(Long orgId);

	OrgMetadata getOrgMetadata(Long orgId, boolean forLogin);

	<R> R executeWithCustomerDBContext(long orgId, Supplier<R> method);

	/**
	 * The widest initSession overload: besides the user identifiers and org name it takes domain
	 * name, token, a logout callback from a Boolean and a Long to a Boolean, and a map from org id
	 * to Instant.
	 */
	Session initSession(String username, String userId, String sccUserId, String orgName, String domainName, String token, BiFunction<Boolean, Long, Boolean> onLogoutAction, Map<Long, Instant> orgDbContextKeys);

	Session initSession(String username, String userId, String sccUserId, String orgName, String domainName, String token, Map<Long, Instant> orgDbContextKeys);

	/**
	 * Drops domain name and token, so only identity, org name and the org-to-Instant map are
	 * supplied.
	 */
	Session initSession(String username, String userId, String sccUserId, String orgName, Map<Long, Instant> orgDbContextKeys);

	/**
	 * The session of a SAML login: the user's federation id must be the given one.
	 */
	Session initSession(String username, String tokenId, String samlFederationId, String appKey);

	/**
	 * The session of a user authenticated before (JWT).
	 */
	Session initSession(String username, String tokenId, String appKey);

	String findUser(String username, String orgId);

	String getCustomerPortalTicket(UserPrincipal userPrincipal);

	boolean verifyUserPassword(String username, String password);

	UserPrincipal updateUserPrincipal(UserPrincipal userPrincipal);

	UserPrincipal updateUserPrincipalFast(UserPrincipal userPrincipal);

	UserSSOInfo loadUserInfoBySSOToken(String ssoToken, Long orgId);

	String getClientURL(Long orgId);

	Map<String, String> getCompanyPropertiesOrDefault(Long orgId);

	String getFive9ClientURL();

	String getDefaultCloudServiceBaseUrl();

	CloudConfigData getFDMCloudConfigData(Long orgId);

	void reloadUserPermission(UserPrincipal userPrincipal);

	String getVccConfigEntry(String key);

	String updateUserLaunchToken(Long domainId, String userName, UserLaunchType launchType);

	/**
	 * The varargs parameter lets callers pass any number of launch types, including none.
	 */
	void cleanupUserLaunchTokens(Long tokenId, String resourceId, UserLaunchType... resourceTypes);

	boolean cleanupUserLaunchTokensPerDomain(long orgId, String sourceToken, UserLaunchType userLaunchType, Instant expiry);

	List<String> getCloudTrustedIssuersForDomain(Long orgId);

	UserData verifyCredentials(String username, String password);

	String getCustomerPortalUrl(long orgId);
}
