package com.syratec.core.app.logger;

import org.apache.logging.log4j.Level;

/**
 * Levels are kept per user, per org and globally, and a get returns null when that one entry is
 * absent rather than falling back to another. Callers choose the lookup order; LoggerUtil tries
 * user, then org, then global.
 */
public interface ILoggerConfigurator {

	/**
	 * Get the Log4j level that is configured for the provided User ID. Will
	 * return null if not found.
	 * 
	 * @param userId
	 * @return the configured level, or null
	 */
	Level getUserLogLevel(long userId);

	/**
	 * Get the Log4j level that is configured for the provided Org ID. Will
	 * return null if not found.
	 * 
	 * @param orgId
	 * @return the configured level, or null
	 */
	Level getOrgLogLevel(long orgId);

	/**
	 * Get the global log level that has been configured. Will return null if
	 * not found.
	 * 
	 * @return the configured level, or null
	 */
	Level getGlobalLogLevel();
 
	/**
	 * Set the configured log level for the provided User ID.
	 * 
	 * @param userId
	 * @param level
	 */
	void setUserLogLevel(long userId, Level level);

	/**
	 * Set the configured log level for the provided Org ID.
	 * 
	 * @param orgId
	 * @param level
	 */
	void setOrgLogLevel(long orgId, Level level);

	/**
	 * Set the global log level.
	 * 
	 * @param level
	 */
	void setGlobalLogLevel(Level level);

	/**
	 * Reset the log level for the provided User ID.
	 * 
	 * @param userId
	 */
	void resetUserLogLevel(long userId);

	/**
	 * Reset the log level for the provided Org ID.
	 * 
	 * @param orgId
	 */
	void resetOrgLogLevel(long orgId);

	/**
	 * Reset the global log level.
	 */
	void resetGlobalLogLevel();

	/**
	 * Reconfigure/apply the Log4j configuration.
	 */
	public void reconfigure();
}
