/*
 * Stand-in for the in-house contact-center interfaces library (com.syratec.cc), which was never
 * shipped with these parts: miscellaneous agent settings of a domain.
 */
package com.syratec.cc.interfaces.agent;

public class AgentMiscConfig {

    private final boolean dialpadBeforeConnection;
    private final boolean showDialAttempts;

    public AgentMiscConfig(boolean dialpadBeforeConnection, boolean showDialAttempts) {
        this.dialpadBeforeConnection = dialpadBeforeConnection;
        this.showDialAttempts = showDialAttempts;
    }

    public boolean isDialpadBeforeConnection() {
        return dialpadBeforeConnection;
    }

    public boolean isShowDialAttempts() {
        return showDialAttempts;
    }
}
