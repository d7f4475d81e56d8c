/*
 * Stand-in for the in-house contact-center interfaces library (com.syratec.cc), which was never
 * shipped with these parts: the contact-center view of a user, as these parts read it.
 */
package com.syratec.cc.interfaces;

import com.syratec.inf.interfaces.SccUserConfigValue;

public interface UserInfo {

    UserProfile getUserProfile();

    /**
     * The user's permission flag words, lowest bits first.
     */
    Long[] getFlags();

    SccUserConfigValue getSccConfig();

    Long getForceLoggingUntil();

    interface UserProfile {

        boolean getCanPerformCrmLookup();

        boolean getCanSeeOtherSessions();

        boolean[] getFlags();
    }
}
