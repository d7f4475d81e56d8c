/*
 * Writes each login, pre-logout, logout and logout-from-another-DC security event to the log at
 * info level, including the event message. It reports a fixed priority to the listener framework
 * and asks to be run asynchronously.
 */
package com.syratec.core.security.audit;

import com.syratec.core.security.AbstractSecurityEventListener;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

public class AuditLogger extends AbstractSecurityEventListener {
    private static final ILogger LOG = Log4jLogger.build(AuditLogger.class);

    @Override
    public void onLogin(ISecurityEventMessage message) {
        LOG.info("onLogin: {}", message);
    }

    @Override
    public void onBeforeLogout(ISecurityEventMessage message) {
        LOG.info("onBeforeLogout: {}", message);
    }

    @Override
    public void onLogout(ISecurityEventMessage message) {
        LOG.info("onLogout: {}", message);
    }

    @Override
    public void onLogoutFromAnotherDC(ISecurityEventMessage message) {
        LOG.info("onLogoutFromAnotherDC: {}", message);
    }

    @Override
    public int getPriority() {
        // Value 2147483646, one below the largest int.
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public boolean isSynchronous() {
        return false; // do not block
    }
}
