/*
 * Resolves log folder, archive folder, file name, instance id and Log4j options, publishes them as
 * system properties, and keeps per-user, per-org and global level overrides in an injected data
 * store. reconfigure runs after injection through @PostConstruct and fills only fields still null,
 * so values given through the setters beforehand win over system properties and computed defaults.
 * The level methods share loggerConfigStore, keyed by LoggerConfig.toKey, and only store or read
 * entries; LoggerUtil reads them back.
 */
package com.syratec.core.app.logger;

import com.syratec.core.data.IDataStore;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.Level;

public class LoggerConfigurator implements ILoggerConfigurator {
	
	private String logFolder; 
	private String logArchiveFolder;
	private String logFileName;
	private String log4jConfigurationFile;
	private boolean threadContextMapInheritable = true;
	private String instanceId;
	/**
	 * Holds LoggerConfig entries keyed by toKey strings; every level method uses it, so it must be
	 * injected before any of them is called.
	 */
	private IDataStore loggerConfigStore;

	
	/**
	 * Defaults to true, so reconfigure selects Log4j's asynchronous context selector unless this
	 * is turned off before it runs.
	 */
	private boolean asyncLoggerEnabled = true;

	@PostConstruct
	@Override
	public void reconfigure() {
		if (logFolder == null) {
			// Resolved first because the archive folder defaults to it; the search can return
			// null, leaving the field unset so a later call searches again.
			logFolder = findAndGetLogFolder(System.getProperty("logFolder"));
		}
		
		if (logArchiveFolder == null) {
			String s = System.getProperty("logArchiveFolder");
			logArchiveFolder = s != null ? s : logFolder;
		}

		// Settled before logFileName, whose default is built from it.
		if (instanceId == null) {
			String s = System.getProperty("instanceId");
			instanceId = s != null ? s : findInstanceId();
		}
		
		if (logFileName == null) {
			String s = System.getProperty("logFilename");
			// The property is spelled logFilename; an instance id of 1234.host gives the default
			// name freedom-1234.host.
			logFileName = s != null ? s : "freedom-" + instanceId;
		}
		
		if (log4jConfigurationFile == null) {
			String s = System.getProperty("log4j.configurationFile");
			if (s != null && !s.isEmpty()) {
				log4jConfigurationFile = s;
			}
		}
		
		// Publish the resolved values as system properties for Log4j
		if (logFolder != null) System.setProperty("logFolder", logFolder);
		if (logArchiveFolder != null) System.setProperty("logArchiveFolder", logArchiveFolder);
		if (logFileName != null) System.setProperty("logFilename", logFileName);
		if (log4jConfigurationFile != null) System.setProperty("log4j.configurationFile", log4jConfigurationFile);
		// Both flags only ever add a property; a false flag leaves a value already set elsewhere
		// in place.
		if (threadContextMapInheritable) System.setProperty("isThreadContextMapInheritable", "true");
		if (asyncLoggerEnabled) System.setProperty("Log4jContextSelector", "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector");
	}

	@Override
	public Level getUserLogLevel(long userId) {
		// User keys leave the org part as a wildcard, so user 42 maps to "*.42" in any org, org 7
		// maps to "7.*" and the global entry to "*.*".
		return getLoggerConfig(LoggerConfig.toKey(null, userId));
	}

	@Override
	public Level getOrgLogLevel(long orgId) {
		return getLoggerConfig(LoggerConfig.toKey(orgId, null));
	}

	@Override
	public Level getGlobalLogLevel() {
		return getLoggerConfig(LoggerConfig.toKey(null, null));
	}

	private Level getLoggerConfig(String key) {
		LoggerConfig loggerConfig = (key!=null) ? (LoggerConfig)loggerConfigStore.get(key) : null;
		// A stored entry with a null level reads back as WARN through LoggerConfig.getLevel; a
		// name Log4j does not know makes Level.getLevel return null, the same as no entry.
		return (loggerConfig==null) ? null : Level.getLevel(loggerConfig.getLevel());
	}

	@Override
	public void setUserLogLevel(long userId, Level level) {
		// Stores the level by name so Level.getLevel can read it back; a null level throws
		// NullPointerException before the store is touched.
		setLoggerConfig(new LoggerConfig(LoggerConfig.toKey(null, userId), level.name()));
	}

	@Override
	public void setOrgLogLevel(long orgId, Level level) {
		setLoggerConfig(new LoggerConfig(LoggerConfig.toKey(orgId, null), level.name()));
	}

	@Override
	public void setGlobalLogLevel(Level level) {
		setLoggerConfig(new LoggerConfig(LoggerConfig.toKey(null, null), level.name()));
	}

	private boolean setLoggerConfig(LoggerConfig config) {
		// exit if nothing to save
		if (config==null) return false;
		// store the config in the data store
		loggerConfigStore.put(config.getKey(), config);
		return true;
	}

	@Override
	public void resetUserLogLevel(long userId) {
		removeLoggerConfig(LoggerConfig.toKey(null, userId));
	}

	@Override
	public void resetOrgLogLevel(long orgId) {
		removeLoggerConfig(LoggerConfig.toKey(orgId, null));
	}

	@Override
	public void resetGlobalLogLevel() {
		removeLoggerConfig(LoggerConfig.toKey(null, null));
	}

	private void removeLoggerConfig(String key) {
		loggerConfigStore.remove(key);
	}


	private String findInstanceId() {
		try {
			// The runtime name is commonly pid@host, so 1234@server becomes 1234.server; any
			// failure yields an empty id.
			return ManagementFactory.getRuntimeMXBean().getName().replaceAll("@", ".");
		} catch (Exception e) {
			return "";
		}
	}

	private String findAndGetLogFolder(String p) {
		if (p != null && !p.isEmpty()) {
			File x = new File(p);
			// An existing folder is used only if writable; otherwise createFolder is tried, which
			// fails for an existing read-only folder, so the search moves on.
			if (x.exists() && x.canWrite()) {
				return x.getAbsolutePath();
			} else {
				String rtnPath = createFolder(p);
				if (rtnPath != null)
					return rtnPath;
			}
		}

		for (String s : new String[] {
				System.getProperty("catalina.base"),
				System.getProperty("f9-foundation.base"),
				"/var/log"
		}) {
			if (s != null && !s.isEmpty()) {
				File f = findLogFolder(s);
				if (f != null) return f.getAbsolutePath();
			}
		}
		
		// Last resort, resolved against the working directory; null if it cannot be created,
		// including when it already exists.
		return createFolder("../logs");
	}


	private String createFolder(String absolutePath) {
		try {
			File folder = new File(absolutePath);
			Path path = folder.toPath();
			// Creates one level only: a missing parent or an existing path throws, the message
			// goes to stderr and null is returned.
			Files.createDirectory(path);
			if (!folder.exists()) {
				return null;
			}
			return folder.getAbsolutePath();
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
	}

	private File findLogFolder(String base) {
		File parent = new File(base);
		if (parent.exists() && parent.canRead()) {
			// A logs subfolder is preferred over log; the base must be readable and the subfolder
			// writable.
			File t = new File(parent, "logs");
			if (t.exists() && t.canWrite()) return t;
			t = new File(parent, "log");
			if (t.exists() && t.canWrite()) return t;
		}
		return null;
	}

	public String getLogFolder() {
		return this.logFolder;
	}

	public void setLogFolder(String logFolder) {
		this.logFolder = logFolder;
	}

	public String getLogArchiveFolder() {
		return this.logArchiveFolder;
	}

	public void setLogArchiveFolder(String logArchiveFolder) {
		this.logArchiveFolder = logArchiveFolder;
	}

	public String getLogFileName() {
		return this.logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public String getLog4jConfigurationFile() {
		return this.log4jConfigurationFile;
	}

	public void setLog4jConfigurationFile(String log4jConfigurationFile) {
		this.log4jConfigurationFile = log4jConfigurationFile;
	}

	public boolean isThreadContextMapInheritable() {
		return this.threadContextMapInheritable;
	}

	public void setThreadContextMapInheritable(boolean threadContextMapInheritable) {
		this.threadContextMapInheritable = threadContextMapInheritable;
	}

	public String getInstanceId() {
		return this.instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public boolean isAsyncLoggerEnabled() {
		return this.asyncLoggerEnabled;
	}

	public void setAsyncLoggerEnabled(boolean asyncLoggerEnabled) {
		this.asyncLoggerEnabled = asyncLoggerEnabled;
	}

	@Resource(name = "loggerConfigStore")
	public void setLoggerConfigStore(IDataStore loggerConfigStore) {
		this.loggerConfigStore = loggerConfigStore;
	}
}
