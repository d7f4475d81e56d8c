package com.syratec.core.app.logger;

import com.syratec.core.data.DataStoreSearchable;
import com.syratec.core.data.DataStoreSearchableField;

@DataStoreSearchable
public class LoggerConfig {

	private static final String DEFAULT_LEVEL = "WARN";

	/**
	 * The key that this LoggerConfig is stored with in the data store
	 */
	@DataStoreSearchableField
	protected String	key;
	
	/**
	 * The level that is to be set for the key
	 */
	@DataStoreSearchableField
	protected String	level = DEFAULT_LEVEL;

	public LoggerConfig() {
	}

	public LoggerConfig(String key, String level) {
		this.key = key;
		this.level = level;
	}


	/**
	 * Returns an appropriate key given the specified ids
	 */
	public static final String toKey(Long orgId, Long userId) {
		// A missing id becomes "*": toKey(7L, null) is "7.*", toKey(null, 42L) is "*.42", and
		// toKey(null, null) is "*.*", the global key.
		return (orgId!=null?orgId:"*") + "." + (userId!=null?userId:"*");
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * A stored entry whose level is null still reads as WARN.
	 */
	public String getLevel() {
		// if no level is set, pick a default
		return (level!=null)?level:DEFAULT_LEVEL;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	@Override
	public String toString() {
		return "LoggerConfig{" +
				"key='" + key + '\'' +
				", level='" + level + '\'' +
				'}';
	}
}
