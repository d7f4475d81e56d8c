package com.syratec.core.concurrent;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.logger.LoggerContextInjector;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runnable that handles session init code. It is run with the session of the context which created the runnable.
 */
public abstract class SessionAwareRunnable implements Runnable {

    private static final Logger LOG = LogManager.getLogger(SessionAwareRunnable.class);

    private final Session session;
    private final String txId;

    /**
     * Constructor that takes session from current thread and save it for the runnable lifecycle.
     */
    public SessionAwareRunnable() {
        // Session and tx id are captured on the creating thread at construction, not when run() is
        // called.
        this.session = SessionHolder.getSession();
        this.txId = LoggerContextInjector.getLogContextValue(LoggerContextInjector.Fields.TX_ID);
    }

    /**
     * Put current session into thread context and executes runnable code. After runnable code execution removes session
     * from thread context.
     */
    @Override
    public void run() {
        SessionHolder.setSession(session);
        // A blank tx id is not copied to the running thread.
        if (StringUtils.isNotBlank(txId))
            LoggerContextInjector.setLogContext(LoggerContextInjector.Fields.TX_ID, txId);
        try {
            execute();
        } catch (Exception e) {
            // Only the message is logged; onError gets the full exception. An exception thrown by
            // onError still propagates after the context is cleared.
            LOG.error("Failed to execute command: {}", e.getMessage());
            onError(e);
        } finally {
            SessionHolder.clearContext();
        }
    }

    /**
     * Runs runnable logic when session is initialized.
     */
    public abstract void execute() throws Exception;

    /**
     * Called when execution is failed.
     *
     * @param e Exception that happened during execution.
     */
    public abstract void onError(Exception e);
}
