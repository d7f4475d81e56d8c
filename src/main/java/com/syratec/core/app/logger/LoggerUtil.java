package com.syratec.core.app.logger;

import com.syratec.core.app.SpringApplicationContext;

import org.apache.logging.log4j.Level;

public class LoggerUtil {

	/**
	 * Always returns false and stores nothing.
	 */
	public static boolean setLoggerConfig(Long orgId, String userId, String level) {
		return false;
	}

	/**
	 * Helper method to retrieve log level, first by user then by org.
	 */
	public static Level getUserOrOrgLevel(Long orgId, Long userId) {
		// Each fallback runs only when the previous lookup gave null: with no user level and DEBUG
		// for org 7, the result is DEBUG. Needs a "loggerConfigurator" bean.
		ILoggerConfigurator configurator = getConfigurator();
		// Try to find the configured level by user ID
		Level level = userId == null ? null : configurator.getUserLogLevel(userId);
		// Try to find the configured level by org ID
		if (level == null) {
			level = orgId == null ? null : configurator.getOrgLogLevel(orgId);
			// Get the global level if it was not configured
			if (level == null) {
				level = configurator.getGlobalLogLevel();
			}
		}

		return level;
	}

	private static ILoggerConfigurator getConfigurator() {
		return (ILoggerConfigurator) SpringApplicationContext.getBean("loggerConfigurator");
	}

	private LoggerUtil() {
	}
}
