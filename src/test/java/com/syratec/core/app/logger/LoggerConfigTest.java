/*
 * Sets global, org and user log levels through the loggerConfigurator bean and checks how
 * LoggerUtil.getUserOrOrgLevel resolves them, including the fall back to the global level once the
 * org level is reset. A second test attaches a capturing appender, built on the Console appender's
 * layout, to the root logger. It injects an org context for 9200 and expects a debug line to be
 * written, with its exception as JSON. stop() resets each level the tests set.
 */
package com.syratec.core.app.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syratec.core.lifecycle.FrameworkTestContext;

import java.io.StringWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.StringLayout;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Log levels set per global, org and user through the loggerConfigurator bean (kept in
 * loggerConfigStore); the level of a call is the user's, else the org's, else the global one.
 */
public class LoggerConfigTest {

    private static XmlWebApplicationContext context;
    private static ILoggerConfigurator configurator;

    @BeforeClass
    public static void start() {
        context = FrameworkTestContext.load();
        configurator = (ILoggerConfigurator) context.getBean("loggerConfigurator");
    }

    @AfterClass
    public static void stop() {
        // The levels set by both tests are undone here, through the same configurator, before the
        // context is closed.
        configurator.resetGlobalLogLevel();
        configurator.resetOrgLogLevel(9200L);
        configurator.resetUserLogLevel(9201L);
        context.close();
    }

    @Test
    public void userLevelWinsOverOrgLevelWhichWinsOverGlobal() {
        configurator.setGlobalLogLevel(Level.WARN);
        configurator.setOrgLogLevel(9200L, Level.DEBUG);
        configurator.setUserLogLevel(9201L, Level.TRACE);

        // User 9201 has its own level, so TRACE is returned even though org 9200 is at DEBUG.
        assertEquals(Level.TRACE, LoggerUtil.getUserOrOrgLevel(9200L, 9201L));
        // User 9202 has no level of its own, so org 9200's DEBUG applies.
        assertEquals(Level.DEBUG, LoggerUtil.getUserOrOrgLevel(9200L, 9202L));
        // Org 9299 has no level and the user id is null, so the global WARN is returned. A null
        // user id is accepted here.
        assertEquals(Level.WARN, LoggerUtil.getUserOrOrgLevel(9299L, null));

        configurator.resetOrgLogLevel(9200L);
        // With the org level reset, user 9202 of org 9200 falls through to the global WARN.
        assertEquals(Level.WARN, LoggerUtil.getUserOrOrgLevel(9200L, 9202L));
    }

    @Test
    public void debugLineOfAnOrgSetToDebugIsWrittenAsJson() {
        configurator.setOrgLogLevel(9200L, Level.DEBUG);
        // the configured console appender's layout, writing beside it on the root logger
        LoggerContext log4j = (LoggerContext) LogManager.getContext(false);
        Configuration config = log4j.getConfiguration();
        StringWriter written = new StringWriter();
        // The Console layout is cast to StringLayout, so this throws ClassCastException if that
        // appender's layout is not a string layout. The filter is null and the output goes to the
        // StringWriter.
        WriterAppender capture = WriterAppender.createAppender(
                (StringLayout) config.getAppender("Console").getLayout(), null, written, "capture", false, true);
        // The appender is started before it is added, as log4j does not append through an appender
        // that is not started.
        capture.start();
        // The null level and filter add the appender with no filtering of its own, so only the
        // logger's decision controls what reaches it.
        config.getRootLogger().addAppender(capture, null, null);
        try {
            // The line below is logged at DEBUG while the loggers are at info, so it appears only
            // if this org context applies org 9200's DEBUG level.
            LoggerContextInjector.injectOrgContext(9200L);
            // com.syratec loggers are at info
            LogManager.getLogger(LoggerConfigTest.class).debug("org debug line", new IllegalStateException("org failure"));
        } finally {
            // The finally block removes the org context and the capture appender even if logging
            // throws, so neither affects later logging.
            LoggerContextInjector.clearContext();
            config.getRootLogger().removeAppender("capture");
        }
        assertTrue(written.toString(), written.toString().contains("DEBUG") && written.toString().contains("org debug line"));
        // The exception is expected as an "[ERROR] {" marker followed by a JSON object whose
        // message field holds "org failure".
        assertTrue(written.toString(), written.toString().contains("[ERROR] {") && written.toString().contains("\"message\":\"org failure\""));
    }
}
