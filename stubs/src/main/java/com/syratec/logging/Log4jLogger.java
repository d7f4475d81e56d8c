/*
 * Stand-in for the in-house logging library (com.syratec.logging), which was never shipped with
 * these parts: an ILogger that hands every call on to a log4j2 logger. Messages use '<>', {}
 * and '[]' placeholders; each takes the next argument. A '[]' argument (a password, a token) is
 * not written: '[]' stands in its place.
 */
package com.syratec.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Log4jLogger implements ILogger {

    private final Logger logger;

    private Log4jLogger(Logger logger) {
        this.logger = logger;
    }

    public static ILogger build(String name) {
        return new Log4jLogger(LogManager.getLogger(name));
    }

    public static ILogger build(Class<?> clazz) {
        return new Log4jLogger(LogManager.getLogger(clazz));
    }

    private static String placeholders(String message) {
        return message == null ? null : message.replace("<>", "{}").replace("[]", "{}");
    }

    private static Object[] hidden(String message, Object[] args) {
        if (message == null || args == null || !message.contains("[]")) {
            return args;
        }
        Object[] shown = args.clone();
        int arg = 0;
        for (int i = 0; i + 1 < message.length() && arg < shown.length; i++) {
            String mark = message.substring(i, i + 2);
            if (mark.equals("[]") || mark.equals("<>") || mark.equals("{}")) {
                if (mark.equals("[]")) {
                    shown[arg] = "[]";
                }
                arg++;
                i++;
            }
        }
        return shown;
    }

    @Override
    public void log(Level level, String message, Object... args) {
        if (logger.isEnabled(level)) {
            logger.log(level, placeholders(message), hidden(message, args));
        }
    }

    @Override
    public void trace(String message, Object... args) {
        log(Level.TRACE, message, args);
    }

    @Override
    public void debug(String message, Object... args) {
        log(Level.DEBUG, message, args);
    }

    @Override
    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    @Override
    public void warn(String message, Object... args) {
        log(Level.WARN, message, args);
    }

    @Override
    public void error(String message, Object... args) {
        log(Level.ERROR, message, args);
    }

    @Override
    public void fatal(String message, Object... args) {
        log(Level.FATAL, message, args);
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public <T> T traceExit(String message, T result) {
        log(Level.TRACE, message, result);
        return result;
    }

    @Override
    public <T> T debugExit(String message, T result) {
        log(Level.DEBUG, message, result);
        return result;
    }

    @Override
    public <T> T infoExit(String message, T result) {
        log(Level.INFO, message, result);
        return result;
    }

    private <T> T unitary(Level level, String message, T result, Object... args) {
        if (logger.isEnabled(level)) {
            Object[] all = new Object[args == null ? 1 : args.length + 1];
            if (args != null) {
                System.arraycopy(args, 0, all, 0, args.length);
            }
            all[all.length - 1] = result;
            logger.log(level, placeholders(message), hidden(message, all));
        }
        return result;
    }

    @Override
    public <T> T infoUnitary(String message, T result, Object... args) {
        return unitary(Level.INFO, message, result, args);
    }

    @Override
    public <T> T debugUnitary(String message, T result, Object... args) {
        return unitary(Level.DEBUG, message, result, args);
    }

    @Override
    public void catching(Throwable t) {
        logger.catching(t);
    }

    @Override
    public void catching(Level level, Throwable t) {
        logger.catching(level, t);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        return logger.throwing(t);
    }
}
