/*
 * Answers the security service's login, session, SSO and launch-token lookups against the main
 * database, each through a named Query bean run by sqlDataEntity. Most per-org values come from
 * one org row read by loadOrgValue, and user logins go from loadUserData through authenticate to
 * buildUserPrincipal, which adds roles and permissions read with further queries. initSession also
 * writes the loaded user to ExecutionContext and the finished session to SessionHolder, so both
 * are thread-bound state that callers read afterwards. Launch tokens are rows that
 * updateUserLaunchToken replaces and the cleanup methods delete, each expiring
 * launchTokenTtlMinutes after it is made.
 */
package com.syratec.core.security.service;

import com.syratec.auth.HashUtils;
import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.common.Version;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.RowData;
import com.syratec.core.db.providers.CompanyPropertiesProvider;
import com.syratec.core.domainstate.OrgMetadata;
import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.Role;
import com.syratec.core.security.data.UserPermission;
import com.syratec.core.security.data.UserPermissionBuilder;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.data.UserPrincipalBuilder;
import com.syratec.core.security.data.UserSSOInfo;
import com.syratec.core.security.service.auth.data.ClusterInfo;
import com.syratec.core.security.service.auth.data.DataCenterInfo;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.core.security.service.cloud.CloudConfigData;
import com.syratec.core.security.service.saml.DomainSSOSettings;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;

/**
 * ISecurityQueryHelper over the VCC main database: every lookup runs a named Query bean through
 * sqlDataEntity. Company-level URLs come from the company properties (company 0 holds the
 * defaults).
 */
public class VCCSecurityQueryHelper implements ISecurityQueryHelper {

	/**
	 * Shared by every method for entry and exit tracing; debugExit logs its value and hands it
	 * back, which is why most returns wrap their result in it.
	 */
	private static final ILogger LOG = Log4jLogger.build(VCCSecurityQueryHelper.class);

	/**
	 * softwareName under which customer portal tickets are stored and looked up in the
	 * launch-token rows.
	 */
	private static final String CUSTOMER_PORTAL_SOFTWARE_NAME = "CustomerPortal";
	/**
	 * ExecutionContext key for the customer database name; executeWithCustomerDBContext saves and
	 * restores it around the caller's code.
	 */
	private static final String CUSTOMER_DB_NAME = "customerDB-databaseName";
	/**
	 * ExecutionContext key for the customer data source name, saved and restored together with the
	 * database name.
	 */
	private static final String CUSTOMER_DS_NAME = "customerDB-dataSourceName";
	/**
	 * Key of the configuration entry that holds the default cloud auth URI, read when a domain has
	 * no auth URI of its own.
	 */
	private static final String CLOUD_AUTH_URI = "cloud.fdm.auth_uri";

	/**
	 * Runs every query below; select calls its callback once per row, while singletonSelect
	 * returns the callback's value for the one row.
	 */
	@Resource(name = "sqlDataEntity")
	private ISQLDataEntity sqlDataEntity;

	/**
	 * Maps an org id to the company id that the company properties are keyed by.
	 */
	@Resource(name = "companyIdCache")
	private CompanyIdCache companyIdCache;

	@Resource(name = "companyPropertiesProvider")
	private CompanyPropertiesProvider companyPropertiesProvider;

	/**
	 * Query beans are injected by bean name; each method below names the parameters its query
	 * needs, such as "orgId", "userId" or "entityId".
	 */
	@Resource(name = "loadUserByUsernameQuery")
	private Query loadUserByUsernameQuery;
	@Resource(name = "loadUserByIdQuery")
	private Query loadUserByIdQuery;
	@Resource(name = "loadUserRolesQuery")
	private Query loadUserRolesQuery;
	@Resource(name = "updateFailedLoginCountQuery")
	private Query updateFailedLoginCountQuery;
	@Resource(name = "loadRolesByDomainIdQuery")
	private Query loadRolesByDomainIdQuery;
	@Resource(name = "loadOrgDataByDomainIdQuery")
	private Query loadOrgDataByDomainIdQuery;
	@Resource(name = "loadFarmRouteKeysQuery")
	private Query loadFarmRouteKeysQuery;
	@Resource(name = "loadDataCenterApiUrlsQuery")
	private Query loadDataCenterApiUrlsQuery;
	@Resource(name = "loadDomainSSOSettingsByEntityIdQuery")
	private Query loadDomainSSOSettingsByEntityIdQuery;
	@Resource(name = "loadDomainSSOSettingsByDomainIdQuery")
	private Query loadDomainSSOSettingsByDomainIdQuery;
	@Resource(name = "loadDomainSSOSettingsByDomainIdAndIdpNameQuery")
	private Query loadDomainSSOSettingsByDomainIdAndIdpNameQuery;
	@Resource(name = "findUserBySamlFederationIdQuery")
	private Query findUserBySamlFederationIdQuery;
	@Resource(name = "loadFarmVersionByEntityIdQuery")
	private Query loadFarmVersionByEntityIdQuery;
	@Resource(name = "loadUserInfoBySSOTokenQuery")
	private Query loadUserInfoBySSOTokenQuery;
	@Resource(name = "findUserLaunchQuery")
	private Query findUserLaunchQuery;
	@Resource(name = "insertUserLaunchQuery")
	private Query insertUserLaunchQuery;
	@Resource(name = "deleteUserLaunchQuery")
	private Query deleteUserLaunchQuery;
	@Resource(name = "deleteUserLaunchAllTypesQuery")
	private Query deleteUserLaunchAllTypesQuery;
	@Resource(name = "deleteExpiredDomainLaunchQuery")
	private Query deleteExpiredDomainLaunchQuery;
	@Resource(name = "loadCloudTrustedIssuersQuery")
	private Query loadCloudTrustedIssuersQuery;
	@Resource(name = "loadVccConfigEntryQuery")
	private Query loadVccConfigEntryQuery;

	/**
	 * Data center this server runs in; an org whose active data center differs is logged in by
	 * that data center. Null means every org is served here.
	 */
	private Long localDataCenterId;

	/**
	 * How long a launch token (customer portal ticket, SSO autologin token) stays valid.
	 */
	private long launchTokenTtlMinutes = 60;

	/**
	 * Reads the domain name from the org row; null when orgId is null or the org is unknown.
	 */
	@Override
	public String getOrgName(Long orgId) {
		LOG.debug("getOrgName(orgId='<>')", orgId);
		return LOG.debugExit("getOrgName returns '<>'", loadOrgValue(orgId, data -> data.getString("domainName")));
	}

	/**
	 * Reads the roleName column of the org row; same null rules as getOrgName.
	 */
	@Override
	public String getRoleName(Long orgId) {
		LOG.debug("getRoleName(orgId='<>')", orgId);
		return LOG.debugExit("getRoleName returns '<>'", loadOrgValue(orgId, data -> data.getString("roleName")));
	}

	/**
	 * Unlike loadUserRoles, which keeps only role names, this fills id, description, data source
	 * and active flag for each role of the org.
	 */
	@Override
	public List<Role> getRoles(Long orgId) {
		LOG.debug("getRoles(orgId='<>')", orgId);
		final List<Role> roles = new ArrayList<>();
		// The callback adds one Role per row, so an org with no roles gets an empty list, never
		// null.
		sqlDataEntity.select(loadRolesByDomainIdQuery, "orgId", orgId, data -> roles.add(new Role.Builder()
				.setId(data.getObject("id", Long.class))
				.setDescText(data.getString("descText"))
				.setDataSrc(data.getString("dataSrc"))
				.setActive(data.getString("active"))
				.build(data.getString("name"))));
		return LOG.debugExit("getRoles returns '<>'", roles);
	}

	/**
	 * The farm comes from the caller; only the data center is read from the org, so an unknown org
	 * still gets farm route keys but an empty data center.
	 */
	@Override
	public Metadata loadMetadataByFarmId(long orgId, long farmId) {
		LOG.debug("loadMetadataByFarmId(orgId='<>', farmId='<>')", orgId, farmId);
		final Long dataCenterId = loadOrgValue(orgId, data -> data.getObject("dataCenterId", Long.class));
		return LOG.debugExit("loadMetadataByFarmId returns '<>'", buildMetadata(farmId, dataCenterId));
	}

	/**
	 * Both ids are read from the one org row in a single query, carried out of the callback in a
	 * map.
	 */
	@Override
	public Metadata loadMetadata(Long orgId) {
		LOG.debug("loadMetadata(orgId='<>')", orgId);
		final Map<String, Long> ids = loadOrgValue(orgId, data -> {
			Map<String, Long> map = new HashMap<>();
			map.put("farmId", data.getObject("farmId", Long.class));
			map.put("dataCenterId", data.getObject("dataCenterId", Long.class));
			return map;
		});
		// An unknown org, or an org on no farm, has no routing metadata.
		if (ids == null || ids.get("farmId") == null) {
			return LOG.debugExit("loadMetadata returns '<>'", null);
		}
		// The data center id may still be null here; buildMetadata then leaves the data center
		// without API URLs.
		return LOG.debugExit("loadMetadata returns '<>'", buildMetadata(ids.get("farmId"), ids.get("dataCenterId")));
	}

	/**
	 * Builds routing metadata in two queries: the farm's route keys, then the host of each cluster
	 * in the data center.
	 */
	private Metadata buildMetadata(long farmId, Long dataCenterId) {
		final Metadata metadata = new Metadata();
		metadata.setFarmId(farmId);
		// The callback fills the metadata in place and the returned value is dropped; when the
		// farm has no row, the route keys stay unset and only the farm id is filled.
		sqlDataEntity.singletonSelect(loadFarmRouteKeysQuery, "farmId", farmId, data -> {
			metadata.setAPIRouteKey(data.getString("apiRouteKey"));
			metadata.setUIRouteKey(data.getString("uiRouteKey"));
			metadata.setStreamRouteKey(data.getString("streamRouteKey"));
			return metadata;
		});
		// Always set, even when empty, so callers get a data center object and not null.
		final DataCenterInfo dataCenter = new DataCenterInfo();
		// With no data center id no query runs and the API URL list stays empty.
		if (dataCenterId != null) {
			sqlDataEntity.select(loadDataCenterApiUrlsQuery, "dataCenterId", dataCenterId,
					data -> dataCenter.getApiUrls().add(new ClusterInfo(data.getString("host"))));
		}
		metadata.setActiveDataCenter(dataCenter);
		return metadata;
	}

	/**
	 * Takes the first of the entity's providers in the order the query returns them; null when the
	 * entity has none.
	 */
	@Override
	public DomainSSOSettings getDomainSSOSettings(String entityId) {
		LOG.debug("getDomainSSOSettings(entityId='<>')", entityId);
		final List<DomainSSOSettings> settings = getDomainSSOProviderSettings(entityId);
		return LOG.debugExit("getDomainSSOSettings returns '<>'", settings.isEmpty() ? null : settings.get(0));
	}

	/**
	 * Returns null when the domain has no SSO settings row.
	 */
	@Override
	public DomainSSOSettings getDomainSSOSettings(long domainId) {
		LOG.debug("getDomainSSOSettings(domainId='<>')", domainId);
		return LOG.debugExit("getDomainSSOSettings returns '<>'",
				sqlDataEntity.singletonSelect(loadDomainSSOSettingsByDomainIdQuery, "orgId", domainId, this::toDomainSSOSettings));
	}

	/**
	 * One entity id can map to several providers; each row becomes its own settings object.
	 */
	@Override
	public List<DomainSSOSettings> getDomainSSOProviderSettings(String entityId) {
		LOG.debug("getDomainSSOProviderSettings(entityId='<>')", entityId);
		final List<DomainSSOSettings> settings = new ArrayList<>();
		sqlDataEntity.select(loadDomainSSOSettingsByEntityIdQuery, "entityId", entityId,
				data -> settings.add(toDomainSSOSettings(data)));
		return LOG.debugExit("getDomainSSOProviderSettings returns '<>'", settings);
	}

	/**
	 * Selects one identity provider of a domain by name, binding both "orgId" and "idpName".
	 */
	@Override
	public DomainSSOSettings getDomainSSOProviderSettingsByDomainIdAndIdpName(long domainId, String idpName) {
		LOG.debug("getDomainSSOProviderSettingsByDomainIdAndIdpName(domainId='<>', idpName='<>')", domainId, idpName);
		final Map<String, Object> params = new HashMap<>();
		params.put("orgId", domainId);
		params.put("idpName", idpName);
		return LOG.debugExit("getDomainSSOProviderSettingsByDomainIdAndIdpName returns '<>'",
				sqlDataEntity.singletonSelect(loadDomainSSOSettingsByDomainIdAndIdpNameQuery, params, this::toDomainSSOSettings));
	}

	/**
	 * Maps one SSO settings row; every SSO query above shares this mapping, so their column names
	 * must match it.
	 */
	private DomainSSOSettings toDomainSSOSettings(RowData data) {
		final DomainSSOSettings settings = new DomainSSOSettings();
		settings.setDomainId(data.getObject("domainId", Long.class));
		settings.setName(data.getString("name"));
		settings.setIssuerURL(data.getString("issuerURL"));
		settings.setValidUntil(data.getString("validUntil"));
		settings.setX509Certificate(data.getString("x509Certificate"));
		settings.setPostBindingURL(data.getString("postBindingURL"));
		settings.setRedirectBindingURL(data.getString("redirectBindingURL"));
		settings.setNameIdFormat(data.getString("nameIdFormat"));
		return settings;
	}

	/**
	 * The farm version comes as a string from the org row and is wrapped in Version only when
	 * present.
	 */
	@Override
	public Version getFarmVersionForDomainId(long domainId) {
		LOG.debug("getFarmVersionForDomainId(domainId='<>')", domainId);
		final String version = loadOrgValue(domainId, data -> data.getString("farmVersion"));
		return LOG.debugExit("getFarmVersionForDomainId returns '<>'", version == null ? null : new Version(version));
	}

	/**
	 * Same as the domain variant, but the farm is found through an SSO entity id.
	 */
	@Override
	public Version getFarmVersionForEntityId(String entityId) {
		LOG.debug("getFarmVersionForEntityId(entityId='<>')", entityId);
		final String version = sqlDataEntity.singletonSelect(loadFarmVersionByEntityIdQuery, "entityId", entityId,
				data -> data.getString("farmVersion"));
		return LOG.debugExit("getFarmVersionForEntityId returns '<>'", version == null ? null : new Version(version));
	}

	/**
	 * Returns null for a null orgId or an unknown org; otherwise every field comes from the one
	 * org row.
	 */
	@Override
	public OrgMetadata getOrgMetadata(Long orgId, boolean forLogin) {
		LOG.debug("getOrgMetadata(orgId='<>', forLogin='<>')", orgId, forLogin);
		return LOG.debugExit("getOrgMetadata returns '<>'", loadOrgValue(orgId, data -> {
			// A login wants fresh data, so the entry is marked as loaded for a session reload.
			final OrgMetadata result = new OrgMetadata(forLogin);
			// Tenant name and domain name are both filled from the domainName column.
			result.setTenantId(data.getObject("tenantId", Long.class));
			result.setTenantName(data.getString("domainName"));
			result.setAccountId(data.getObject("accountId", Long.class));
			result.setProviderId(data.getObject("providerId", Long.class));
			result.setDomainId(data.getObject("domainId", Long.class));
			result.setDomainName(data.getString("domainName"));
			result.setDataSourceName(data.getString("dataSourceName"));
			result.setDatabaseName(data.getString("databaseName"));
			result.setHostId(data.getObject("hostId", Long.class));
			result.setJmsHost(data.getString("jmsHost"));
			result.setCoreHost(data.getString("coreHost"));
			// Hosts stored as one comma- or semicolon-separated string become a list; see
			// splitHosts.
			result.setProviderHosts(splitHosts(data.getString("providerHosts")));
			result.setCustomerPortalUrl(data.getString("customerPortalUrl"));
			result.setClientLogsFtpServer(data.getString("clientLogsFtpServer"));
			result.setDataCenterId(data.getObject("dataCenterId", Long.class));
			result.setDataCenterName(data.getString("dataCenterName"));
			result.setDomainFlags(data.getLong("domainFlags"));
			result.setTenantFlags(data.getLong("tenantFlags"));
			result.setMigrationTimestamp(data.getLong("migrationTime"));
			// A farmless org leaves the farm id at whatever OrgMetadata holds by default, since
			// the setter is skipped for null.
			final Long farmId = data.getObject("farmId", Long.class);
			if (farmId != null) {
				result.setFarmId(farmId);
			}
			return result;
		}));
	}

	/**
	 * Runs the supplier with the thread's customer database switched to the org's, returning the
	 * supplier's result.
	 */
	@Override
	public <R> R executeWithCustomerDBContext(long orgId, Supplier<R> method) {
		LOG.debug("executeWithCustomerDBContext(orgId='<>', method='<>')", orgId, method);
		// Reads the database name (index 0) and data source name (index 1) of the org in one
		// query.
		final String[] names = loadOrgValue(orgId,
				data -> new String[] {data.getString("databaseName"), data.getString("dataSourceName")});
		// An unknown org fails before any context is changed, so nothing has to be restored.
		if (names == null) {
			throw new F9RuntimeException("org " + orgId + " was not found");
		}
		// The caller's customer DB context is put back afterwards.
		final Object prevDatabaseName = ExecutionContext.get(CUSTOMER_DB_NAME);
		final Object prevDataSourceName = ExecutionContext.get(CUSTOMER_DS_NAME);
		// Set only after the previous values were saved, so the finally block can put them back.
		DatabaseContextUtils.setDatabaseContext(names[0], names[1]);
		try {
			return LOG.debugExit("executeWithCustomerDBContext returns '<>'", method.get());
		} finally {
			// Runs in finally, so the caller's context comes back even when the supplier throws.
			restore(CUSTOMER_DB_NAME, prevDatabaseName);
			restore(CUSTOMER_DS_NAME, prevDataSourceName);
		}
	}

	/**
	 * A key that was absent before is cleared rather than set to null, so the context looks as it
	 * did before the call.
	 */
	private static void restore(String key, Object value) {
		if (value == null) {
			ExecutionContext.clearContext(key);
		} else {
			ExecutionContext.put(key, value);
		}
	}

	/**
	 * Full login entry point; the private initSession does the work with authentication switched
	 * on.
	 */
	@Override
	public Session initSession(String username, String password, String samlFederationId, String tokenId,
			String ssoToken, String appKey, BiFunction<Boolean, Long, Boolean> anotherDCLogin,
			Map<Long, Instant> domainsWithLaunchTokens) {
		LOG.debug("initSession(username='<>', password='[]', samlFederationId='<>', tokenId='[]', ssoToken='[]', appKey='<>')",
				username, password, samlFederationId, tokenId, ssoToken, appKey);
		// Returns null when anotherDCLogin reports that another data center took the login.
		return LOG.debugExit("initSession returns '<>'", initSession(username, password, samlFederationId, tokenId,
				ssoToken, appKey, anotherDCLogin, domainsWithLaunchTokens, false));
	}

	/**
	 * With no password or SSO token, authenticate succeeds only when samlFederationId matches the
	 * user's stored one; a null samlFederationId is refused with 401.
	 */
	@Override
	public Session initSession(String username, String tokenId, String samlFederationId, String appKey) {
		LOG.debug("initSession(username='<>', tokenId='[]', samlFederationId='<>', appKey='<>')", username, tokenId, samlFederationId, appKey);
		// No data center callback is given, so the session is always built here.
		return LOG.debugExit("initSession returns '<>'", initSession(username, null, samlFederationId, tokenId, null, appKey, null, null, false));
	}

	/**
	 * For callers whose user was already authenticated: the final true skips authenticate, so only
	 * the user must exist.
	 */
	@Override
	public Session initSession(String username, String tokenId, String appKey) {
		LOG.debug("initSession(username='<>', tokenId='[]', appKey='<>')", username, tokenId, appKey);
		return LOG.debugExit("initSession returns '<>'", initSession(username, null, null, tokenId, null, appKey, null, null, true));
	}

	/**
	 * Builds the session of a user; a user that was not authenticated before (JWT) is
	 * authenticated first.
	 */
	private Session initSession(String username, String password, String samlFederationId, String tokenId,
			String ssoToken, String appKey, BiFunction<Boolean, Long, Boolean> anotherDCLogin,
			Map<Long, Instant> domainsWithLaunchTokens, boolean authenticatedBefore) {
		// A blank username loads nothing and leads to the 401 below.
		final UserData userData = loadUserData(username);
		// The login audit reads the user data from here, also when the login fails below.
		ExecutionContext.put("userData", userData);
		// Unknown users and bad credentials both give code 401, so the caller cannot tell them
		// apart.
		if (userData == null) {
			throw F9ExceptionCodes.f9RuntimeException(401L);
		}
		// Runs before the data center check, so credentials are checked even when another data
		// center makes the session.
		if (!authenticatedBefore) {
			authenticate(userData, password, samlFederationId, ssoToken);
		}

		// An org served by another data center is logged in there; the callback then holds its
		// token and no local session is made.
		final boolean sameDC = localDataCenterId == null || userData.getDataCenterId() == null
				|| localDataCenterId.equals(userData.getDataCenterId());
		// sameDC is true when either id is null or both match, for example local 1 and user 1;
		// local 1 and user 2 gives false. A callback result of false or null goes on to build the
		// session here.
		if (anotherDCLogin != null && Boolean.TRUE.equals(anotherDCLogin.apply(sameDC, userData.getDomainId()))) {
			return null;
		}
		// When ssoToken is non-null, domainsWithLaunchTokens must be given, since merge is called
		// on it.
		if (ssoToken != null) {
			// The domain's SSO launch tokens are swept until this one has expired.
			domainsWithLaunchTokens.merge(userData.getDomainId(), launchTokenExpiry(),
					(a, b) -> a.isAfter(b) ? a : b);
		}

		// buildUserPrincipal runs a further query for permissions and fails with 2003 if the user
		// row has gone.
		final UserPrincipal userPrincipal = buildUserPrincipal(userData, loadUserRoles(userData.getUserId()));
		// These fields belong to this login rather than to the user record; updateUserPrincipal
		// copies them across on reload.
		userPrincipal.setTokenId(tokenId);
		userPrincipal.setAuthenticated(true);
		userPrincipal.setLastAccessedTime(System.currentTimeMillis());
		userPrincipal.setAppKey(appKey);
		userPrincipal.setSsoToken(ssoToken);
		userPrincipal.setSamlFederationId(samlFederationId);

		// Made the thread's current session before it is returned, so code later in the same
		// request finds it through SessionHolder.
		final Session session = Session.SessionBuilder.build(username);
		session.setUserPrincipal(userPrincipal);
		SessionHolder.setSession(session);
		return session;
	}

	/**
	 * Overload without a data center callback; the session is always made locally.
	 */
	@Override
	public Session initSession(String username, String password, String samlFederationId, String tokenId,
			String ssoToken, String appKey, Map<Long, Instant> domainsWithLaunchTokens) {
		return initSession(username, password, samlFederationId, tokenId, ssoToken, appKey, null, domainsWithLaunchTokens);
	}

	/**
	 * Overload for password or SAML logins with no SSO token and no app key.
	 */
	@Override
	public Session initSession(String username, String password, String samlFederationId, String tokenId,
			Map<Long, Instant> domainsWithLaunchTokens) {
		return initSession(username, password, samlFederationId, tokenId, null, null, null, domainsWithLaunchTokens);
	}

	/**
	 * A password login checks the password, an SSO login its launch token, a SAML login the
	 * user's federation id. A login with none of them is refused.
	 */
	private void authenticate(UserData userData, String password, String samlFederationId, String ssoToken) {
		// Only the first credential given is checked: with both a password and an SSO token, the
		// token is ignored.
		final boolean authenticated;
		// Also updates the user's failed-login count; see verifyPassword.
		if (password != null) {
			authenticated = verifyPassword(userData, password);
		} else if (ssoToken != null) {
			// loadUserInfoBySSOToken never returns null, so userExists can be called directly.
			final UserSSOInfo info = loadUserInfoBySSOToken(ssoToken, userData.getDomainId());
			// The token must belong to this same user, compared without case; a token of another
			// user in the domain is refused.
			authenticated = info.userExists() && StringUtils.equalsIgnoreCase(info.getUserName(), userData.getName());
		} else if (samlFederationId != null) {
			// The stored federation id is read fresh from the user row; a user with none never
			// matches.
			authenticated = samlFederationId.equals(findUserFederationId(userData));
		} else {
			authenticated = false;
		}
		if (!authenticated) {
			throw F9ExceptionCodes.f9RuntimeException(401L);
		}
	}

	/**
	 * Checks the password against the stored hash and writes the failed-login count either way.
	 */
	private boolean verifyPassword(UserData userData, String password) {
		boolean valid;
		try {
			// A blank stored hash fails without calling HashUtils; an exception from the hash
			// check counts as a wrong password.
			valid = StringUtils.isNotBlank(userData.getPassword()) && HashUtils.verifyPassword(userData.getPassword(), password);
		} catch (Exception e) {
			LOG.catching(e);
			valid = false;
		}
		// A wrong password counts a failed login, a right one clears the count.
		final int failedLoginCount = valid ? 0 : userData.getFailedLoginCount() + 1;
		// The new count is written to the database and to the in-memory userData, e.g. 2 earlier
		// failures and a wrong password give 3 in both.
		final Map<String, Object> params = new HashMap<>();
		params.put("userId", userData.getUserId());
		params.put("failedLoginCount", failedLoginCount);
		sqlDataEntity.update(updateFailedLoginCountQuery, params);
		userData.setFailedLoginCount(failedLoginCount);
		return valid;
	}

	/**
	 * Uses the same user-by-id query as loadUserPermission, reading only its samlFederationId
	 * column.
	 */
	private String findUserFederationId(UserData userData) {
		return sqlDataEntity.singletonSelect(loadUserByIdQuery, "userId", userData.getUserId(),
				data -> data.getString("samlFederationId"));
	}

	/**
	 * Returns null for a blank username without querying, and null when no row matches.
	 */
	private UserData loadUserData(String username) {
		return StringUtils.isBlank(username) ? null
				: sqlDataEntity.singletonSelect(loadUserByUsernameQuery, "username", username, this::toUserData);
	}

	/**
	 * Maps the user row joined with its org data; initSession, updateUserPrincipal and the
	 * credential checks all build on this.
	 */
	private UserData toUserData(RowData data) {
		final UserData userData = new UserData();
		userData.setUserId(data.getObject("userId", Long.class));
		userData.setName(data.getString("username"));
		userData.setPassword(data.getString("password"));
		userData.setFirstName(data.getString("firstName"));
		userData.setLastName(data.getString("lastName"));
		// First and last name joined by one space, e.g. "Ann" and "Lee" give "Ann Lee".
		userData.setFullName(String.format("%s %s", data.getString("firstName"), data.getString("lastName")));
		userData.setEmail(data.getString("email"));
		userData.setTimeZone(data.getString("timeZone"));
		userData.setFailedLoginCount(data.getObject("failedLoginCount", Integer.class));
		userData.setPwdSetTimeMillis(data.getLong("pwdSetTime"));
		userData.setSuperUserId(data.getObject("superUserId", Long.class));
		userData.setDomainId(data.getObject("domainId", Long.class));
		userData.setTenantId(data.getObject("tenantId", Long.class));
		userData.setAccountId(data.getObject("accountId", Long.class));
		userData.setProviderId(data.getObject("providerId", Long.class));
		userData.setDomainName(data.getString("domainName"));
		userData.setPartitionFk(data.getString("partitionId"));
		userData.setDataSourceName(data.getString("dataSourceName"));
		userData.setDatabaseName(data.getString("databaseName"));
		userData.setDataCenterId(data.getObject("dataCenterId", Long.class));
		userData.setDataCenterName(data.getString("dataCenterName"));
		userData.setCustomerPortalUrl(data.getString("customerPortalUrl"));
		userData.setJmsHost(data.getString("jmsHost"));
		userData.setCoreHost(data.getString("coreHost"));
		userData.setProviderHosts(splitHosts(data.getString("providerHosts")));
		return userData;
	}

	private List<Role> loadUserRoles(Long userId) {
		final List<Role> roles = new ArrayList<>();
		// Only the name is kept per role; an unknown user or a user with no roles gives an empty
		// list.
		sqlDataEntity.select(loadUserRolesQuery, "userId", userId, data -> roles.add(new Role.Builder().build(data.getString("name"))));
		return roles;
	}

	/**
	 * Reads the four VCC flag words, the extents and domain flags and password expiry from the
	 * user row, attaching the given roles.
	 */
	private UserPermission loadUserPermission(Long userId, List<Role> roles) {
		final UserPermission permission = sqlDataEntity.singletonSelect(loadUserByIdQuery, "userId", userId,
				data -> new UserPermissionBuilder()
						.setVccFlags(data.getObject("vccFlags", Long.class))
						.setVccFlags2(data.getObject("vccFlags2", Long.class))
						.setVccFlags3(data.getObject("vccFlags3", Long.class))
						.setVccFlags4(data.getObject("vccFlags4", Long.class))
						.setExtentsFlags(data.getObject("extentsFlags", Long.class))
						.setDomainFlags(data.getObject("domainFlags", Long.class))
						.setPwdExpirationTime(data.getLong("pwdExpirationDays"))
						.setRoles(roles)
						.build());
		// 2003 is the code used when the user row is missing; it is thrown by every caller of this
		// method as well.
		if (permission == null) {
			throw F9ExceptionCodes.f9RuntimeException(2003L);
		}
		return permission;
	}

	/**
	 * Copies the loaded user data into a principal; the same roles list goes into both the
	 * principal and its permission.
	 */
	private UserPrincipal buildUserPrincipal(UserData userData, List<Role> roles) {
		// Enabled and vcc are always true here; nothing in the user row changes them.
		return new UserPrincipalBuilder()
				.setId(String.valueOf(userData.getUserId()))
				.setUsername(userData.getName())
				.setPassword(userData.getPassword())
				.setName(userData.getName())
				.setFirstName(userData.getFirstName())
				.setLastName(userData.getLastName())
				.setEmail(userData.getEmail())
				.setOrgId(userData.getDomainId())
				.setDomainId(String.valueOf(userData.getDomainId()))
				.setOrgName(userData.getDomainName())
				.setTenantId(userData.getTenantId())
				.setAccountId(userData.getAccountId())
				.setProviderId(userData.getProviderId())
				.setPartitionId(userData.getPartitionFk())
				.setDataSourceName(userData.getDataSourceName())
				.setDatabaseName(userData.getDatabaseName())
				.setDataCenterId(userData.getDataCenterId())
				.setDataCenterName(userData.getDataCenterName())
				.setCustomerPortalUrl(userData.getCustomerPortalUrl())
				.setJmsHost(userData.getJmsHost())
				.setCoreHost(userData.getCoreHost())
				.setProviderHosts(userData.getProviderHosts())
				.setPwdSetTimeMillis(userData.getPwdSetTimeMillis())
				.setRoles(roles)
				.setPermission(loadUserPermission(userData.getUserId(), roles))
				.setEnabled(true)
				.setVcc(true)
				.build();
	}

	/**
	 * Maps a SAML federation id under an entity to a username; null when no user matches.
	 */
	@Override
	public String findUser(String entityId, String samlFederationId) {
		LOG.debug("findUser(entityId='<>', samlFederationId='<>')", entityId, samlFederationId);
		final Map<String, Object> params = new HashMap<>();
		params.put("entityId", entityId);
		params.put("samlFederationId", samlFederationId);
		return LOG.debugExit("findUser returns '<>'",
				sqlDataEntity.singletonSelect(findUserBySamlFederationIdQuery, params, data -> data.getString("username")));
	}

	/**
	 * Hands out the user's portal login ticket, reusing a stored one and making a new one only
	 * when none is found.
	 */
	@Override
	public String getCustomerPortalTicket(UserPrincipal userPrincipal) {
		LOG.debug("getCustomerPortalTicket(userPrincipal='<>')", userPrincipal);
		// The principal's id is the numeric user id as a string, as buildUserPrincipal sets it; a
		// non-numeric id throws NumberFormatException.
		final Long userId = Long.valueOf(userPrincipal.getId());
		final String ticket = findLaunchToken(userId, CUSTOMER_PORTAL_SOFTWARE_NAME, UserLaunchType.UserLogin);
		// Login makes the ticket; one that was cleaned up meanwhile is made again.
		return LOG.debugExit("getCustomerPortalTicket returns '[]'", ticket != null ? ticket
				: updateUserLaunchToken(userId, CUSTOMER_PORTAL_SOFTWARE_NAME, UserLaunchType.UserLogin));
	}

	/**
	 * Looks up one stored launch token by user, software and launch type; null when none exists.
	 */
	private String findLaunchToken(Long userId, String softwareName, UserLaunchType type) {
		final Map<String, Object> params = new HashMap<>();
		params.put("type", type.getValue());
		params.put("userId", userId);
		params.put("softwareName", softwareName);
		return sqlDataEntity.singletonSelect(findUserLaunchQuery, params, data -> data.getString("id"));
	}

	/**
	 * Short-circuits, so an unknown user or a null password returns false without touching the
	 * failed-login count.
	 */
	@Override
	public boolean verifyUserPassword(String username, String password) {
		LOG.debug("verifyUserPassword(username='<>', password='[]')", username, password);
		final UserData userData = loadUserData(username);
		return LOG.debugExit("verifyUserPassword returns '<>'", userData != null && password != null && verifyPassword(userData, password));
	}

	/**
	 * Rebuilds the principal from the current user record, found by username, and returns a new
	 * object; the one passed in is left as it was.
	 */
	@Override
	public UserPrincipal updateUserPrincipal(UserPrincipal userPrincipal) {
		LOG.debug("updateUserPrincipal(userPrincipal='<>')", userPrincipal);
		// A user removed since login fails with 2003.
		final UserData userData = loadUserData(userPrincipal.getUsername());
		if (userData == null) {
			throw F9ExceptionCodes.f9RuntimeException(2003L);
		}
		// The reloaded principal keeps what belongs to the session, not to the user record.
		final UserPrincipal updated = buildUserPrincipal(userData, loadUserRoles(userData.getUserId()));
		// Session data is taken from the old principal, while profile, roles and permissions come
		// from the database.
		updated.setTokenId(userPrincipal.getTokenId());
		updated.setAuthenticated(userPrincipal.isAuthenticated());
		updated.setLastAccessedTime(System.currentTimeMillis());
		updated.setAppKey(userPrincipal.getAppKey());
		updated.setSsoToken(userPrincipal.getSsoToken());
		updated.setSamlFederationId(userPrincipal.getSamlFederationId());
		updated.setVccSessionId(userPrincipal.getVccSessionId());
		updated.setSccTenantId(userPrincipal.getSccTenantId());
		updated.setSccUserId(userPrincipal.getSccUserId());
		return LOG.debugExit("updateUserPrincipal returns '<>'", updated);
	}

	/**
	 * Costs two queries (roles, then the user row) instead of a full reload; the same object is
	 * changed and returned.
	 */
	@Override
	public UserPrincipal updateUserPrincipalFast(UserPrincipal userPrincipal) {
		LOG.debug("updateUserPrincipalFast(userPrincipal='<>')", userPrincipal);
		// Only the permissions are reloaded; the rest of the principal is kept.
		reloadUserPermission(userPrincipal);
		return LOG.debugExit("updateUserPrincipalFast returns '<>'", userPrincipal);
	}

	/**
	 * Replaces the principal's permission in place with freshly loaded roles and flags.
	 */
	@Override
	public void reloadUserPermission(UserPrincipal userPrincipal) {
		LOG.debug("reloadUserPermission(userPrincipal='<>')", userPrincipal);
		final Long userId = Long.valueOf(userPrincipal.getId());
		userPrincipal.setPermission(loadUserPermission(userId, loadUserRoles(userId)));
		LOG.debugExit("reloadUserPermission returns", null);
	}

	/**
	 * Finds the user and software behind an SSO launch token within one org.
	 */
	@Override
	public UserSSOInfo loadUserInfoBySSOToken(String ssoToken, Long orgId) {
		LOG.debug("loadUserInfoBySSOToken(ssoToken='[]', orgId='<>')", ssoToken, orgId);
		final Map<String, Object> params = new HashMap<>();
		params.put("ssoToken", ssoToken);
		params.put("orgId", orgId);
		// The current epoch millis are bound as "now", so the query can compare them with the
		// token's expiry.
		params.put("now", System.currentTimeMillis());
		final UserSSOInfo info = sqlDataEntity.singletonSelect(loadUserInfoBySSOTokenQuery, params,
				data -> new UserSSOInfo(data.getString("username"), data.getString("softwareName")));
		// An unknown or expired token gives an info whose user does not exist.
		return LOG.debugExit("loadUserInfoBySSOToken returns '<>'", info != null ? info : new UserSSOInfo());
	}

	/**
	 * Goes from org to company id through the cache, then to that company's client URL.
	 */
	@Override
	public String getClientURL(Long orgId) {
		LOG.debug("getClientURL(orgId='<>')", orgId);
		return LOG.debugExit("getClientURL returns '<>'", companyPropertiesProvider.getClientURL(companyIdCache.getCompanyId(orgId)));
	}

	/**
	 * Always ends with a properties map from the provider, falling back to the default company's.
	 */
	@Override
	public Map<String, String> getCompanyPropertiesOrDefault(Long orgId) {
		LOG.debug("getCompanyPropertiesOrDefault(orgId='<>')", orgId);
		Map<String, String> properties = null;
		try {
			properties = companyPropertiesProvider.getCompanyProperties(companyIdCache.getCompanyId(orgId));
		} catch (F9RuntimeException e) {
			LOG.catching(e);
		}
		// An org without a company, or a company without properties, gets the defaults.
		if (properties == null || properties.isEmpty()) {
			properties = companyPropertiesProvider.getCompanyProperties(CompanyPropertiesProvider.FIVE9_COMPANY_ID);
		}
		return LOG.debugExit("getCompanyPropertiesOrDefault returns '<>'", properties);
	}

	/**
	 * The client URL of the default company, regardless of org.
	 */
	@Override
	public String getFive9ClientURL() {
		LOG.debug("getFive9ClientURL()");
		return LOG.debugExit("getFive9ClientURL returns '<>'", companyPropertiesProvider.getClientURL(CompanyPropertiesProvider.FIVE9_COMPANY_ID));
	}

	/**
	 * Default cloud service base URL, taken from the default company's properties;
	 * getFDMCloudConfigData falls back to it.
	 */
	@Override
	public String getDefaultCloudServiceBaseUrl() {
		LOG.debug("getDefaultCloudServiceBaseUrl()");
		return LOG.debugExit("getDefaultCloudServiceBaseUrl returns '<>'",
				companyPropertiesProvider.getDefaultCloudServiceBaseUrl(CompanyPropertiesProvider.FIVE9_COMPANY_ID));
	}

	/**
	 * Builds the auth and service URIs for an org; a null orgId skips the database and uses both
	 * defaults.
	 */
	@Override
	public CloudConfigData getFDMCloudConfigData(Long orgId) {
		LOG.debug("getFDMCloudConfigData(orgId='<>')", orgId);
		// Index 0 is the auth URI and index 1 the service URI of the org row.
		final String[] uris = orgId == null ? null : loadOrgValue(orgId,
				data -> new String[] {data.getString("cloudAuthUri"), data.getString("cloudServiceUri")});
		// A domain without its own cloud addresses uses the defaults.
		final String authUri = uris != null && uris[0] != null ? uris[0] : getVccConfigEntry(CLOUD_AUTH_URI);
		// Each URI falls back on its own, e.g. an org with only an auth URI gets its own auth URI
		// and the default service URI.
		final String serviceUri = uris != null && uris[1] != null ? uris[1] : getDefaultCloudServiceBaseUrl();
		return LOG.debugExit("getFDMCloudConfigData returns '<>'", new CloudConfigData(authUri, serviceUri));
	}

	/**
	 * Reads one configuration value by property name; null when the key is absent.
	 */
	@Override
	public String getVccConfigEntry(String key) {
		LOG.debug("getVccConfigEntry(key='<>')", key);
		return LOG.debugExit("getVccConfigEntry returns '<>'",
				sqlDataEntity.singletonSelect(loadVccConfigEntryQuery, "propertyName", key, data -> data.getString("propertyValue")));
	}

	/**
	 * Replaces the user's token of this kind with a new random UUID and returns it.
	 */
	@Override
	public String updateUserLaunchToken(Long userId, String softwareName, UserLaunchType launchType) {
		LOG.debug("updateUserLaunchToken(userId='<>', softwareName='<>', launchType='<>')", userId, softwareName, launchType);
		// The user's previous token of this kind is replaced.
		cleanupUserLaunchTokens(userId, softwareName, launchType);
		// The token id is a random UUID, so two calls never return the same ticket in practice.
		final String ticket = UUID.randomUUID().toString();
		final Map<String, Object> params = new HashMap<>();
		params.put("id", ticket);
		params.put("userId", userId);
		params.put("softwareName", softwareName);
		params.put("type", launchType.getValue());
		// Stored as epoch millis, launchTokenTtlMinutes after now; see launchTokenExpiry.
		params.put("expiry", launchTokenExpiry().toEpochMilli());
		sqlDataEntity.insert(insertUserLaunchQuery, params);
		return LOG.debugExit("updateUserLaunchToken returns '[]'", ticket);
	}

	/**
	 * Deletes the user's launch tokens for one software, by type or across all types.
	 */
	@Override
	public void cleanupUserLaunchTokens(Long userId, String softwareName, UserLaunchType... launchTypes) {
		LOG.debug("cleanupUserLaunchTokens(userId='<>', softwareName='<>', launchTypes='<>')", userId, softwareName,
				UserLaunchType.typesToString(launchTypes));
		final Map<String, Object> params = new HashMap<>();
		params.put("userId", userId);
		params.put("softwareName", softwareName);
		// No types means every type.
		if (launchTypes == null || launchTypes.length == 0) {
			sqlDataEntity.delete(deleteUserLaunchAllTypesQuery, params);
		} else {
			// One delete per type; the shared params map has its "type" value replaced each pass.
			for (UserLaunchType type : launchTypes) {
				params.put("type", type.getValue());
				sqlDataEntity.delete(deleteUserLaunchQuery, params);
			}
		}
		LOG.debugExit("cleanupUserLaunchTokens returns", null);
	}

	/**
	 * Deletes a domain's launch tokens of one software and type against the given expiry,
	 * returning false only for an unknown org.
	 */
	@Override
	public boolean cleanupUserLaunchTokensPerDomain(long orgId, String softwareName, UserLaunchType launchType, Instant expiry) {
		LOG.debug("cleanupUserLaunchTokensPerDomain(orgId='<>', softwareName='<>', launchType='<>', expiry='<>')", orgId, softwareName, launchType, expiry);
		// An unknown org reports false and is left to the caller.
		if (loadOrgValue(orgId, data -> data.getObject("domainId", Long.class)) == null) {
			return LOG.debugExit("cleanupUserLaunchTokensPerDomain returns '<>'", false);
		}
		// Reached only for a known org; the result is true whether or not any row was deleted.
		final Map<String, Object> params = new HashMap<>();
		params.put("orgId", orgId);
		params.put("softwareName", softwareName);
		params.put("type", launchType.getValue());
		params.put("expiry", expiry.toEpochMilli());
		sqlDataEntity.delete(deleteExpiredDomainLaunchQuery, params);
		return LOG.debugExit("cleanupUserLaunchTokensPerDomain returns '<>'", true);
	}

	/**
	 * Lists the issuer of each row for the org; empty when there is none.
	 */
	@Override
	public List<String> getCloudTrustedIssuersForDomain(Long orgId) {
		LOG.debug("getCloudTrustedIssuersForDomain(orgId='<>')", orgId);
		final List<String> issuers = new ArrayList<>();
		sqlDataEntity.select(loadCloudTrustedIssuersQuery, "orgId", orgId, data -> issuers.add(data.getString("issuer")));
		return LOG.debugExit("getCloudTrustedIssuersForDomain returns '<>'", issuers);
	}

	/**
	 * Unlike verifyUserPassword, failure throws 401, and success returns the loaded user data.
	 */
	@Override
	public UserData verifyCredentials(String username, String password) {
		LOG.debug("verifyCredentials(username='<>', password='[]')", username, password);
		final UserData userData = loadUserData(username);
		// Checked left to right, so the failed-login count changes only when the user exists and a
		// password was given.
		if (userData == null || password == null || !verifyPassword(userData, password)) {
			throw F9ExceptionCodes.f9RuntimeException(401L);
		}
		return LOG.debugExit("verifyCredentials returns '<>'", userData);
	}

	/**
	 * Reads the portal URL from the org row; null for an unknown org.
	 */
	@Override
	public String getCustomerPortalUrl(long orgId) {
		LOG.debug("getCustomerPortalUrl(orgId='<>')", orgId);
		return LOG.debugExit("getCustomerPortalUrl returns '<>'", loadOrgValue(orgId, data -> data.getString("customerPortalUrl")));
	}

	/**
	 * Reads one value of the org's row (domain joined with its farm and data center); null when
	 * the org is unknown.
	 */
	private <T> T loadOrgValue(Long orgId, Function<RowData, T> reader) {
		return orgId == null ? null : sqlDataEntity.singletonSelect(loadOrgDataByDomainIdQuery, "orgId", orgId, reader);
	}

	/**
	 * With the default 60 minutes this is now plus 3,600,000 ms; both new launch tokens and the
	 * SSO sweep times in initSession use it.
	 */
	private Instant launchTokenExpiry() {
		return Instant.now().plusMillis(TimeUnit.MINUTES.toMillis(launchTokenTtlMinutes));
	}

	/**
	 * Splits on commas and semicolons and trims each part, e.g. "a, b;c" gives [a, b, c]; null or
	 * blank gives an empty list, and "a,,b" keeps an empty middle entry.
	 */
	private static List<String> splitHosts(String hosts) {
		final List<String> list = new ArrayList<>();
		if (StringUtils.isNotBlank(hosts)) {
			Arrays.stream(hosts.split("[,;]")).map(String::trim).forEach(list::add);
		}
		return list;
	}

	/**
	 * Null makes every org count as served here, so anotherDCLogin is always told sameDC is true.
	 */
	public void setLocalDataCenterId(Long localDataCenterId) {
		this.localDataCenterId = localDataCenterId;
	}

	/**
	 * A value of 0 makes new launch tokens expire at the moment they are made.
	 */
	public void setLaunchTokenTtlMinutes(long launchTokenTtlMinutes) {
		this.launchTokenTtlMinutes = launchTokenTtlMinutes;
	}
}
