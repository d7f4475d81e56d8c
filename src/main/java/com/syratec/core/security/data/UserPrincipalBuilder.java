/*
 * Collects the fields of a UserPrincipal through setters and turns them into a new principal in
 * build(). All setters except setSamlFederationId store their argument and return the builder, so
 * calls can be chained in any order before build(). build() copies each field across. It makes
 * fresh copies of the authority, role and provider-host collections, the time zone and the
 * last-login date, then derives authorities from role names when none were given. The builder
 * keeps its state after build(), so later build() calls produce further principals from the same
 * values.
 */
package com.syratec.core.security.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Mutable and unsynchronized, so one instance should be filled and built by a single thread.
 */
public class UserPrincipalBuilder {

    /**
     * Filled by setUsername, not by a setter named after this field.
     */
    private String login;
    private String password;
    private long pwdSetTimeMillis;
    /**
     * Left null unless setAuthorities is called; null is what makes build() fall back to role
     * names.
     */
    private Collection<GrantedAuthority> authorities;
    private Collection<Role> roles;
    private UserPermission permission;
    /**
     * A principal built without any status setters is enabled, unlocked and unexpired.
     */
    private boolean enabled = true;
    private boolean locked = false;
    private boolean loginExpired = false;
    private boolean passwordExpired = false;
    private String id;
    private String name;
    private String email;

    private String firstName;
    private String lastName;

    private Long svcProviderId;

    private Long orgId;
    private String orgName;

    private Long providerId;
    private String domainId;

    private String dataSourceName;
    private String databaseName;
    
    private Long dataCenterId;
    private String dataCenterName;

    private String coreHost;
    /**
     * Holds the caller's list as given; build() copies it into a LinkedList, so changes the caller
     * makes before build() still show up.
     */
    private List<String> providerHosts;
    private String  jmsHost;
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
    /**
     * Filled by setSsoToken and handed to the principal as its reconnect ticket.
     */
    private String ssoToken;
    private String samlFederationId;
    private Long sccTenantId;
    private String sccUserId;
    private Long tenantId;
    private Long accountId;
    /**
     * Stays at this default unless setAppKey is called; setAppKey(null) replaces it with null.
     */
    private String appKey = "F9";
    private String appType;
    private String partitionId;

    private String primaryContactEmailFieldName;

    /**
     * Each call creates a new principal and new container copies, but the Role objects,
     * authorities and permission inside are shared with the builder.
     */
    public UserPrincipal build() {
        UserPrincipal ret = new UserPrincipal();

        // Null is passed through rather than turned into an empty list, so the role fallback below
        // can tell that authorities were never supplied.
        ret.setAuthorities(authorities != null ? new ArrayList<GrantedAuthority>(authorities) : null);
        ret.setEnabled(enabled);
        ret.setFirstName(firstName);
        ret.setId(id);
        ret.setLastName(lastName);
        ret.setLocked(locked);
        ret.setLogin(login);
        ret.setLoginExpired(loginExpired);
        ret.setMasterDataOrgId(masterDataOrgId);
        ret.setName(name);
        ret.setEmail(email);
        ret.setOrgId(orgId);
        ret.setOrgName(orgName);
        ret.setProviderId(providerId);
        ret.setDomainId(domainId);
        ret.setCoreHostId(coreHostId);
        ret.setDataSourceName(dataSourceName);
        ret.setDatabaseName(databaseName);
        ret.setJmsHost(jmsHost);
        ret.setCoreHost(coreHost);
        ret.setProviderHosts(providerHosts != null ? new LinkedList<String>(providerHosts) : null);
        ret.setPassword(password);
        ret.setPasswordExpired(passwordExpired);
        ret.setRoles(roles != null ? new ArrayList<Role>(roles) : null);
        ret.setSvcProviderId(svcProviderId);
        // Cloned because TimeZone is mutable; without it, changes to the caller's zone would reach
        // the principal.
        ret.setTimeZone(timeZone != null ? (TimeZone) timeZone.clone() : null);
        // Already copied in setLastLoginTime, and copied again so principals from repeated build()
        // calls do not share one Date.
        ret.setLastLoginTime(lastLoginTime != null ? new Date(lastLoginTime.getTime()) : null);
        ret.setTokenId(tokenId);
        ret.setVccSessionId(vccSessionId);
        // The field is lastAccessedTimestamp, but the principal's setter is named
        // setLastAccessedTime.
        ret.setLastAccessedTime(lastAccessedTimestamp);
        ret.setAuthenticated(authenticated);
        ret.setPermission(permission);
        ret.setVcc(vcc);
        ret.setScc(scc);
        ret.setAnnonymousUser(annonymousUser);
        ret.setCustomerPortalUrl(customerPortalUrl);
        // The SSO token is stored on the principal as its reconnect ticket.
        ret.setReconnectTicket(ssoToken);
        ret.setSamlFederationId(samlFederationId);
        ret.setPwdSetTimeMillis(pwdSetTimeMillis);
        ret.setSccTenantId(sccTenantId);
        ret.setSccUserId(sccUserId);
        ret.setTenantId(tenantId);
        ret.setAccountId(accountId);
        ret.setAppKey(appKey);
        ret.setAppType(appType);
        ret.setDataCenterId(dataCenterId);
        ret.setDataCenterName(dataCenterName);
        ret.setPrimaryContactEmailFieldName(primaryContactEmailFieldName);
        ret.setPartitionId(partitionId);

        // set authorities to roles if authorities is not initialized
        if(ret.getAuthorities() == null && ret.getRoles() != null) {
            Collection<GrantedAuthority> newAuthorities = new ArrayList<GrantedAuthority>();
            for (Role r : ret.getRoles()) {
                // Null roles and roles with null or empty names are skipped, because
                // SimpleGrantedAuthority needs a non-empty role string.
                if(r != null && r.getName() != null && !r.getName().isEmpty()) {
                    newAuthorities.add(new SimpleGrantedAuthority(r.getName()));
                }
            }
            // Set on the principal only, not on the builder, so a later build() with the same
            // state derives the list again.
            ret.setAuthorities(newAuthorities);
        }

        return ret;
    }

    public UserPrincipalBuilder setProviderId(Long providerId) {
        this.providerId = providerId;
        return this;
    }

    public UserPrincipalBuilder setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public UserPrincipalBuilder setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public UserPrincipalBuilder setSvcProviderId(Long svcProviderId) {
        this.svcProviderId = svcProviderId;
        return this;
    }

    public UserPrincipalBuilder setOrgId(Long orgId) {
        this.orgId = orgId;
        return this;
    }

    public UserPrincipalBuilder setOrgName(String orgName) {
        this.orgName = orgName;
        return this;
    }

    public UserPrincipalBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public UserPrincipalBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public UserPrincipalBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public UserPrincipalBuilder setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public UserPrincipalBuilder setLoginExpired(boolean loginExpired) {
        this.loginExpired = loginExpired;
        return this;
    }

    public UserPrincipalBuilder setPasswordExpired(boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
        return this;
    }

    /**
     * Stores into the login field, which becomes the principal's login.
     */
    public UserPrincipalBuilder setUsername(String username) {
        this.login = username;
        return this;
    }

    public UserPrincipalBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Keeps the reference; the copy happens in build().
     */
    public UserPrincipalBuilder setAuthorities(Collection<GrantedAuthority> authorities) {
        this.authorities = authorities;
        return this;
    }

    public UserPrincipalBuilder setPermission(UserPermission permission) {
        this.permission = permission;
        return this;
    }

    public UserPrincipalBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public UserPrincipalBuilder setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public UserPrincipalBuilder setDomainId(String domainId) {
        this.domainId = domainId;
        return this;
    }

    public UserPrincipalBuilder setCoreHostId(Long coreHostId) {
        this.coreHostId = coreHostId;
        return this;
    }

    public UserPrincipalBuilder setCustomerPortalUrl(String customerPortalUrl) {
        this.customerPortalUrl = customerPortalUrl;
        return this;
    }

    public UserPrincipalBuilder setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
        return this;
    }

    /**
     * Keeps the reference; build() copies it and may derive authorities from it.
     */
    public UserPrincipalBuilder setRoles(Collection<Role> roles) {
        this.roles = roles;
        return this;
    }

    public UserPrincipalBuilder setMasterDataOrgId(Long masterDataOrgId) {
        this.masterDataOrgId = masterDataOrgId;
        return this;
    }

    public UserPrincipalBuilder setLastLoginTime(Date lastLoginTime) {
       // Copied at once, so later changes to the caller's Date do not affect this builder.
       this.lastLoginTime = lastLoginTime != null ? new Date(lastLoginTime.getTime()) : null;
        return this;
    }

    public UserPrincipalBuilder setTokenId(String tokenId) {
       this.tokenId = tokenId;
        return this;
    }

    public UserPrincipalBuilder setVccSessionId(String vccSessionId) {
        this.vccSessionId = vccSessionId;
        return this;
    }

    /**
     * Copied to the principal through setLastAccessedTime; zero if never set.
     */
    public UserPrincipalBuilder setLastAccessedTimestamp(long lastAccessedTimestamp) {
        this.lastAccessedTimestamp = lastAccessedTimestamp;
        return this;
    }

    public UserPrincipalBuilder setAuthenticated(boolean isAuthenticated) {
        this.authenticated = isAuthenticated;
        return this;
    }

    public UserPrincipalBuilder setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
        return this;
    }

    public UserPrincipalBuilder setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public UserPrincipalBuilder setJmsHost(String jmsHost) {
        this.jmsHost = jmsHost;
        return this;
    }

    public UserPrincipalBuilder setCoreHost(String coreHost) {
        this.coreHost = coreHost;
        return this;
    }

    /**
     * Keeps the reference; build() makes the LinkedList copy.
     */
    public UserPrincipalBuilder setProviderHosts(List<String> providerHosts) {
        this.providerHosts = providerHosts;
        return this;
    }

    public UserPrincipalBuilder setVcc(boolean vcc) {
        this.vcc = vcc;
        return this;
    }

    public UserPrincipalBuilder setScc(boolean scc) {
        this.scc = scc;
        return this;
    }

    public UserPrincipalBuilder setAnnonymousUser(boolean annonymousUser) {
        this.annonymousUser = annonymousUser;
        return this;
    }

    public UserPrincipalBuilder setPwdSetTimeMillis(long pwdSetTimeMillis){
        this.pwdSetTimeMillis = pwdSetTimeMillis;
        return this;
    }

    public UserPrincipalBuilder setSccTenantId(Long sccTenantId) {
        this.sccTenantId = sccTenantId;
        return this;
    }

    public UserPrincipalBuilder setSccUserId(String sccUserId) {
        this.sccUserId = sccUserId;
        return this;
    }

    public UserPrincipalBuilder setTenantId(Long tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public UserPrincipalBuilder setAccountId(Long accountId) {
        this.accountId = accountId;
        return this;
    }

    /**
     * Overrides the default key held in the appKey field.
     */
    public UserPrincipalBuilder setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public UserPrincipalBuilder setAppType(String appType) {
        this.appType = appType;
        return this;
    }

    public UserPrincipalBuilder setPartitionId(String partitionId) { this.partitionId = partitionId; return this; }

    /**
     * Returns nothing, so it cannot sit in the middle of a chained call sequence.
     */
    public void setSamlFederationId(String samlFederationId) {
        this.samlFederationId = samlFederationId;
    }

    public UserPrincipalBuilder setDataCenterId(Long dataCenterId) {
        this.dataCenterId = dataCenterId;
        return this;
    }

    public UserPrincipalBuilder setDataCenterName(String dataCenterName) {
        this.dataCenterName = dataCenterName;
        return this;
    }

    public UserPrincipalBuilder setPrimaryContactEmailFieldName(String primaryContactEmailFieldName) {
        this.primaryContactEmailFieldName = primaryContactEmailFieldName;
        return this;
    }
    
    @Override
    public String toString() {
        // Lists only id, name, organization id and name, and first and last name, comma-separated
        // after the simple class name.
        return this.getClass().getSimpleName() + "=" +
                id + "," + name + "," + orgId + "," + orgName + "," + firstName + "," + lastName;
    }
}
