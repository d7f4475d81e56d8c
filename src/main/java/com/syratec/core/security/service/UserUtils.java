/*
 * Static helpers that maintain the UserPermission held by a UserPrincipal, plus session route
 * updates. A permission is rebuilt rather than edited: getCopyBuilder loads the current
 * permission's values and the principal's roles into a new builder, the caller overrides a few
 * values, and build() replaces the principal's permission. updateUserPrincipal applies profile,
 * media, flag and domain data this way, and the update methods each change a single setting.
 * onVccConfigChanged runs a change against the current session's user and then saves the session.
 */
package com.syratec.core.security.service;

import com.syratec.cc.interfaces.UserInfo;
import com.syratec.cc.interfaces.agent.AgentMiscConfig;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.security.data.DomainSettings;
import com.syratec.core.security.data.UserPermission;
import com.syratec.core.security.data.UserPermissionBuilder;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.inf.interfaces.MediaType;
import com.syratec.inf.interfaces.SccUserConfigValue;
import com.syratec.util.FlagsUtil;

public final class UserUtils {

    /**
     * Bit positions inside each per-media flag word built by buildMediaFlags: bit 0 holds whether
     * the media is enabled, and bit 1 holds whether it is in ACD mode.
     */
    public static final int MEDIA_ON_BIT = 0;
    public static final int MEDIA_ROUTING_BIT = 1;

    private UserUtils() {
    }

    /**
     * Does nothing when no session is bound. Otherwise the processor runs first and the session is
     * saved afterwards, so the saved session includes the processor's changes to the user.
     */
    public static void onVccConfigChanged(ISecurityService securityService, VccConfigChangeProcessor processor) {
        Session session = SessionHolder.getSession();
        if (session == null) {
            return;
        }

        UserPrincipal user = session.getUser();
        processor.process(user);
        securityService.saveSession(session);
    }

    /**
     * Starts from a copy of the current permission so that values this method does not touch carry
     * over. It then overwrites media, VCC flags, profile data and the force-logging time, loads
     * domain settings last and swaps in the built permission. userInfo must be non-null because
     * its getters are called directly.
     */
    public static void updateUserPrincipal(UserPrincipal userPrincipal, UserInfo userInfo, DomainSettings domainSettings) {
        String profileFlags = null;
        UserInfo.UserProfile userProfile = userInfo.getUserProfile();

        // Both default to true when the user has no profile, and profileFlags then stays null.
        boolean canPerformCrmLookup = true;
        boolean canSeeOtherSessions = true;

        if (userProfile != null) {
            canPerformCrmLookup = userProfile.getCanPerformCrmLookup();
            canSeeOtherSessions = userProfile.getCanSeeOtherSessions();
            final StringBuilder sbFlags = new StringBuilder();
            // Writes one character per flag in order, so flags true, false, true give "101".
            for (boolean flag : userProfile.getFlags()) {
                sbFlags.append(flag ? 1 : 0);
            }
            profileFlags = sbFlags.toString();
        }

        UserPermissionBuilder builder = getCopyBuilder(userPrincipal);

        setSccConfig(builder, userInfo.getSccConfig());

        // castFlags turns the user's flags into a long array, and setVccFlags reads the first four
        // entries of that array.
        setVccFlags(builder, FlagsUtil.castFlags(userInfo.getFlags()));

        builder.setUserProfileFlags(profileFlags)
                .setCanPerformCrmLookup(canPerformCrmLookup)
                .setCanSeeOtherSessions(canSeeOtherSessions)
                .setForceLoggingUntilTimestamp(userInfo.getForceLoggingUntil());

        // Runs after all the explicit setters above, so it is applied to a builder that already
        // holds those values.
        builder.loadDomainSettings(domainSettings);

        userPrincipal.setPermission(builder.build());
    }

    /**
     * A null config is replaced by a new one with voice enabled, so a user without SCC data still
     * gets voice. A flag word is built from the config for each media, and each media maximum is
     * copied as given.
     */
    public static void setSccConfig(UserPermissionBuilder builder, SccUserConfigValue sccConfig) {
        if (sccConfig == null) {
            sccConfig = new SccUserConfigValue();
            sccConfig.setMediaEnabled(MediaType.VOICE, true);
        }

        builder.setChatFlags(buildMediaFlags(sccConfig, MediaType.CHAT))
                .setChatFlags(buildMediaFlags(sccConfig, MediaType.CHAT))
                .setEmailFlags(buildMediaFlags(sccConfig, MediaType.EMAIL))
                .setSocialFlags(buildMediaFlags(sccConfig, MediaType.SOCIAL))
                .setVoiceFlags(buildMediaFlags(sccConfig, MediaType.VOICE))
                .setVideoFlags(buildMediaFlags(sccConfig, MediaType.VIDEO))
                .setMaxChats(sccConfig.getMaxAllowed(MediaType.CHAT))
                .setMaxEmails(sccConfig.getMaxAllowed(MediaType.EMAIL))
                .setMaxSocials(sccConfig.getMaxAllowed(MediaType.SOCIAL))
                .setCaseFlags(buildMediaFlags(sccConfig, MediaType.CASE))
                .setMaxCases(sccConfig.getMaxAllowed(MediaType.CASE));
    }

    /**
     * Builds bit 0 from the enabled state and bit 1 from the ACD state, so a media that is both
     * enabled and in ACD mode gives 1 + 2 = 3, and one that is only enabled gives 1. Narrowing the
     * long to int keeps only the low 32 bits.
     */
    private static int buildMediaFlags(SccUserConfigValue config, MediaType media) {
        long flags = 0;
        flags = FlagsUtil.set(flags, MEDIA_ON_BIT, config.isMediaEnabled(media));
        flags = FlagsUtil.set(flags, MEDIA_ROUTING_BIT, config.isMediaInAcdMode(media));
        return (int) flags;
    }

    /**
     * vccFlags must hold at least four entries: indexes 0 to 3 feed the four VCC flag words, a
     * shorter array throws ArrayIndexOutOfBoundsException, and later entries are ignored.
     */
    public static void setVccFlags(UserPermissionBuilder builder, long[] vccFlags) {
        builder.setVccFlags(vccFlags[0]).
                setVccFlags2(vccFlags[1]).
                setVccFlags3(vccFlags[2]).
                setVccFlags4(vccFlags[3]);
    }

    /**
     * Only fills the given builder, so the caller must still build it and set the result on a
     * principal before these values take effect.
     */
    public static void setExtentsData(UserPermissionBuilder builder, long extentsFlags, boolean canUseVideo,
                                      boolean canUseWebAnalytics, boolean isChatSmsEnabled, boolean isChatSocialEnabled,
                                      boolean isMessagingApiEnabled) {
        builder.setExtentsFlags(extentsFlags);
        builder.setCanUseVideo(canUseVideo);
        builder.setDomainCanUseWebAnalytics(canUseWebAnalytics);
        builder.setChatSmsEnabled(isChatSmsEnabled);
        builder.setChatSocialEnabled(isChatSocialEnabled);
        builder.setMessagingApiEnabled(isMessagingApiEnabled);
    }

    /**
     * Copies the current permission, changes only the video setting and replaces the permission.
     * Each update method below follows this same copy, change and replace pattern.
     */
    public static void updateCanUseVideo(UserPrincipal userPrincipal, boolean canUseVideo) {
        UserPermissionBuilder builder = getCopyBuilder(userPrincipal);
        builder.setCanUseVideo(canUseVideo);
        userPrincipal.setPermission(builder.build());
    }

    public static void updateDomainCanUseWebAnalytics(UserPrincipal userPrincipal, boolean domainCanUseWebAnalytics) {
        UserPermissionBuilder builder = getCopyBuilder(userPrincipal);
        builder.setDomainCanUseWebAnalytics(domainCanUseWebAnalytics);
        userPrincipal.setPermission(builder.build());
    }

    public static void updateUserPrincipalWithMiscConfig(UserPrincipal userPrincipal, AgentMiscConfig miscConfig) {
        UserPermissionBuilder builder = getCopyBuilder(userPrincipal);
        builder.setDialpadBeforeConnection(miscConfig.isDialpadBeforeConnection());
        builder.setShowDialAttempts(miscConfig.isShowDialAttempts());
        userPrincipal.setPermission(builder.build());
    }

    public static void updateCaseMediaEnabled(UserPrincipal userPrincipal, boolean caseMediaEnabled) {
        UserPermissionBuilder builder = getCopyBuilder(userPrincipal);
        builder.setCaseMediaEnabled(caseMediaEnabled);
        userPrincipal.setPermission(builder.build());
    }

    public static void updateUserPrincipalReasonCodes(UserPrincipal userPrincipal, boolean reasonCodesEnabled) {
        UserPermissionBuilder builder = getCopyBuilder(userPrincipal);
        builder.setReasonCodesEnabled(reasonCodesEnabled);
        userPrincipal.setPermission(builder.build());
    }

    /**
     * Rebuilds with unchanged values, except that roles are read from the principal rather than
     * from the old permission, so a role change on the principal is carried into the permission.
     */
    public static void rebuildUserPrincipal(UserPrincipal userPrincipal) {
        UserPermissionBuilder builder = getCopyBuilder(userPrincipal);
        userPrincipal.setPermission(builder.build());
    }

    /**
     * The principal must already have a permission, because its getters are called without a null
     * check. Roles come from userPrincipal.getRoles(), not from oldPermission.
     */
    public static UserPermissionBuilder getCopyBuilder(UserPrincipal userPrincipal) {
        UserPermission oldPermission = userPrincipal.getPermission();

        UserPermissionBuilder builder = new UserPermissionBuilder();
        return builder.setVccFlags(oldPermission.getVccFlags())
                .setVccFlags2(oldPermission.getVccFlags2())
                .setVccFlags3(oldPermission.getVccFlags3())
                .setVccFlags4(oldPermission.getVccFlags4())
                .setExtentsFlags(oldPermission.getExtentsFlags())
                .setCanUseVideo(oldPermission.isCanUseVideo())
                .setDomainCanUseWebAnalytics(oldPermission.isDomainCanUseWebAnalytics())
                .setChatFlags(oldPermission.getChatFlags())
                .setEmailFlags(oldPermission.getEmailFlags())
                .setMaxChats(oldPermission.getMaxChats())
                .setMaxEmails(oldPermission.getMaxEmails())
                .setMaxSocials(oldPermission.getMaxSocials())
                .setSocialFlags(oldPermission.getSocialFlags())
                .setVoiceFlags(oldPermission.getVoiceFlags())
                .setVideoFlags(oldPermission.getVideoFlags())
                .setCaseFlags(oldPermission.getCaseFlags())
                .setMaxCases(oldPermission.getMaxCases())
                .setCanSeeOtherSessions(oldPermission.isCanSeeOtherSessions())
                .setCanPerformCrmLookup(oldPermission.isCanPerformCrmLookup())
                .setReasonCodesEnabled(oldPermission.isReasonCodesEnabled())
                .setCaseMediaEnabled(oldPermission.isCaseMediaEnabled())
                .setShowDialAttempts(oldPermission.isShowDialAttempts())
                .setDialpadBeforeConnection(oldPermission.isDialpadBeforeConnection())
                .setSessionExpirationEnabled(oldPermission.isSessionExpirationEnabled())
                .setMaxInactiveTime(oldPermission.getMaxInactiveTime())
                .setWarnTimeBeforeExpiration(oldPermission.getWarnTimeBeforeExpiration())
                .setUserProfileFlags(oldPermission.getUserProfileFlags())
                .setPwdExpirationTime(oldPermission.getPwdExpirationTime())
                .setForceLoggingUntilTimestamp(oldPermission.getForceLoggingUntilTimestamp())
                .setRoles(userPrincipal.getRoles())
                .setDomainFlags(oldPermission.getDomainFlags())
                .setChatSmsEnabled(oldPermission.isChatSmsEnabled())
                .setChatSocialEnabled(oldPermission.isChatSocialEnabled())
                .setMessagingApiEnabled(oldPermission.isMessagingApiEnabled());
    }

    /**
     * A null timestamp means off. Otherwise logging is on only while the current time is strictly
     * before the timestamp, so a timestamp equal to now already reads as off.
     */
    public static boolean isForceLoggingEnabled(Long forceLoggingUntilTimestamp) {
        return forceLoggingUntilTimestamp == null
                ? false
                : System.currentTimeMillis() < forceLoggingUntilTimestamp;
    }

    /**
     * Same as the three-argument form with skipSaving set to false.
     */
    public static void updateRouteKeys(Session session, Metadata metadata) {
        updateRouteKeys(session, metadata, false);
    }

    /**
     * metadata must be non-null. The farm id is set before the route keys, and skipSaving is
     * handed to session.updateRouteKeys unchanged.
     */
    public static void updateRouteKeys(Session session, Metadata metadata, boolean skipSaving) {
        session.setFarmId(metadata.getFarmId());
        session.updateRouteKeys(metadata.getAPIRouteKey(), metadata.getUIRouteKey(), metadata.getStreamRouteKey(), skipSaving);
    }

    /**
     * Callback that onVccConfigChanged uses to apply a change to the current session's user before
     * the session is saved.
     */
    @FunctionalInterface
    public interface VccConfigChangeProcessor {
        void process(UserPrincipal user);
    }
}
