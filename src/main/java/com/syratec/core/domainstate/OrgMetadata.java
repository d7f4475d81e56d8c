package com.syratec.core.domainstate;

import com.syratec.util.FlagsUtil;

import java.util.List;

/**
 * The Class OrgMetadata.
 */
public class OrgMetadata {

	/** The time stamp. */
	private final long timeStamp = System.currentTimeMillis();

	/** The customer portal url. */
	private String customerPortalUrl;

	/** The tenant id. */
	private Long tenantId;
	
	/** The tenant name. */
	private String tenantName;

	/** The tenant flags. */
	private long tenantFlags;

	/** The domain id. */
	private Long domainId;

	/** The account id. */
	private Long accountId;

	/** The provider id. */
	private Long providerId;
	
	/** The domain name. */
	private String domainName;

	/** The domain flags. */
	private long domainFlags;
	
	/** The data source name. */
	private String dataSourceName;
	
	/** The database name. */
	private String databaseName;
	
	/** The data center id. */
	private Long dataCenterId;
	
	/** The data center name. */
	private String dataCenterName;
	
	/** The host id. */
	private Long hostId;
	
	/** The core host. */
	private String coreHost;
	
	/** The provider hosts. */
	private List<String> providerHosts;
	
	/** The jms host. */
	private String jmsHost;
	
	/** The client logs ftp server. */
	private String clientLogsFtpServer;
	
	/** The reload web session context. */
	private final boolean reloadWebSessionContext;

	/** The farm id. */
	private long farmId;

	/** The migration timestamp. */
	private long migrationTimestamp;

	/**
	 * Instantiates a new org metadata.
	 *
	 * @param reloadWebSessionContext the reload web session context
	 */
	public OrgMetadata( boolean reloadWebSessionContext ) {
		// Only this flag is fixed at construction, and timeStamp records the creation time in
		// epoch milliseconds. Every other field is mutable and starts as null or 0.
		this.reloadWebSessionContext = reloadWebSessionContext;
	}
	
	/**
	 * Gets the tenant id.
	 *
	 * @return the tenant id
	 */
	public Long getTenantId() {
		return tenantId;
	}

	/**
	 * Sets the tenant id.
	 *
	 * @param tenantId the new tenant id
	 */
	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * Gets the tenant name.
	 *
	 * @return the tenant name
	 */
	public String getTenantName() {
		return tenantName;
	}

	/**
	 * Sets the tenant name.
	 *
	 * @param tenantName the new tenant name
	 */
	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	/**
	 * Gets the domain id.
	 *
	 * @return the domain id
	 */
	public Long getDomainId() {
		return domainId;
	}

	/**
	 * Sets the domain id.
	 *
	 * @param domainId the new domain id
	 */
	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	/**
	 * Gets the account id.
	 *
	 * @return the account id
	 */
	public Long getAccountId() {
		return accountId;
	}

	/**
	 * Sets the account id.
	 *
	 * @param accountId the new account id
	 */
	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	/**
	 * Gets the provider id.
	 *
	 * @return the provider id
	 */
	public Long getProviderId() {
		return providerId;
	}

	/**
	 * Sets the provider id.
	 *
	 * @param providerId the new provider id
	 */
	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	/**
	 * Gets the domain name.
	 *
	 * @return the domain name
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 * Sets the domain name.
	 *
	 * @param domainName the new domain name
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * Gets the data source name.
	 *
	 * @return the data source name
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * Sets the data source name.
	 *
	 * @param dataSourceName the new data source name
	 */
	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * Gets the database name.
	 *
	 * @return the database name
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Sets the database name.
	 *
	 * @param databaseName the new database name
	 */
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	/**
	 * Gets the host id.
	 *
	 * @return the host id
	 */
	public Long getHostId() {
		return hostId;
	}

	/**
	 * Sets the host id.
	 *
	 * @param hostId the new host id
	 */
	public void setHostId(Long hostId) {
		this.hostId = hostId;
	}

	/**
	 * Gets the core host.
	 *
	 * @return the core host
	 */
	public String getCoreHost() {
		return coreHost;
	}

	/**
	 * Sets the core host.
	 *
	 * @param coreHost the new core host
	 */
	public void setCoreHost(String coreHost) {
		this.coreHost = coreHost;
	}

	/**
	 * Gets the provider hosts.
	 *
	 * @return the provider hosts
	 */
	public List<String> getProviderHosts() {
		return providerHosts;
	}

	/**
	 * Sets the provider hosts.
	 *
	 * @param providerHosts the new provider hosts
	 */
	public void setProviderHosts( List<String> providerHosts) {
		// The list is stored by reference, not copied.
		this.providerHosts = providerHosts;
	}

	/**
	 * Gets the jms host.
	 *
	 * @return the jms host
	 */
	public String getJmsHost() {
		return jmsHost;
	}

	/**
	 * Sets the jms host.
	 *
	 * @param jmsHost the new jms host
	 */
	public void setJmsHost(String jmsHost) {
		this.jmsHost = jmsHost;
	}

	/**
	 * Gets the customer portal url.
	 *
	 * @return the customer portal url
	 */
	public String getCustomerPortalUrl() {
		return customerPortalUrl;
	}

	/**
	 * Sets the customer portal url.
	 *
	 * @param customerPortalUrl the new customer portal url
	 */
	public void setCustomerPortalUrl(String customerPortalUrl) {
		this.customerPortalUrl = customerPortalUrl;
	}

	/**
	 * Gets the client logs ftp server.
	 *
	 * @return the client logs ftp server
	 */
	public String getClientLogsFtpServer() {
		return clientLogsFtpServer;
	}

	/**
	 * Sets the client logs ftp server.
	 *
	 * @param clientLogsFtpServer the new client logs ftp server
	 */
	public void setClientLogsFtpServer(String clientLogsFtpServer) {
		this.clientLogsFtpServer = clientLogsFtpServer;
	}

	/**
	 * Gets the farm id.
	 *
	 * @return the farm id
	 */
	public long getFarmId() {
		return farmId;
	}

	/**
	 * Sets the farm id.
	 *
	 * @param farmId the new farm id
	 */
	public void setFarmId(long farmId) {
		// farmId is primitive, so an unset farm id reads as 0 rather than null, unlike the Long
		// ids.
		this.farmId = farmId;
	}

	/**
	 * Sets the tenant flags.
	 *
	 * @param tenantFlags the new tenant flags
	 */
	public void setTenantFlags(long tenantFlags) {
		// This is stored only for isEnabled, and no getter exposes it.
		this.tenantFlags = tenantFlags;
	}

	/**
	 * Gets the domain flags.
	 *
	 * @return the domain flags
	 */
	public long getDomainFlags() {
		return domainFlags;
	}

	/**
	 * Sets the domain flags.
	 *
	 * @param domainFlags the new domain flags
	 */
	public void setDomainFlags(long domainFlags) {
		this.domainFlags = domainFlags;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Tenant, provider, account, host and database fields are left out. isEnabled is evaluated
		// to build the output.
		return new StringBuilder( "OrgMetadata " )
				.append( " jmsHost:" ).append( jmsHost )
				.append( " domainId:" ).append( domainId )
				.append( " dataCenterId:" ).append( dataCenterId )
				.append( " dataCenterName:" ).append( dataCenterName )
				.append( " customerPortalUrl:" ).append( customerPortalUrl )
				.append( " farmId:" ).append( farmId )
				.append( " clientLogsFtpServer:" ).append( clientLogsFtpServer )
				.append( " isEnabled:" ).append( isEnabled() )
				.append( " migrationTimestamp:" ).append( migrationTimestamp )
				.toString();
	}

	/**
	 * Checks if is empty.
	 *
	 * @return true, if is empty
	 */
	public boolean isEmpty() {
		// The null checks come before the isEmpty calls, so a missing name short-circuits instead
		// of throwing. A whitespace-only name is non-empty and still counts as present.
		return domainId == null || dataSourceName == null || databaseName == null || dataSourceName.isEmpty() || databaseName.isEmpty();
	}

	/**
	 * Gets the data center id.
	 *
	 * @return the data center id
	 */
	public Long getDataCenterId() {
		return dataCenterId;
	}

	/**
	 * Sets the data center id.
	 *
	 * @param dataCenterId the new data center id
	 */
	public void setDataCenterId(Long dataCenterId) {
		this.dataCenterId = dataCenterId;
	}

	/**
	 * Gets the data center name.
	 *
	 * @return the data center name
	 */
	public String getDataCenterName() {
		return dataCenterName;
	}

	/**
	 * Sets the data center name.
	 *
	 * @param dataCenterName the new data center name
	 */
	public void setDataCenterName(String dataCenterName) {
		this.dataCenterName = dataCenterName;
	}

	/**
	 * Gets the time stamp.
	 *
	 * @return the time stamp
	 */
	public long getTimeStamp() {
		// Fixed when the object is built. No setter changes it.
		return timeStamp;
	}

	/**
	 * Checks if is reload web session context.
	 *
	 * @return true, if is reload web session context
	 */
	public boolean isReloadWebSessionContext() {
		return reloadWebSessionContext;
	}
	
	/**
	 * Gets the migration timestamp.
	 *
	 * @return the migration timestamp
	 */
	public long getMigrationTimestamp() {
		return migrationTimestamp;
	}

	/**
	 * Sets the migration timestamp.
	 *
	 * @param migrationTimestamp the new migration timestamp
	 */
	public void setMigrationTimestamp(long migrationTimestamp) {
		// This is primitive and reads 0 until set.
		this.migrationTimestamp = migrationTimestamp;
	}


	/**
	 * Checks if is enabled: neither domain flag bit 17 nor tenant flag bit 0 is set.
	 *
	 * @return true, if is enabled
	 */
	public boolean isEnabled() {
		return FlagsUtil.isNotSet(domainFlags, 17)
				&& FlagsUtil.isNotSet(tenantFlags, 0);
	}
}
