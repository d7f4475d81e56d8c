package com.syratec.svc.common;

import com.syratec.core.excp.F9RuntimeException;

import java.util.HashMap;
import java.util.Map;

/**
 * List of user roles supported by freedom services.
 */
public enum UserRole {
    AGENT("Agent"),
    SUPERVISOR("DomainSupervisor");

    /**
     * Found with lastIndexOf, so only the text after the last '@' is taken as the role name.
     */
    private static final char TOPIC_TO_DELEMITER = '@';

    private static final Map<String, UserRole> roles;

    static {
        // Keyed by vccRoleName. Two constants with the same name would overwrite each other.
        roles = new HashMap<>();
        for (UserRole userRole : UserRole.values()) {
            roles.put(userRole.vccRoleName(), userRole);
        }
    }

    private final String vccRoleName;

    UserRole(String vccRoleName) {
        this.vccRoleName = vccRoleName;
    }

    /**
     * Parses role and user name from topic "to" and detect user role.
     *
     * @param to user or group of user. Expected format is , e.g. "Supplier@1@Agent" or "Supplier@1@DomainSupervisor".
     * @return user role.
     */
    public static UserRole convertFromTopicTo(String to) {
        if (to == null) {
            throw new F9RuntimeException("Empty topic \"to\" " + to);
        }
        int usernameRoleDelimiterPos = to.lastIndexOf(TOPIC_TO_DELEMITER);
        if (usernameRoleDelimiterPos < 0) {
            throw new F9RuntimeException("Wrong topic \"to\" " + to + " format. Expected " + TOPIC_TO_DELEMITER);
        }
        // "Supplier@1@Agent" gives "Agent", which maps to AGENT. A trailing '@' leaves an empty
        // name, and convertFromVcc rejects it.
        String vccRoleName = to.substring(usernameRoleDelimiterPos + 1);
        return convertFromVcc(vccRoleName);
    }

    /**
     * Converts a vcc role name to UserRole enum.
     *
     * @param vccRoleName received from vcc or marketingIn role name.
     * @return freedom internal role name.
     */
    public static UserRole convertFromVcc(String vccRoleName) {
        // Exact, case-sensitive match. A null name finds nothing and throws.
        UserRole userRole = roles.get(vccRoleName);
        if (userRole == null) {
            throw new F9RuntimeException("Unsupported name of vcc role: " + vccRoleName);
        }
        return userRole;
    }

    /**
     * Detect whether the given role name is Freedom role.
     *
     * @param vccRoleName role name to validate
     * @return true if specified value is Freedom role
     */
    public static boolean isFreedomRole(String vccRoleName) {
        // Never throws. Unknown or null names return false.
        return roles.get(vccRoleName) != null;
    }


    public String vccRoleName() {
        return vccRoleName;
    }
}
