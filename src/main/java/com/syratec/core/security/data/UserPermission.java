/*
 * Groups a user's permission data: vcc, domain and extents flag words, per-channel flags and
 * limits, video and analytics switches, and session, password and force-logging settings. Code in
 * this package writes the fields directly, outside callers read them through getters and change
 * six through setters, and hasPermission hands the whole object to a PermissionEnum to decide.
 * isEmpty and isActiveUser derive their answers from the stored fields without changing them.
 */
package com.syratec.core.security.data;

import com.syratec.util.FlagsUtil;

import java.io.Serializable;

/**
 * holds Permission bits
 */
public class UserPermission implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Flag words are Long, so null means unset, which is distinct from 0. isEmpty treats 0L as
   * present.
   */
  Long vccFlags;
  /**
   * vccFlags2 to vccFlags4 follow the same null-means-unset rule; extentsFlags shares it but has
   * no effect on isEmpty.
   */
  Long vccFlags2;
  Long vccFlags3;
  Long vccFlags4;
  Long extentsFlags;
  boolean canUseVideo;
  boolean domainCanUseWebAnalytics;
  /**
   * The channel ints default to 0, which isEmpty reads as unset, so a maxChats of 0 and one never
   * loaded look the same.
   */
  int chatFlags;
  int emailFlags;
  int maxChats;
  int maxEmails;
  int maxSocials;
  int socialFlags;
  int voiceFlags;
  int videoFlags;
  int caseFlags;
  int maxCases;
  boolean canSeeOtherSessions;
  boolean canPerformCrmLookup;
  boolean caseMediaEnabled;
  boolean reasonCodesEnabled;
  boolean showDialAttempts;
  boolean dialpadBeforeConnection;
  boolean sessionExpirationEnabled;
  /**
   * These session and password times are plain longs defaulting to 0 and are ignored by isEmpty.
   */
  long maxInactiveTime;
  long warnTimeBeforeExpiration;
  String userProfileFlags;
  long pwdExpirationTime;
  /**
   * Nullable, so getForceLoggingUntilTimestamp can return null, and unboxing that into a long
   * throws NullPointerException.
   */
  Long forceLoggingUntilTimestamp;
  boolean isForceLoggingEnabled;
  boolean canResetPassword;
  /**
   * domainFlags counts toward isEmpty like the vcc words: any non-null value, even 0L, makes the
   * object non-empty.
   */
  Long domainFlags;
  boolean isChatSmsEnabled;
  boolean isChatSocialEnabled;
  boolean isMessagingApiEnabled;
  boolean isSalesForceGatewayEnabled;
  boolean canMakeReminderCalls;

  /**
   * The constructor and fields are package-private, so only code in this package fills in most
   * values. Many have getters but no setters.
   */
  UserPermission() {
  }

  /**
   * A null permission is never granted. Otherwise the permission object makes the decision from
   * this instance.
   */
  public boolean hasPermission(PermissionEnum perm) {
    // The null check comes first, so isGranted is never called with a null permission.
    return perm != null && perm.isGranted(this);
  }

  /**
   * isEmpty considers only the four vcc words, domainFlags, the channel counts and flags,
   * canUseVideo and domainCanUseWebAnalytics. An object that has only extentsFlags, profile,
   * password, session or logging settings still reports empty.
   */
  public boolean isEmpty() {
    // Setting a single one of these, such as vccFlags3 to 0L or maxCases to 1, is enough to make
    // the result false.
    return vccFlags == null && vccFlags2 == null && vccFlags3 == null && chatFlags == 0 && emailFlags == 0 && maxChats == 0 && maxEmails == 0 && maxSocials == 0 && socialFlags == 0 && voiceFlags == 0 && videoFlags == 0 && caseFlags == 0 && maxCases == 0 && !canUseVideo && !domainCanUseWebAnalytics && domainFlags == null && vccFlags4 == null;
  }

  /**
   * Returns the boxed word, null when unset; callers must check it before unboxing.
   */
  public Long getVccFlags() {
    return vccFlags;
  }

  public Long getVccFlags2() {
    return vccFlags2;
  }

  public Long getVccFlags3() {
    return vccFlags3;
  }

  public Long getVccFlags4() {
    return vccFlags4;
  }

  public int getChatFlags() {
    return chatFlags;
  }

  public int getEmailFlags() {
    return emailFlags;
  }

  public int getMaxChats() {
    return maxChats;
  }

  public int getMaxEmails() {
    return maxEmails;
  }

  public int getMaxSocials() {
    return maxSocials;
  }

  public int getSocialFlags() {
    return socialFlags;
  }

  public int getVoiceFlags() {
    return voiceFlags;
  }

  public int getVideoFlags() {
    return videoFlags;
  }

  public int getCaseFlags() {
    return caseFlags;
  }

  public int getMaxCases() {
    return maxCases;
  }

  public Long getExtentsFlags() {
    return extentsFlags;
  }

  public Long getDomainFlags() {
    return domainFlags;
  }

  /**
   * Six fields have public setters: extentsFlags, canUseVideo, domainCanUseWebAnalytics,
   * userProfileFlags, pwdExpirationTime and canResetPassword; the rest are written only from this
   * package.
   */
  public void setExtentsFlags(Long extentsFlags) {
    this.extentsFlags = extentsFlags;
  }

  public boolean isCanUseVideo() {
    return canUseVideo;
  }

  /**
   * Setting true makes isEmpty return false, and so does setDomainCanUseWebAnalytics(true).
   */
  public void setCanUseVideo(boolean canUseVideo) {
    this.canUseVideo = canUseVideo;
  }

  public boolean isDomainCanUseWebAnalytics() {
    return domainCanUseWebAnalytics;
  }

  public void setDomainCanUseWebAnalytics(boolean domainCanUseWebAnalytics) {
    this.domainCanUseWebAnalytics = domainCanUseWebAnalytics;
  }

  public boolean isCanSeeOtherSessions() {
    return canSeeOtherSessions;
  }

  public boolean isCanPerformCrmLookup() {
    return canPerformCrmLookup;
  }

  public boolean isCaseMediaEnabled() {
    return caseMediaEnabled;
  }

  public boolean isReasonCodesEnabled() {
    return reasonCodesEnabled;
  }

  public boolean isShowDialAttempts() {
    return showDialAttempts;
  }

  public boolean isDialpadBeforeConnection() {
    return dialpadBeforeConnection;
  }

  /**
   * A null vccFlags means not active.
   */
  public boolean isActiveUser() {
    // bit 15 of vccFlags marks an active user
    return (vccFlags != null && FlagsUtil.isSet(vccFlags, 15));
  }

  public boolean isSessionExpirationEnabled() {
    return sessionExpirationEnabled;
  }

  public boolean isForceLoggingEnabled() {
    return isForceLoggingEnabled;
  }

  public Long getForceLoggingUntilTimestamp() {
    return forceLoggingUntilTimestamp;
  }

  public long getMaxInactiveTime() {
    return maxInactiveTime;
  }

  public long getWarnTimeBeforeExpiration() {
    return warnTimeBeforeExpiration;
  }

  public String getUserProfileFlags() {
    return userProfileFlags;
  }

  /**
   * Unlike the flag words this is a String, and changing it does not affect isEmpty.
   */
  public void setUserProfileFlags(String userProfileFlags) {
    this.userProfileFlags = userProfileFlags;
  }

  public long getPwdExpirationTime() {
    return pwdExpirationTime;
  }

  /**
   * Stored as given, with no unit or range check.
   */
  public void setPwdExpirationTime(long pwdExpirationTime) {
    this.pwdExpirationTime = pwdExpirationTime;
  }

  /**
   * Named without the is prefix, as is canMakeReminderCalls below, so JavaBeans introspection does
   * not treat either as a property getter.
   */
  public boolean canResetPassword() {
    return canResetPassword;
  }

  public void setCanResetPassword(boolean canResetPassword) {
    this.canResetPassword = canResetPassword;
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

  public boolean canMakeReminderCalls() {
    return canMakeReminderCalls;
  }

}
