/*
 * Holds a domain's settings: the raw settings text fixed at construction, plus mutable flags for
 * the gateway, reason codes, the dialpad and dial-attempt display, session expiry timings, agent
 * and supervisor permission overrides, and a default time zone. Callers pass the settings string
 * to the constructor, then fill the other fields through setters. Equality and hashing look only
 * at the gateway flag and the settings text, so instances that differ in any other field still
 * compare equal.
 */
package com.syratec.core.security.data;

import com.syratec.cc.interfaces.ClientAppType;
import com.google.common.annotations.VisibleForTesting;

import java.util.Objects;

/**
 * This class provides access of Domain settings to other components.
 */
public class DomainSettings {

  private static final long serialVersionUID = 2;

  private boolean salesForceGatewayEnabled;

  /**
   * Final, so it is set once by a constructor and never changed; besides the gateway flag, it is
   * the only field equality considers.
   */
  private final String domainSettingsXml;

  private boolean reasonCodesEnabled;

  private boolean canGetDialpadBeforeConnection;

  private boolean canShowDialAttempts;

  private boolean sessionExpirationEnabled;

  /**
   * No unit or range is enforced here; both timing values are stored exactly as given to their
   * setters.
   */
  private long maxInactiveTime;

  private long warnTimeBeforeExpiration;

  /**
   * The override flag and the permission value below are set independently, so nothing here keeps
   * the pair consistent.
   */
  private boolean isAgentPermissionOverridden;

  private ClientAppType agentPermission;

  private boolean isSupervisorPermissionOverridden;

  private ClientAppType supervisorPermission;

  private String defaultTimeZone;

  /**
   * Used only by createDummy; it sets the settings text to empty rather than leaving the final
   * field null.
   */
  private DomainSettings() {
    domainSettingsXml = "";
  }

  /**
   * The text is stored as given; null is accepted, and equals copes with it through
   * Objects.equals.
   */
  public DomainSettings(String domainSettings) {
    this.domainSettingsXml = domainSettings;
  }

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }

  public boolean isSalesForceGatewayEnabled() {
    return salesForceGatewayEnabled;
  }

  public void setSalesForceGatewayEnabled(boolean salesForceGatewayEnabled) {
    this.salesForceGatewayEnabled = salesForceGatewayEnabled;
  }

  public String getDomainSettings() {
    return domainSettingsXml;
  }

  public boolean isReasonCodesEnabled() {
    return reasonCodesEnabled;
  }

  public void setReasonCodesEnabled(boolean reasonCodesEnabled) {
    this.reasonCodesEnabled = reasonCodesEnabled;
  }

  public boolean isCanGetDialpadBeforeConnection() {
    return canGetDialpadBeforeConnection;
  }

  public void setCanGetDialpadBeforeConnection(boolean canGetDialpadBeforeConnection) {
    this.canGetDialpadBeforeConnection = canGetDialpadBeforeConnection;
  }

  public boolean isCanShowDialAttempts() {
    return canShowDialAttempts;
  }

  public void setCanShowDialAttempts(boolean canShowDialAttempts) {
    this.canShowDialAttempts = canShowDialAttempts;
  }

  public boolean isSessionExpirationEnabled() {
    return sessionExpirationEnabled;
  }

  public void setSessionExpirationEnabled(boolean sessionExpirationEnabled) {
    this.sessionExpirationEnabled = sessionExpirationEnabled;
  }

  public long getMaxInactiveTime() {
    return maxInactiveTime;
  }

  public void setMaxInactiveTime(long maxInactiveTime) {
    this.maxInactiveTime = maxInactiveTime;
  }

  public long getWarnTimeBeforeExpiration() {
    return warnTimeBeforeExpiration;
  }

  public void setWarnTimeBeforeExpiration(long warnTimeBeforeExpiration) {
    this.warnTimeBeforeExpiration = warnTimeBeforeExpiration;
  }

  public boolean isAgentPermissionOverridden() {
    return isAgentPermissionOverridden;
  }

  public void setAgentPermissionOverridden(boolean isAgentPermissionOverridden) {
    this.isAgentPermissionOverridden = isAgentPermissionOverridden;
  }

  public ClientAppType getAgentPermission() {
    return agentPermission;
  }

  public void setAgentPermission(ClientAppType agentPermission) {
    this.agentPermission = agentPermission;
  }

  public boolean isSupervisorPermissionOverridden() {
    return isSupervisorPermissionOverridden;
  }

  public void setSupervisorPermissionOverridden(boolean isSupervisorPermissionOverridden) {
    this.isSupervisorPermissionOverridden = isSupervisorPermissionOverridden;
  }

  public ClientAppType getSupervisorPermission() {
    return supervisorPermission;
  }

  public void setSupervisorPermission(ClientAppType supervisorPermission) {
    this.supervisorPermission = supervisorPermission;
  }

  public String getDefaultTimeZone() {
    return defaultTimeZone;
  }

  public void setDefaultTimeZone(String defaultTimeZone) {
    this.defaultTimeZone = defaultTimeZone;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass check means a subclass instance never compares equal to a DomainSettings.
    if (o != null && getClass() == o.getClass()) {
      DomainSettings that = (DomainSettings) o;
      // Only two fields count here: two instances with the same text and gateway flag but
      // different time zones or permissions are equal.
      return salesForceGatewayEnabled == that.salesForceGatewayEnabled
        && Objects.equals(domainSettingsXml, that.domainSettingsXml);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals, so equal objects always produce equal hashes.
    return Objects.hash(salesForceGatewayEnabled, domainSettingsXml);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Prints every setter-backed field but leaves out the settings text itself.
    return "DomainSettings [salesForceGatewayEnabled=" + salesForceGatewayEnabled + ", reasonCodesEnabled="
      + reasonCodesEnabled + ", canGetDialpadBeforeConnection=" + canGetDialpadBeforeConnection
      + ", canShowDialAttempts=" + canShowDialAttempts + ", sessionExpirationEnabled=" + sessionExpirationEnabled
      + ", maxInactiveTime=" + maxInactiveTime + ", warnTimeBeforeExpiration=" + warnTimeBeforeExpiration
      + ", isAgentPermissionOverridden=" + isAgentPermissionOverridden + ", agentPermission=" + agentPermission
      + ", isSupervisorPermissionOverridden=" + isSupervisorPermissionOverridden + ", supervisorPermission="
      + supervisorPermission + ", defaultTimeZone=" + defaultTimeZone + "]";
  }

  /**
   * Test helper that returns an instance with empty settings text and every flag, time and
   * reference at its Java default (false, 0 or null).
   */
  @VisibleForTesting
  public static DomainSettings createDummy() {
    return new DomainSettings();
  }

}
