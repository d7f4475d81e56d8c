package com.syratec.core.db;

import com.syratec.core.security.data.OrgCacheData;
import com.syratec.crypto.util.AsymmetricCryptor;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Builds the pooled DataSource of an entity from the properties EntityUtil gathers, and tells
 * the providers when their cached data source configs are due for a reload: after the config
 * cache TTL ("freedom.datasourceFactory.configCache.ttl", never below
 * MIN_DATASOURCES_CONFIG_CACHE_TTL) or after a data source change event.
 */
public class DataSourceFactory {

	private static final Logger logger = LogManager.getLogger(DataSourceFactory.class);

	/**
	 * Lower bound, in milliseconds, of the data source config cache TTL.
	 */
	public static final long MIN_DATASOURCES_CONFIG_CACHE_TTL = TimeUnit.MINUTES.toMillis(1);

	private static final String CONFIG_CACHE_TTL = "freedom.datasourceFactory.configCache.ttl";
	private static final String ENCRYPTED_PASSWORD = "encryptedPassword";
	private static final String PRIVATE_KEY = "freedom.encryption.private.key";

	/**
	 * Time of the last data source change event, shared by every factory.
	 */
	private static final AtomicLong datasourcesUpdatedAt = new AtomicLong();

	private final AtomicLong lastDatasourcesUpdate = new AtomicLong(System.currentTimeMillis());

	/**
	 * Customer database placement per org id (decimal string).
	 */
	private final Map<String, OrgCacheData> dsCaches = new ConcurrentHashMap<>();

	@Resource(name = "entityUtil")
	private EntityUtil entityUtil;

	/**
	 * Every key naming a writable pool property is applied as is; an "encryptedPassword" is
	 * decrypted with the private key file and becomes the password. Keys of no pool property are
	 * skipped.
	 */
	public static DataSource createDataSource(Properties props) throws Exception {
		DataSource dataSource = new DataSource();
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(dataSource);
		for (Object key : props.keySet()) {
			String name = key.toString();
			if (wrapper.isWritableProperty(name)) {
				wrapper.setPropertyValue(name, props.get(key));
			}
		}
		String encryptedPassword = props.getProperty(ENCRYPTED_PASSWORD);
		if (encryptedPassword != null && !encryptedPassword.isEmpty()) {
			dataSource.setPassword(AsymmetricCryptor.decryptString(encryptedPassword,
					props.getProperty(PRIVATE_KEY, "resource://master-keys/master-key-dev.pem")));
		}
		logger.info("Created data source for {}", dataSource.getUrl());
		return dataSource;
	}

	/**
	 * The data source is usable only with a url; false tells the caller to build no config.
	 */
	public boolean hasUrl(String dataSourceName, Properties props) {
		if (props.getProperty("url") == null) {
			logger.warn("No url configured for data source {}", dataSourceName);
			return false;
		}
		return true;
	}

	/**
	 * True once per TTL period, or once after a data source change event; the caller that gets
	 * true reloads its config.
	 */
	public boolean isDatasourcesUpdateNeed() {
		long ttl = Math.max(entityUtil.getLong(CONFIG_CACHE_TTL, MIN_DATASOURCES_CONFIG_CACHE_TTL), MIN_DATASOURCES_CONFIG_CACHE_TTL);
		long last = lastDatasourcesUpdate.get();
		long now = System.currentTimeMillis();
		if (now - last >= ttl || datasourcesUpdatedAt.get() >= last) {
			return lastDatasourcesUpdate.compareAndSet(last, now + 1);
		}
		return false;
	}

	/**
	 * Called when a farm event reports a changed database server or data source.
	 */
	public static void onDatasourcesUpdated() {
		datasourcesUpdatedAt.set(System.currentTimeMillis());
		logger.info("Data sources updated");
	}

	public Map<String, OrgCacheData> getDsCaches() {
		return dsCaches;
	}
}
