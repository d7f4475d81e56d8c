/*
 * Stand-in for the in-house logging library (com.syratec.logging), which was never shipped with
 * these parts: only the members the code calls. Log4jLogger hands every call on to log4j2.
 */
package com.syratec.logging;

import org.apache.logging.log4j.Level;

public interface ILogger {

    /** A logger that hands on to log4j2 under the name "stub". */
    ILogger STUB_LOGGER = Log4jLogger.build("stub");

    void trace(String message, Object... args);

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void fatal(String message, Object... args);

    void log(Level level, String message, Object... args);

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    /** Logs the result of a method at TRACE and returns it. */
    <T> T traceExit(String message, T result);

    /** Logs the result of a method at DEBUG and returns it. */
    <T> T debugExit(String message, T result);

    /** Logs the result of a method at INFO and returns it. */
    <T> T infoExit(String message, T result);

    /** Logs entry and result of a method in one INFO line: the message's '[]' takes the result, '<>' and {} the arguments. */
    <T> T infoUnitary(String message, T result, Object... args);

    /** As infoUnitary, at DEBUG. */
    <T> T debugUnitary(String message, T result, Object... args);

    void catching(Throwable t);

    void catching(Level level, Throwable t);

    /** Logs a throwable about to be thrown and returns it with its own type. */
    <T extends Throwable> T throwing(T t);
}
