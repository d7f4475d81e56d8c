/*
 * Collects a user's channel flags, limits, domain settings, roles and four 64-bit permission masks
 * through chained setters, and build() copies them into a new UserPermission. While copying,
 * build() zeroes the chat, email and social flags whose extent bits are clear, can overlay the
 * profile-flag string onto the masks, applies the domain run-permission overrides, and then clears
 * run bits for missing roles, so each later step wins over the earlier ones. loadDomainSettings
 * reads caseFlags and maxCases, so those setters must run before it. build() changes only the new
 * object and never the builder's own fields, so one builder can build several times.
 */
package com.syratec.core.security.data;

import com.syratec.cc.interfaces.ClientAppType;
import com.syratec.core.security.service.UserUtils;
import com.syratec.util.FlagsUtil;

import java.util.Collection;
import java.util.stream.Collectors;

public class UserPermissionBuilder {

    private static final char FLAG_IS_SET = '1';

    /**
     * The four Long masks together hold permission bits 0..255, 64 per mask in order;
     * setFlagSafely leaves a null mask null, and any null mask disables the profile overlay.
     */
    private Long vccFlags;
    private Long vccFlags2;
    private Long vccFlags3;
    private Long vccFlags4;

    private Long extentsFlags;
    private boolean canUseVideo;
    private boolean domainCanUseWebAnalytics;
    private int chatFlags;
    private int emailFlags;
    private int maxChats;
    private int maxEmails;
    private int maxSocials;
    private int socialFlags;
    private int voiceFlags;
    private int videoFlags;
    private int caseFlags;
    private int maxCases;

    private boolean canSeeOtherSessions;
    private boolean canPerformCrmLookup;
    private boolean reasonCodesEnabled;
    private boolean caseMediaEnabled;
    private boolean showDialAttempts;
    private boolean dialpadBeforeConnection;
    private boolean sessionExpirationEnabled;
    private  long maxInactiveTime;
    private long warnTimeBeforeExpiration;

    /**
     * Character n of this string stands for permission bit n, and '1' means the bit is set; the
     * overlay reads positions up to 191 unconditionally, so the string needs at least 192
     * characters.
     */
    private String userProfileFlags;

    private long pwdExpirationTime;
    private Long forceLoggingUntilTimestamp;
    private boolean canResetPassword;
    private boolean isAgentPermissionOverridden;
    private ClientAppType overriddenAgentPermission;
    private boolean isSupervisorPermissionOverridden;
    private ClientAppType overriddenSupervisorPermission;
    /**
     * Holds role names only; null means no roles, which clears all four run-permission bits in
     * build().
     */
    private Collection<String> roles;

    private Long domainFlags;
    private boolean isChatSmsEnabled;
    private boolean isChatSocialEnabled;
    private boolean isMessagingApiEnabled;
    private boolean isSalesForceGatewayEnabled;

    /**
     * Builds with the profile overlay applied.
     */
    public UserPermission build() {
        return build( true );
    }

    /**
     * With applyUserProfileFlags false the masks keep the values given to the setters, except for
     * the run-permission bits, which are adjusted in either case.
     */
    public UserPermission build(boolean applyUserProfileFlags ) {
        UserPermission perm = new UserPermission();

        perm.extentsFlags = extentsFlags;
        perm.chatFlags = chatFlags;
        perm.maxChats = maxChats;
        perm.emailFlags = emailFlags;
        perm.maxEmails = maxEmails;
        perm.socialFlags = socialFlags;
        perm.maxSocials = maxSocials;
        perm.canUseVideo = canUseVideo;
        perm.domainCanUseWebAnalytics = domainCanUseWebAnalytics;
        perm.videoFlags = videoFlags;

        // grey out if extent is not set
        if (extentsFlags != null) {
            // Bits 41, 42 and 43 of extentsFlags gate chat, email and social in turn, each checked
            // on its own; a null extentsFlags skips all three checks, so the copied flags stay as
            // set.
            if (FlagsUtil.isNotSet(extentsFlags, 41)) {
                perm.chatFlags = 0;
            }

            if (FlagsUtil.isNotSet(extentsFlags, 42)) {
                perm.emailFlags = 0;
            }

            if (FlagsUtil.isNotSet(extentsFlags, 43)) {
                perm.socialFlags = 0;
            }
        }

        perm.voiceFlags = voiceFlags;
        perm.caseFlags = caseFlags;
        perm.maxCases = maxCases;

        perm.canSeeOtherSessions = canSeeOtherSessions;
        perm.canPerformCrmLookup = canPerformCrmLookup;
        perm.reasonCodesEnabled = reasonCodesEnabled;
        perm.caseMediaEnabled = caseMediaEnabled;
        perm.showDialAttempts = showDialAttempts;
        perm.dialpadBeforeConnection = dialpadBeforeConnection;

        perm.sessionExpirationEnabled = sessionExpirationEnabled;
        perm.forceLoggingUntilTimestamp = forceLoggingUntilTimestamp;
        // Computed from the stored timestamp by UserUtils rather than taken from a setter.
        perm.isForceLoggingEnabled = UserUtils.isForceLoggingEnabled( forceLoggingUntilTimestamp );

        perm.maxInactiveTime = maxInactiveTime;
        perm.warnTimeBeforeExpiration = warnTimeBeforeExpiration;

        perm.pwdExpirationTime = pwdExpirationTime;
        perm.canResetPassword = canResetPassword;

        perm.vccFlags = vccFlags;
        perm.vccFlags2 = vccFlags2;
        perm.vccFlags3 = vccFlags3;
        perm.vccFlags4 = vccFlags4;
        perm.userProfileFlags = userProfileFlags;

        // The overlay runs before setRunPermissions, so domain overrides and role restrictions
        // take precedence over profile values for bits 149, 150, 165 and 166.
        if( applyUserProfileFlags ) {
            overridePermissionByProfileFlags( perm );
        }

        setRunPermissions( perm );

        // None of the earlier steps read these values, so their place at the end does not change
        // the result.
        perm.domainFlags = domainFlags;
        perm.isChatSmsEnabled = isChatSmsEnabled;
        perm.isChatSocialEnabled = isChatSocialEnabled;
        perm.isMessagingApiEnabled = isMessagingApiEnabled;
        perm.isSalesForceGatewayEnabled = isSalesForceGatewayEnabled;

        return perm;
    }

    /**
     * Copies character i of the profile string into bit i of vccFlags (only for i from 18 up), of
     * vccFlags2 (character i+64), of vccFlags3 (i+128) and of vccFlags4 (i+192); '1' sets a bit
     * and any other character clears it. Nothing changes if the string is null or empty or if any
     * of the four masks is null.
     */
    private void overridePermissionByProfileFlags(UserPermission perm) {
        // Check if user profile is set
        if ( userProfileFlags != null && !userProfileFlags.isEmpty() &&
              perm.vccFlags != null &&   perm.vccFlags2 != null &&
                perm.vccFlags3 != null && perm.vccFlags4 != null

        ) {
            perm.userProfileFlags = userProfileFlags;

            // Put all bits from user profile flags to a corresponding permissions bitmask
            int i = 0;
            // Example: a 200-character string updates vccFlags bits 18..63, all of vccFlags2 and
            // vccFlags3, and vccFlags4 bits 0..7 from characters 192..199, leaving vccFlags4 bits
            // 8..63 as they were. A string shorter than 192 characters makes charAt throw
            // StringIndexOutOfBoundsException.
            for ( i = 0; i < 64; i++ ) {

                // The profile never touches bits 0..17 of vccFlags, so the values from setVccFlags
                // survive there.
                if ( i > 17 ) {
                    perm.vccFlags = FlagsUtil.set(perm.vccFlags, i, userProfileFlags.charAt(i) == FLAG_IS_SET);
                }

                perm.vccFlags2 = FlagsUtil.set(perm.vccFlags2, i, userProfileFlags.charAt(i + 64) == FLAG_IS_SET);
                perm.vccFlags3 = FlagsUtil.set(perm.vccFlags3, i, userProfileFlags.charAt(i + 128) == FLAG_IS_SET);

                // Profile flags may be shorter than 256 characters, so set flags 4 only when present
                if ( userProfileFlags.length() > i + 192 ) {
                    perm.vccFlags4 = FlagsUtil.set(perm.vccFlags4, i, userProfileFlags.charAt(i + 192) == FLAG_IS_SET);
                }
            }
        }
    }

    /**
     * Domain overrides are applied first and role restrictions second, so a missing role clears a
     * run bit even when the domain override has set it.
     */
    private void setRunPermissions(UserPermission perm) {
        overrideRunPermissionsByDomainSettings( perm );
        restrictRunPermissionsByUserRoles( perm );
    }

    /**
     * Bits 150 and 149 fall in vccFlags3 at bits 22 and 21, and bits 166 and 165 at bits 38 and
     * 37. BOTH sets both bits of a pair, WEB sets only the higher one, JAVA sets only the lower
     * one, and any other value, null included, clears both.
     */
    private void overrideRunPermissionsByDomainSettings(UserPermission perm) {
        if (isAgentPermissionOverridden) {
            setFlagSafely(perm, 150, overriddenAgentPermission == ClientAppType.BOTH || overriddenAgentPermission == ClientAppType.WEB );
            setFlagSafely(perm, 149, overriddenAgentPermission == ClientAppType.BOTH || overriddenAgentPermission == ClientAppType.JAVA );
        }

        if (isSupervisorPermissionOverridden) {
            setFlagSafely(perm, 166, overriddenSupervisorPermission == ClientAppType.BOTH || overriddenSupervisorPermission == ClientAppType.WEB );
            setFlagSafely(perm, 165, overriddenSupervisorPermission == ClientAppType.BOTH || overriddenSupervisorPermission == ClientAppType.JAVA );
        }
    }

    /**
     * Only clears bits and never sets them: if roles is null or lacks the agent role name, bits
     * 150 and 149 are cleared, and bits 166 and 165 are cleared the same way for the supervisor
     * role name.
     */
    private void restrictRunPermissionsByUserRoles(UserPermission perm) {
        if (roles == null || !Role.hasAgentRoleName(roles))
        {
            setFlagSafely( perm, 150, false );
            setFlagSafely( perm, 149, false );
        }

        if (roles == null || !Role.hasSupervisorRoleName(roles))
        {
            setFlagSafely( perm, 166, false );
            setFlagSafely( perm, 165, false );
        }
    }

    /**
     * Maps a global bit id 0..255 to its mask and local offset, for example 150 becomes vccFlags3
     * bit 22; ids outside 0..255 are ignored without error.
     */
    public void setFlag(UserPermission perm, int bitId, boolean value ) {
        if( bitId >= 0 && bitId <= 63 ) {
            perm.vccFlags = FlagsUtil.set( perm.vccFlags, bitId, value );
        } else if( bitId >= 64 && bitId <= 127 ) {
            perm.vccFlags2 = FlagsUtil.set( perm.vccFlags2, bitId - 64, value );
        } else if( bitId >= 128 && bitId <= 191 ) {
            perm.vccFlags3 = FlagsUtil.set( perm.vccFlags3, bitId - 128, value );
        } else if( bitId >= 192 && bitId <= 255 ) {
            perm.vccFlags4 = FlagsUtil.set( perm.vccFlags4, bitId - 192, value );
        }
    }

    // Same as setFlag, but skips bitmasks that are not set
    public void setFlagSafely(UserPermission perm, int bitId, boolean value ) {
        // A null mask is not passed to FlagsUtil.set and stays null, so run-permission updates do
        // nothing for a user who lacks that mask.
        if( bitId >= 0 && bitId <= 63 ) {
            if( perm.vccFlags != null ) {
                perm.vccFlags = FlagsUtil.set( perm.vccFlags, bitId, value );
            }
        } else if( bitId >= 64 && bitId <= 127 ) {
            if( perm.vccFlags2 != null ) {
                perm.vccFlags2 = FlagsUtil.set( perm.vccFlags2, bitId - 64, value );
            }
        } else if( bitId >= 128 && bitId <= 191 ) {
            if( perm.vccFlags3 != null ) {
                perm.vccFlags3 = FlagsUtil.set( perm.vccFlags3, bitId - 128, value );
            }
        } else if( bitId >= 192 && bitId <= 255 ) {
            if( perm.vccFlags4 != null ) {
                perm.vccFlags4 = FlagsUtil.set( perm.vccFlags4, bitId - 192, value );
            }
        }
    }

    /**
     * Copies the dial, reason-code and session-expiration settings and the run-permission override
     * settings from domainSettings, then derives caseMediaEnabled.
     */
    public void loadDomainSettings( DomainSettings domainSettings ) {
        setReasonCodesEnabled( domainSettings.isReasonCodesEnabled() )
            .setDialpadBeforeConnection( domainSettings.isCanGetDialpadBeforeConnection() )
            .setShowDialAttempts( domainSettings.isCanShowDialAttempts() )
            .setSessionExpirationEnabled( domainSettings.isSessionExpirationEnabled() )
            .setMaxInactiveTime(domainSettings.getMaxInactiveTime())
            .setWarnTimeBeforeExpiration(domainSettings.getWarnTimeBeforeExpiration())
            .setAgentPermissionOverridden( domainSettings.isAgentPermissionOverridden() )
            .setOverriddenAgentPermission( domainSettings.getAgentPermission() )
            .setSupervisorPermissionOverridden( domainSettings.isSupervisorPermissionOverridden() )
            .setOverriddenSupervisorPermission( domainSettings.getSupervisorPermission() );

        // Case media requires the SF Gateway and case permissions
        boolean salesForceGatewayEnabled = domainSettings.isSalesForceGatewayEnabled();
        this.setSalesForceGatewayEnabled( salesForceGatewayEnabled );
        // Uses the builder's current caseFlags and maxCases, so setCaseFlags and setMaxCases must
        // be called first; for example, with the gateway on, caseFlags 3 and maxCases 0, the
        // result is false. A later setCaseMediaEnabled call replaces this value.
        this.setCaseMediaEnabled( salesForceGatewayEnabled && caseFlags > 0 && maxCases > 0 );
    }

    public UserPermissionBuilder setVccFlags( Long vccFlags ) {
        this.vccFlags = vccFlags;
        return this;
    }

    public UserPermissionBuilder setVccFlags2( Long vccFlags2 ) {
        this.vccFlags2 = vccFlags2;
        return this;
    }

    public UserPermissionBuilder setVccFlags3( Long vccFlags3 ) {
        this.vccFlags3 = vccFlags3;
        return this;
    }

    public UserPermissionBuilder setVccFlags4( Long vccFlags4 ) {
        this.vccFlags4 = vccFlags4;
        return this;
    }

    public UserPermissionBuilder setChatFlags(int chatFlags) {
        this.chatFlags = chatFlags;
        return this;
    }

    public UserPermissionBuilder setEmailFlags(int emailFlags) {
        this.emailFlags = emailFlags;
        return this;
    }

    public UserPermissionBuilder setMaxChats(int maxChats) {
        this.maxChats = maxChats;
        return this;
    }

    public UserPermissionBuilder setMaxEmails(int maxEmails) {
        this.maxEmails = maxEmails;
        return this;
    }

    public UserPermissionBuilder setMaxSocials(int maxSocials) {
        this.maxSocials = maxSocials;
        return this;
    }

    public UserPermissionBuilder setSocialFlags(int socialFlags) {
        this.socialFlags = socialFlags;
        return this;
    }

    public UserPermissionBuilder setVoiceFlags(int voiceFlags) {
        this.voiceFlags = voiceFlags;
        return this;
    }

    public UserPermissionBuilder setCaseFlags(int caseFlags ) {
        this.caseFlags = caseFlags;
        return this;
    }

    public UserPermissionBuilder setMaxCases(int maxCases ) {
        this.maxCases = maxCases;
        return this;
    }

    public UserPermissionBuilder setVideoFlags(int videoFlags) {
        this.videoFlags = videoFlags;
        return this;
    }

    public UserPermissionBuilder setExtentsFlags(Long extentsFlags) {
        this.extentsFlags = extentsFlags;
        return this;
    }

    public UserPermissionBuilder setCanUseVideo(boolean canUseVideo) {
        this.canUseVideo = canUseVideo;
        return this;
    }

    public UserPermissionBuilder setDomainCanUseWebAnalytics(boolean domainCanUseWebAnalytics) {
        this.domainCanUseWebAnalytics = domainCanUseWebAnalytics;
        return this;
    }

    public UserPermissionBuilder setCanSeeOtherSessions(boolean canSeeOtherSessions) {
        this.canSeeOtherSessions = canSeeOtherSessions;
        return this;
    }

    public UserPermissionBuilder setCanPerformCrmLookup(boolean canPerformCrmLookup) {
        this.canPerformCrmLookup = canPerformCrmLookup;
        return this;
    }

    /**
     * loadDomainSettings also writes this field, so whichever call comes later wins.
     */
    public UserPermissionBuilder setCaseMediaEnabled(boolean caseMediaEnabled) {
        this.caseMediaEnabled = caseMediaEnabled;
        return this;
    }

    public UserPermissionBuilder setReasonCodesEnabled(boolean reasonCodesEnabled) {
        this.reasonCodesEnabled = reasonCodesEnabled;
        return this;
    }

    public UserPermissionBuilder setShowDialAttempts(boolean showDialAttempts) {
        this.showDialAttempts = showDialAttempts;
        return this;
    }

    public UserPermissionBuilder setDialpadBeforeConnection (boolean dialpadBeforeConnection) {
        this.dialpadBeforeConnection = dialpadBeforeConnection;
        return this;
    }

    public UserPermissionBuilder setSessionExpirationEnabled(boolean sessionExpirationEnabled) {
        this.sessionExpirationEnabled = sessionExpirationEnabled;
        return this;
    }

    public Long getForceLoggingUntilTimestamp() {
        return forceLoggingUntilTimestamp;
    }

    public UserPermissionBuilder setForceLoggingUntilTimestamp(Long forceLoggingUntilTimestamp) {
        this.forceLoggingUntilTimestamp = forceLoggingUntilTimestamp;
        return this;
    }

    public UserPermissionBuilder setMaxInactiveTime(long maxInactiveTime) {
        this.maxInactiveTime = maxInactiveTime;
        return this;
    }

    public UserPermissionBuilder setWarnTimeBeforeExpiration(long warnTimeBeforeExpiration) {
        this.warnTimeBeforeExpiration = warnTimeBeforeExpiration;
        return this;
    }

    public String getUserProfileFlags() {
        return userProfileFlags;
    }

    /**
     * Stored as given; its length and content matter only when build() applies the overlay.
     */
    public UserPermissionBuilder setUserProfileFlags(String userProfileFlags) {
        this.userProfileFlags = userProfileFlags;
        return this;
    }

    public UserPermissionBuilder setPwdExpirationTime(long pwdExpirationTime) {
        this.pwdExpirationTime = pwdExpirationTime;
        return this;
    }

    public UserPermissionBuilder setCanResetPassword(boolean canResetPassword) {
        this.canResetPassword = canResetPassword;
        return this;
    }

    public boolean isAgentPermissionOverridden() {
        return isAgentPermissionOverridden;
    }

    public UserPermissionBuilder setAgentPermissionOverridden(boolean agentPermissionOverridden) {
        isAgentPermissionOverridden = agentPermissionOverridden;
        return this;
    }

    public ClientAppType getOverriddenAgentPermission() {
        return overriddenAgentPermission;
    }

    public UserPermissionBuilder setOverriddenAgentPermission(ClientAppType overriddenAgentPermission) {
        this.overriddenAgentPermission = overriddenAgentPermission;
        return this;
    }

    public boolean isSupervisorPermissionOverridden() {
        return isSupervisorPermissionOverridden;
    }

    public UserPermissionBuilder setSupervisorPermissionOverridden(boolean supervisorPermissionOverridden) {
        isSupervisorPermissionOverridden = supervisorPermissionOverridden;
        return this;
    }

    public ClientAppType getOverriddenSupervisorPermission() {
        return overriddenSupervisorPermission;
    }

    public UserPermissionBuilder setOverriddenSupervisorPermission(ClientAppType overriddenSupervisorPermission) {
        this.overriddenSupervisorPermission = overriddenSupervisorPermission;
        return this;
    }

    public Collection<String> getRoles() {
        return roles;
    }

    /**
     * Keeps only the role names, in a new set, so duplicate names collapse into one; a null
     * collection throws NullPointerException.
     */
    public UserPermissionBuilder setRoles(Collection<Role> roles) {
        this.roles = roles.stream().map(Role::getName).collect(Collectors.toSet());
        return this;
    }

    /**
     * Stores the given collection itself; null is accepted and treated as no roles.
     */
    public UserPermissionBuilder setRoleNames(Collection<String> roles) {
        this.roles = roles;
        return this;
    }

    public UserPermissionBuilder setDomainFlags(Long domainFlags) {
        this.domainFlags = domainFlags;
        return this;
    }

    public boolean isChatSmsEnabled() {
        return isChatSmsEnabled;
    }

    public UserPermissionBuilder setChatSmsEnabled(boolean chatSmsEnabled) {
        isChatSmsEnabled = chatSmsEnabled;
        return this;
    }

    public boolean isChatSocialEnabled() {
        return isChatSocialEnabled;
    }

    public UserPermissionBuilder setChatSocialEnabled(boolean chatSocialEnabled) {
        isChatSocialEnabled = chatSocialEnabled;
        return this;
    }

    public boolean isMessagingApiEnabled() {
        return isMessagingApiEnabled;
    }

    public UserPermissionBuilder setMessagingApiEnabled(boolean messagingApiEnabled) {
        isMessagingApiEnabled = messagingApiEnabled;
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setSalesForceGatewayEnabled(boolean salesForceGatewayEnabled) {
        isSalesForceGatewayEnabled = salesForceGatewayEnabled;
    }
}
