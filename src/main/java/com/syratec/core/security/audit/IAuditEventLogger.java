/*
 * Contract for recording audit events: login attempts with a success flag and a count, password
 * changes, and anonymous session creation by token and IP, each scoped by organization id.
 */
package com.syratec.core.security.audit;

import com.syratec.audit.event.logger.Source;
import com.syratec.audit.event.logger.User;

/**
 * Audit Events Logger.
 *
 */
public interface IAuditEventLogger {

    void onLoginAttempt(Long orgId, Source source, User userName,
                        boolean isSuccess, int numLoginsLeft);
    void onChangePassword(Long orgId, Source source, User userName, boolean isSuccess);
    void onAnonymousSessionCreation(Long orgId, String tokenId, String ip);

}
