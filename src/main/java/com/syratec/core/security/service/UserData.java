/*
 * Carries one user's login and account data as a mutable bean: identity and tenancy ids, password
 * and lockout counters, hosting and data-center placement, display details, media limits, group
 * ids and an attached Metadata object. Apart from getters and setters, its only logic is isValid,
 * which checks that the ids and password needed to authenticate are present. Primitive fields
 * default to 0 or false and so cannot show "not set". Boxed fields start as null, so callers
 * reading a boxed getter must allow for null.
 */
package com.syratec.core.security.service;

import com.syratec.core.security.service.auth.data.Metadata;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserData {
    /**
     * Boxed, so it is null until set, and isValid treats a null id as invalid.
     */
    private Long userId;
    /**
     * Primitive count that defaults to 0 and is not consulted by isValid.
     */
    private int securityAnswersCount;
    /**
     * isValid checks only that this has non-blank content, and nothing in this class handles its
     * value otherwise.
     */
    private String password;
    /**
     * Primitive long, so an unset value reads as 0 rather than null.
     */
    private long pwdSetTimeMillis;
    private int invalidPasswordLimit;
    /**
     * Held as a String, unlike the Long ids around it, and nothing here parses or checks it.
     */
    private String partitionFk;
    private Long tenantId;
    private Long domainId;
    private Long accountId;
    private Long providerId;
    private String domainName;
    /**
     * The data source name and the database name are kept separately, and neither is derived from
     * the other here.
     */
    private String dataSourceName;
    private String databaseName;
    private Long dataCenterId;
    private String dataCenterName;
    private Long hostId;
    private String coreHost;
    /**
     * Stored by reference: the setter keeps the caller's list, so later changes to that list show
     * through getProviderHosts, and a null list stays null.
     */
    private List<String> providerHosts;
    private String jmsHost;
    private String name;
    private String fullName;
    private String firstName;
    private String lastName;
    private String email;
    private String timeZone;
    /**
     * The failure count, invalidPasswordLimit and the two lockout fields are independent values:
     * nothing in this class increments the count or compares it with the limit or the lockout
     * time.
     */
    private int failedLoginCount;
    private long lockoutExpiration;
    private int lockoutDuration;
    /**
     * Boxed role code that is null when unset, and this class defines no role values.
     */
    private Integer role;
    private String urlImage;
    private Long loginStatus;
    private Boolean showProfiles;
    private String accessToken;
    /**
     * Boxed lifetime value that is null when no token lifetime was set, and this class fixes no
     * unit for it.
     */
    private Integer accessTokenTTL;
    private String telligentUsername;
    private String welcomeChatMessage;
    private String chatTerminateMessage;
    /**
     * Primitive, unlike the boxed superUserId below, so it reads 0 when never set.
     */
    private long five9UserId;
    private Long superUserId;
    /**
     * These three media caps are boxed, so an unset cap stays null and is distinct from a cap of
     * 0.
     */
    private Integer maxChats;
    private Integer maxEmails;
    private Integer maxSocial;
    /**
     * Group ids kept by reference like providerHosts, and null if never set.
     */
    private List<Long> listOfGroups;
    private String customerPortalUrl;
    private Metadata metadata;
    /**
     * Defaults to false and is exposed through isCanResetPwd, the bean-style accessor name for a
     * boolean property called canResetPwd.
     */
    private boolean canResetPwd;
    private String primaryContactEmailFieldName;

    public boolean isCanResetPwd() {
        return canResetPwd;
    }

    public void setCanResetPwd(boolean canResetPwd) {
        this.canResetPwd = canResetPwd;
    }

    /**
     * True only when userId, tenantId and domainId are all non-null and the password has at least
     * one non-whitespace character. StringUtils.isNotBlank rejects null, empty and whitespace-only
     * text, so a password of three spaces fails. No other field is checked, so a user with no
     * email or hosts still passes.
     */
    public boolean isValid() {
        return userId != null && tenantId != null && domainId != null && StringUtils.isNotBlank(password);
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getJmsHost() {
        return jmsHost;
    }

    public void setJmsHost(String jmsHost) {
        this.jmsHost = jmsHost;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    public Long getHostId() {
        return hostId;
    }

    public void setCoreHost(String coreHost) {
        this.coreHost = coreHost;
    }

    public String getCoreHost() {
        return coreHost;
    }

    public void setProviderHosts(List<String> providerHosts) {
        this.providerHosts = providerHosts;
    }

    public List<String> getProviderHosts() {
        return providerHosts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public int getFailedLoginCount() {
        return failedLoginCount;
    }

    public void setFailedLoginCount(int failedLoginCount) {
        this.failedLoginCount = failedLoginCount;
    }

    public long getLockoutExpiration() {
        return lockoutExpiration;
    }

    /**
     * Accepts any long, including 0 or a negative value, and no check against the current time
     * happens here.
     */
    public void setLockoutExpiration(long lockoutExpiration) {
        this.lockoutExpiration = lockoutExpiration;
    }

    public int getLockoutDuration() {
        return lockoutDuration;
    }

    public void setLockoutDuration(int lockoutDuration) {
        this.lockoutDuration = lockoutDuration;
    }

    public Integer getRole() {
        return role;
    }

    public void setRole(Integer role) {
        this.role = role;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public Long getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(Long loginStatus) {
        this.loginStatus = loginStatus;
    }

    /**
     * Returns the boxed Boolean, which may be null, and unboxing it in a condition throws
     * NullPointerException when it is unset.
     */
    public Boolean getShowProfiles() {
        return showProfiles;
    }

    public void setShowProfiles(Boolean showProfiles) {
        this.showProfiles = showProfiles;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Integer getAccessTokenTTL() {
        return accessTokenTTL;
    }

    public void setAccessTokenTTL(Integer accessTokenTTL) {
        this.accessTokenTTL = accessTokenTTL;
    }

    public String getTelligentUsername() {
        return telligentUsername;
    }

    public void setTelligentUsername(String telligentUsername) {
        this.telligentUsername = telligentUsername;
    }

    public String getWelcomeChatMessage() {
        return welcomeChatMessage;
    }

    public void setWelcomeChatMessage(String welcomeChatMessage) {
        this.welcomeChatMessage = welcomeChatMessage;
    }

    public String getChatTerminateMessage() {
        return chatTerminateMessage;
    }

    public void setChatTerminateMessage(String chatTerminateMessage) {
        this.chatTerminateMessage = chatTerminateMessage;
    }

    public long getFive9UserId() {
        return five9UserId;
    }

    public void setFive9UserId(long five9UserId) {
        this.five9UserId = five9UserId;
    }

    public Long getSuperUserId() {
        return superUserId;
    }

    public void setSuperUserId(Long superUserId) {
        this.superUserId = superUserId;
    }

    public Integer getMaxChats() {
        return maxChats;
    }

    public void setMaxChats(Integer maxChats) {
        this.maxChats = maxChats;
    }

    public Integer getMaxEmails() {
        return maxEmails;
    }

    public void setMaxEmails(Integer maxEmails) {
        this.maxEmails = maxEmails;
    }

    public Integer getMaxSocial() {
        return maxSocial;
    }

    public void setMaxSocial(Integer maxSocial) {
        this.maxSocial = maxSocial;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this object's state.
     */
    public List<Long> getListOfGroups() {
        return listOfGroups;
    }

    public void setListOfGroups(List<Long> listOfGroups) {
        this.listOfGroups = listOfGroups;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getProviderId() {
        return providerId;
    }

    public void setProviderId(Long providerId) {
        this.providerId = providerId;
    }

    public String getCustomerPortalUrl() {
        return customerPortalUrl;
    }

    public void setCustomerPortalUrl(String customerPortalUrl) {
        this.customerPortalUrl = customerPortalUrl;
    }

    /**
     * Stores the reference as given, so the Metadata object is shared with the caller.
     */
    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public long getPwdSetTimeMillis() {
        return pwdSetTimeMillis;
    }

    public void setPwdSetTimeMillis(long pwdSetTimeMillis) {
        this.pwdSetTimeMillis = pwdSetTimeMillis;
    }

    public int getSecurityAnswersCount() {
        return securityAnswersCount;
    }

    public void setSecurityAnswersCount(int securityAnswersCount) {
        this.securityAnswersCount = securityAnswersCount;
    }

    public String getPartitionFk() {
        return partitionFk;
    }

    public void setPartitionFk(String partitionFk) {
        this.partitionFk = partitionFk;
    }

    public int getInvalidPasswordLimit() {
        return invalidPasswordLimit;
    }

    public void setInvalidPasswordLimit(int invalidPasswordLimit) {
        this.invalidPasswordLimit = invalidPasswordLimit;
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

    public void setPrimaryContactEmailFieldName(String primaryContactEmailFieldName) {
        this.primaryContactEmailFieldName = primaryContactEmailFieldName;
    }
}
