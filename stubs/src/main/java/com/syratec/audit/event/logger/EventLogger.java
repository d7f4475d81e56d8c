/*
 * Stand-in for the in-house audit library (com.syratec.audit), which was never shipped with these
 * parts. The library sends audit events to Kafka, which can't be had here: the stand-in writes
 * each event to the log4j2 logger "audit" at INFO, with the data center and host it was made for.
 */
package com.syratec.audit.event.logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventLogger {

    private static final Logger AUDIT = LogManager.getLogger("audit");

    private final Long dataCenterId;
    private final String hostName;
    private volatile boolean closed;

    EventLogger(Long dataCenterId, String hostName) {
        this.dataCenterId = dataCenterId;
        this.hostName = hostName;
    }

    public void onLoginAttempt(Long orgId, Source source, User superUser, boolean isSuccess, int failedLoginCount) {
        write("LOGIN_ATTEMPT orgId={} source={} superUser={} success={} failedLoginCount={}",
                orgId, source, superUser, isSuccess, failedLoginCount);
    }

    public void onChangePassword(Long orgId, Source source, User user, boolean isSuccess) {
        write("CHANGE_PASSWORD orgId={} source={} user={} success={}", orgId, source, user, isSuccess);
    }

    public void onAnonymousSessionCreation(Long orgId, String tokenId, String ip) {
        write("ANONYMOUS_SESSION_CREATION orgId={} tokenId={} ip={}", orgId, tokenId, ip);
    }

    /**
     * Events after close are dropped.
     */
    public void close() {
        closed = true;
    }

    private void write(String format, Object... args) {
        if (!closed) {
            Object[] all = new Object[args.length + 2];
            all[0] = dataCenterId;
            all[1] = hostName;
            System.arraycopy(args, 0, all, 2, args.length);
            AUDIT.info("dataCenterId={} host={} " + format, all);
        }
    }
}
