/*
 * Gathers settings from environment variables, JVM system properties and properties files into one
 * Properties table, answers typed lookups against it, and builds EntityConfig objects (DataSource
 * plus throttle, retry, profiler and status settings) for the numbered entity.N entries. The
 * constructor seeds the table, and loadProperties, run after construction through @PostConstruct,
 * merges the configured files over it before lookups are meant to start. Most entity settings are
 * read as namespace.key with a fallback to the bare key, while datasource keys walk a four-level
 * chain in getDSObject. Domain-scoped values come from the vcc_config table, loaded one domain at
 * a time through the sqlDataEntity bean and cached in the domainConfigDataStore bean, with the
 * application properties as fallback.
 */
package com.syratec.core.db;

import com.aerospike.client.Host;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.db.data.EntityConfig;
import com.syratec.core.db.data.EntityStatus;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.data.ProfilerConfig;
import com.syratec.core.db.data.ReadPreference;
import com.syratec.core.db.data.ReplicaType;
import com.syratec.core.db.data.RetryConfig;
import com.syratec.core.db.data.RetryStrategy;
import com.syratec.core.db.data.ThrottleConfig;
import com.syratec.core.db.data.ThrottleStrategy;
import com.syratec.core.db.data.TraceLevel;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.throttle.concurrency.ConcurrencyLevel;
import com.syratec.core.throttle.concurrency.Synchronize;
import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.util.AsymmetricCryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EntityUtil {

	private static final Logger logger = LogManager.getLogger(EntityUtil.class);
	/**
	 * Joins namespace and key in the namespaced lookups and splits names in getTieredProperty;
	 * PERIOD has the same value and joins the segments of datasource keys in getDSObject.
	 */
	public static final String DELIMITER = ".";
	private static final String PERIOD = ".";
	/**
	 * Suffix marker in vcc_config property names: a row named x_domain-id-42 belongs to domain 42
	 * and is cached under x.
	 */
	public static final String DOMAIN_DELIMITER = "_domain-id-";
	public static final String PROP_entity = "entity";
	public static final String PROP_entityName = "entityName";
	public static final String PROP_entityType = "entityType";
	public static final String PROP_replicaType = "replicaType";
	
	public static final String PROP_throttleConfig_maxQueriesPerSecond = "throttleConfig.maxQueriesPerSecond";
	public static final String PROP_throttleConfig_defaultResultLimit = "throttleConfig.defaultResultLimit";
	public static final String PROP_throttleConfig_throttleStrategy = "throttleConfig.throttleStrategy";
	
	public static final String PROP_retryConfig_retryEnable = "retryConfig.retryEnabled";
	public static final String PROP_retryConfig_maxRetry = "retryConfig.maxRetry";
	
	public static final String PROP_retryConfig_retryStrategy = "retryConfig.retryStrategy";
	public static final String PROP_retryConfig_maxWaitTimeMillisBeforeRetry = "retryConfig.maxWaitTimeMillisBeforeRetry";
	
	public static final String PROP_profilerConfig_profilerEnabled = "profilerConfig.profilerEnabled";
	public static final String PROP_profilerConfig_traceLevel = "profilerConfig.traceLevel";
	
	public static final String PROP_entityStatus_active = "entityStatus.active";
	
	public static final String PROP_dataSource = "dataSource";
	public static final String PROP_nas_path = "nas.path";
	public static final String PROP_mediaConverter_targetFolder = "mediaConverter.targetFolder";
	public static final String PROP_mediaConverter_commandsFolder = "mediaConverter.commandsFolder";
	public static final String PROP_cluster_groupName = "cluster.groupName";
	public static final String PROP_cluster_groupPassword = "cluster.groupPassword";
	public static final String PROP_cluster_memberId = "cluster.memberId";
	public static final String PROP_freedom_farmId = "freedom.farmId";
	public static final String PROP_server_port = "server.port";
	public static final String PROP_maxWebSocketConnectionsPerUser = "max.wss.per.user";
	public static final String PROP_jms_message_ttl = "jms.message_ttl";
	
	public static final String PROP_STATS_INMEM_STORAGE ="freedom.stats.storage.type.inmem";
	public static final String PROP_STATS_SUBSCRIPTION_REFRESH_INTERVAL = "freedom.stats.subscription.refreshIntervalMin";
	public static final String PROP_STATS_CONFIGURATION_REFRESH_INTERVAL = "freedom.stats.configuration.refreshIntervalMin";
	public static final String PROP_STATS_SUBSCRIPTION_MAX_SKILL_INTERACTIONS = "freedom.stats.subscription.maxSkillInteractions";
	
	public static final String PROP_SUPERVISOR_DISABLE_INTERNAL_PURGE = "supervisor.disable_internal_purge";
	
	public static final String PROP_VCC_DB_CHAR_ENCODING = "vcc.dataSource.charEncoding";
	public static final String PROP_VCC_DB_ALERT_EMAIL_COMPLY_SPF = "supervisor.alert.email.comply.spf";
	
	public static final String PROP_LOADBALANCER_HOST_PORT = "loadbalancer.hostAndPort";
	
	/**
	 * Every datasource setting getDataSourceProperties resolves through getDSObject for each
	 * entity; keys found at none of the four levels are left out of the result.
	 */
	public static final String[] DATASOURCE_PROPERTIES = {
			"defaultAutoCommit",
			"defaultReadOnly",
			"defaultTransactionIsolation",
			"defaultCatalog",
			"cacheState",
			"driverClassName",
			"lifo",
			"maxTotal",
			"maxIdle",
			"minIdle",
			"initialSize",
			"maxWaitMillis",
			"testOnCreate",
			"testOnBorrow",
			"testOnReturn",
			"timeBetweenEvictionRunsMillis",
			"numTestsPerEvictionRun",
			"minEvictableIdleTimeMillis",
			"softMinEvictableIdleTimeMillis",
			"evictionPolicyClassName",
			"testWhileIdle",
			"password",
			"url",
			"username",
			"validationQuery",
			"validationQueryTimeout",
			"jmxName",
			"connectionInitSqls",
			"accessToUnderlyingConnectionAllowed",
			"removeAbandonedOnBorrow",
			"removeAbandonedOnMaintenance",
			"removeAbandonedTimeout",
			"logAbandoned",
			"poolPreparedStatements",
			"maxOpenPreparedStatements",
			"connectionProperties",
			"maxConnLifetimeMillis",
			"rollbackOnReturn",
			"enableAutoCommitOnReturn",
			"defaultQueryTimeout",
			"encryptedPassword",
			"freedom.encryption.private.key"
	};

	/**
	 * Property sources that loadProperties reads in list order, so later files override earlier
	 * ones; it must be set before loadProperties runs, or the classpath default is used.
	 */
	private List<String> configLocations;
	
	/**
	 * Per-domain cache of the vcc_config select, filled on first use by
	 * getLoadDomainVccConfigQuery.
	 */
	private Map<String, Query> loadDomainVccConfigQueryMap = new HashMap<>();
	/**
	 * Both beans are fetched lazily from the Spring context on first use; volatile so a reference
	 * stored by one thread is seen by the others.
	 */
	private volatile ISQLDataEntity sqlDataEntity;
	private volatile IComboKeyDataStore vccConfig;
	
	/**
	 * Single lookup table behind every getter: seeded here, extended by loadProperties and changed
	 * by setProperty.
	 */
	Properties env = null;
	public EntityUtil() {
		env = new Properties();
		// System properties are added after environment variables, so a JVM property overrides an
		// environment variable of the same name.
		env.putAll(System.getenv());
		env.putAll(System.getProperties());
	}

	@PostConstruct
	public void loadProperties() {
		// A null or empty list falls back to the bundled classpath file; override files under
		// catalina.base and f9-foundation.base are then appended, in that order, to whichever list
		// is in use.
		if (configLocations == null) {
			configLocations = new ArrayList<>();
		}
		if (configLocations.isEmpty()) {
			configLocations.add("classpath:properties/datasource.properties");
		}
		String catalinaBase = System.getProperty("catalina.base");
		if (catalinaBase != null && !catalinaBase.isEmpty()) {
			configLocations.add(catalinaBase+"/conf/datasource-override.properties");
		}
		String f9Base =  System.getProperty("f9-foundation.base");
		if (f9Base != null && !f9Base.isEmpty()) {
			configLocations.add(f9Base+"/conf/datasource-override.properties");
		}
		// Files are merged in list order over what env already holds, so the f9-foundation
		// override beats the catalina.base override, which beats the base files, the system
		// properties and the environment; sources that come back null or empty are skipped.
		for (String configLocation : configLocations) {
			Properties p = getProperties(configLocation);
			if (p != null && !p.isEmpty()) {
				env.putAll(p);
			}
		}
	}

	/**
	 * Returns an empty Properties when the resource or file is missing or unreadable, and null
	 * when location is null or loading throws.
	 */
	private Properties getProperties(String location) {
		if (location == null) {
			return null;
		}
		try {
			Properties props = new Properties();
			if (location.startsWith("classpath:")) {
				// 10 is the length of the classpath: prefix; a leading slash then becomes ./, so
				// classpath:/props/a.properties is looked up as ./props/a.properties.
				location = location.substring(10); // remove "classpath:"
				if (location.startsWith("/")) {
					location = "."+location;
				}
				logger.info("Loading Entity configuration from classpath location : "+location);
				try (InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(location)) {
					if (inStream != null) {
						props.load(inStream);
					}
				}
			} else { // read from file
				// The file: prefix is optional; any location without the classpath: prefix is
				// treated as a file path.
				if (location.startsWith("file:")) {
					location = location.substring(5);
				}
				File file = new File(location); 
				logger.info("Loading Entity configuration from location : "+file.getAbsolutePath());
				if (file.exists() && file.canRead()) {
					try (InputStream fileStream = new FileInputStream(file)) {
						props.load(fileStream);
					}
				}
			}
			return props;
		}
		catch(Exception e) {
			return null;
		}
	}
	/**
	 * Reads entity.0, entity.1 and so on, each value being a namespace whose settings use the
	 * namespace.key-then-key fallback. Gaps are allowed below index 100: an empty slot only ends
	 * the scan once the index has reached 100, so entity.0 and entity.5 are both read, and past
	 * 100 reading goes on only while the slots are filled.
	 */
	public List<EntityConfig> getEntityConfigs() {
		final long startTime = System.currentTimeMillis();
		List<EntityConfig> configs = new ArrayList<>();
		int index = 0;
		int lastIndex = 100;
		while(true) {
			String namespace = getProperty(PROP_entity+DELIMITER+index);
			if (namespace == null || namespace.isEmpty()) {
				// Post-increment, so the check uses the current index: the empty slot at index 100
				// ends the scan.
				if (index++ >= lastIndex) { 
					break;
				}
			}
			else {
				EntityConfig config = new EntityConfig();
				try {
					config.setEntityName(getString(namespace,PROP_entityName));
					config.setEntityType(EntityType.valueOf(getString(namespace,PROP_entityType)));
					config.setReplicaType(ReplicaType.valueOf(getString(namespace,PROP_replicaType)));
					config.setThrottleConfig(getThrottleConfig(namespace));
					config.setRetryConfig(getRetryConfig(namespace));
					config.setProfilerConfig(getProfilerConfig(namespace));
					config.setEntityStatus(getEntityStatus(namespace));
					config.setDataSource(getDataSource(namespace, config.getEntityType()));
					config.setDataSourceName(namespace);
					// A config that fails isValid is dropped without a log entry; one that throws,
					// such as an unknown enum name or an unparsable long, is logged in the catch
					// and skipped.
					if (config.isValid()) {
						configs.add(config); 
					}
				}
				catch(Exception e) {
					logger.error("Unable to load datasource entity configuration: "+namespace+". "+e.getMessage(), e);
				}
				index++;
			}
		}
		logger.info("TimeTaken getEntityConfigs: "+(System.currentTimeMillis() - startTime)+" milliseconds EntityConfigsLoaded: "+configs.size());
		return configs;
	}
	
	/**
	 * Builds or reuses the config for one namespace. The current config is kept only when it is
	 * valid and its url equals the newly resolved url, even if other properties differ. The method
	 * returns null when the dataSourceFactory bean reports no url for the resolved properties,
	 * when building throws, or when the new config is invalid.
	 */
	public EntityConfig getEntityConfig(String namespace, EntityConfig currentConfig, EntityType entityType) {
		EntityConfig config = null;
		Properties props = getDataSourceProperties(namespace, entityType);
		try {
			DataSourceFactory factory = (DataSourceFactory)SpringApplicationContext.getBean("dataSourceFactory");
			if (factory.hasUrl(namespace, props)) {
				if (currentConfig != null && currentConfig.isValid() && Objects.equals(props.getProperty("url"), currentConfig.getDataSource().getUrl())) {
					logger.debug("URL has not changed: using current config");
					config = currentConfig;
				}
				else {
					config = createEntityConfig(props, namespace);
				}
			}
		}
		catch(Exception e) {
			logger.error("Unable to load datasource entity configuration: "+namespace+". "+e.getMessage(), e);
		}
		return config;
	}
	/**
	 * Unlike getEntityConfigs, name, type and replica type fall back to the resolved datasource
	 * Properties when env has neither the namespaced nor the bare key; if the type or replica type
	 * is still null, valueOf throws to the caller.
	 */
	private EntityConfig createEntityConfig(Properties props, String namespace) throws Exception {
		String entityName = getString(namespace,PROP_entityName);
		if (entityName == null) {
			entityName = props.getProperty(PROP_entityName);
		}
		EntityConfig config = new EntityConfig();
		config.setEntityName(entityName);
		String entityType = getString(namespace,PROP_entityType);
		if (entityType == null) {
			entityType = props.getProperty(PROP_entityType);
		}
		config.setEntityType(EntityType.valueOf(entityType));
		String replicaType = getString(namespace,PROP_replicaType);
		if (replicaType == null) {
			replicaType = props.getProperty(PROP_replicaType);
		}
		config.setReplicaType(ReplicaType.valueOf(replicaType));
		config.setThrottleConfig(getThrottleConfig(namespace));
		config.setRetryConfig(getRetryConfig(namespace));
		config.setProfilerConfig(getProfilerConfig(namespace));
		config.setEntityStatus(getEntityStatus(namespace));
		logger.info("DS[{}] uses connection properties: {}", namespace, props.getProperty("connectionProperties"));
		DataSource datasource = DataSourceFactory.createDataSource(props);
		config.setDataSource(datasource);
		config.setDataSourceName(namespace);
		if (!config.isValid()) {
			return null;
		}
		return config;
	}
	public String getProperty(String property) {
		return getProperty(property, null);
	}
	/**
	 * An empty string is returned as is; only an absent key yields the default.
	 */
	public String getProperty(String propertyName, String defaultValue) {
		return Optional.ofNullable(env.getProperty(propertyName)).orElse(defaultValue);
	}

	public String getTieredProperty(String property) {
		/*
		 * Looks up the complete property name first, then the name with its
		 * second-to-last segment removed, and finally the first segment joined
		 * with the last one (ex: a.b.c.d -> a.b.d -> a.d).
		 */
		
		logger.debug("looking for complete property [{}]", property);
		String propertyValue = getProperty(property);
		if (propertyValue != null) { 
			logger.debug("found property value [{}]", propertyValue);
			return propertyValue;
		}

		// Position of the second-to-last dot: for a.b.c.d the last dot is at 5, and searching back
		// from 4 finds 3; with one dot or none the result is -1.
		int lastindex = property.lastIndexOf(DELIMITER, property.lastIndexOf(DELIMITER) -1);
		
		if (lastindex < 0) { 
			return null;
		}

		// lets start with package level properties...
		String propName = property.substring(property.lastIndexOf(DELIMITER));	
		// For a.b.c.d, propName is .d with its dot, giving a.b.d.
		String packagePropName = property.substring(0, lastindex) + propName;
		logger.debug("looking for package level property {}", packagePropName);
		propertyValue = getProperty(packagePropName);
		if (propertyValue != null) {
			logger.debug("found property value {}: ", propertyValue);
			return propertyValue;
		}
		
		// finally, global properties, first token in name
		String globalProperty = property.substring(0, property.indexOf(DELIMITER)) + propName;
		logger.debug("looking for global property {}", globalProperty);
		propertyValue = getProperty(globalProperty);
		logger.debug("found property value {}: ", propertyValue);
		return propertyValue;
	}
	public String getDecryptedProperty(String property) {
		return getDecryptedProperty(property, null);
	}
	/**
	 * When the default is used, it is decrypted as well. The key file path comes from
	 * freedom.encryption.private.key, then freedom.crypto.master-key, then the bundled resource
	 * path; a decryption failure is logged and rethrown as F9RuntimeException.
	 */
	public String getDecryptedProperty(String property, String defaultValue) {
		String propertyValue = getProperty(property, defaultValue);
		if (propertyValue != null && !propertyValue.isEmpty()) {
			logger.info("EntityUtil: decrypting property {}", property);
			String keyFilePath = getProperty("freedom.encryption.private.key");
			if (keyFilePath == null) {
				logger.error("EntityUtil: KeyFilePath not found as listed in the property freedom.encryption.private.key");
				keyFilePath = getProperty("freedom.crypto.master-key", "resource://master-keys/master-key-dev.pem");
				logger.error("EntityUtil: Hence loading the file using the default property freedom.crypto.master-key");
			}
			try {
				propertyValue = AsymmetricCryptor.decryptString(propertyValue, keyFilePath);
			} catch (DecryptionException e) {
				logger.error("EntityUtil: Unable to decrypt property :", e);
				throw new F9RuntimeException("EntityUtil: Unable to decrypt property :", e);
			}
		}
		return propertyValue;
	}

	/**
	 * Affects every later lookup on this instance; null removes the key so getters fall back to
	 * their defaults, and stored values are trimmed.
	 */
	public void setProperty(String key, String value) {
		if (value == null) {
			env.remove(key);
		}
		else {
			env.setProperty(key, value.trim());
		}
	}

	/**
	 * Returns domain value found in vcc_config DB table fr the prop.
	 * If vcc_config DB table has no such prop for current domain returns global value.
	 *
	 * Global value is the value found in application properties.
	 *
	 * @param propertyName - name of property
	 * @param defaultValue - value to return in case neither domain not global value found
	 * @return value found in domain config db or global value
	 */
	public String getDomainProperty(String propertyName, String defaultValue){
		Optional<String> globalValue = Optional.ofNullable(getProperty(propertyName));
		Session session = SessionHolder.getSession();
		// Without a session or a domain id, only the global value is used and no DB access
		// happens.
		if(session!=null && session.getDomainId()!=null) {
			// The store holds an Optional per domain and property: null means that name is not
			// cached for the domain yet, so the DB is read, while an empty Optional means it is
			// known to have neither a domain nor a global value, giving defaultValue without a
			// query.
			Optional<String> cacheValue = (Optional<String>) getVccConfig().get(session.getDomainId(), propertyName);
			return (cacheValue==null ? readPropertyFromDB(session.getDomainId(), propertyName, globalValue) : cacheValue).orElse(defaultValue);
		}
		return globalValue.orElse(defaultValue);
	}
	/**
	 * Empty or non-numeric values give the default instead of throwing.
	 */
	public int getInt(String key, int defaultValue) {
		String value = env.getProperty(key);
		try {
			if (value == null || value.isEmpty()) {
				return defaultValue;
			}
			return Integer.parseInt(value);
		}
		catch(NumberFormatException e) {
			return defaultValue;
		}
	}
	/**
	 * Same rules as getInt: empty or unparsable text gives defaultValue.
	 */
	public Long getLong(String key, Long defaultValue) {
		String value = env.getProperty(key);
		try {
			if (value == null || value.isEmpty()) {
				return defaultValue;
			}
			return Long.parseLong(value);
		}
		catch(NumberFormatException e) {
			return defaultValue;
		}
	}
	/**
	 * The value is trimmed; any text other than true, in any case, gives false, and only an absent
	 * key gives the default.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = env.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
	/**
	 * Namespaced key first, then the bare key; the result is trimmed, or null when neither key
	 * exists.
	 */
	private String getStringFromProps(String namespace, String key, Properties props) {
		String value = props.getProperty(namespace+DELIMITER+key);
		if (value == null) {
			value = props.getProperty(key);
		}
		return value != null ? value.trim() : value;
	}
	/**
	 * With namespace main and key entityName, reads main.entityName and then entityName; trimmed,
	 * or null when both are absent.
	 */
	private String getString(String namespace, String key) {
		String value = env.getProperty(namespace+DELIMITER+key);
		if (value == null) {
			value = env.getProperty(key);
		}
		return value != null ? value.trim() : value;
	}
	/**
	 * Unlike the public getBoolean, the value is not trimmed before Boolean.valueOf.
	 */
	private boolean getBoolean(String namespace, String key, boolean defaultValue) {
		String value = env.getProperty(namespace+DELIMITER+key);
		if (value == null) {
			value = env.getProperty(key);
		}
		return value != null ? Boolean.valueOf(value) : defaultValue;
	}
	/**
	 * Unparsable text throws NumberFormatException instead of returning the default;
	 * getEntityConfigs and getEntityConfig catch it and skip that entity.
	 */
	private long getLong(String namespace, String key, long defaultValue) {
		String value = env.getProperty(namespace+DELIMITER+key);
		if (value == null) {
			value = env.getProperty(key);
		}
		return value != null ? Long.parseLong(value) : defaultValue;
	}

	/**
	 * Empty or unparsable values give the default.
	 */
	private int getInt(String namespace, String key, int defaultValue) {
		String value = env.getProperty(namespace+DELIMITER+key);
		if (value == null) {
			value = env.getProperty(key);
		}
		try{
			return value != null && !value.isEmpty() ? Integer.parseInt(value) : defaultValue;
		} catch(NumberFormatException ne){
			return defaultValue;
		}
	}
	/**
	 * Defaults when unset: retry enabled, 3 retries, FIXED_INTERVAL and a 1000 ms wait; an unknown
	 * strategy name makes valueOf throw IllegalArgumentException.
	 */
	private RetryConfig getRetryConfig(String namespace) {
		return new RetryConfig(getBoolean(namespace,PROP_retryConfig_retryEnable, true),
							   getInt(namespace, PROP_retryConfig_maxRetry, 3),
							   getString(namespace, PROP_retryConfig_retryStrategy) != null ? RetryStrategy.valueOf(getString(namespace, PROP_retryConfig_retryStrategy)) : RetryStrategy.FIXED_INTERVAL,
							   getInt(namespace, PROP_retryConfig_maxWaitTimeMillisBeforeRetry, 1000)); 
	}
	/**
	 * Defaults when unset: 100 queries per second, a result limit of 1000 and the IGNORE strategy;
	 * unknown strategy names throw from valueOf.
	 */
	public ThrottleConfig getThrottleConfig(String namespace) {
		return new ThrottleConfig(
				getInt(namespace, PROP_throttleConfig_maxQueriesPerSecond, 100),
				getLong(namespace, PROP_throttleConfig_defaultResultLimit, 1000),
				getString(namespace,PROP_throttleConfig_throttleStrategy) != null ? ThrottleStrategy.valueOf(getString(namespace,PROP_throttleConfig_throttleStrategy)) : ThrottleStrategy.IGNORE);
	}
	/**
	 * Defaults when unset: profiler enabled, trace level ERROR.
	 */
	public ProfilerConfig getProfilerConfig(String namespace) {
		return new ProfilerConfig(
				getBoolean(namespace,PROP_profilerConfig_profilerEnabled,true),
				getString(namespace,PROP_profilerConfig_traceLevel) != null ?  TraceLevel.valueOf(getString(namespace,PROP_profilerConfig_traceLevel)) : TraceLevel.ERROR);
	}
	/**
	 * Entities are active unless entityStatus.active says otherwise.
	 */
	private EntityStatus getEntityStatus(String namespace) {
		return new EntityStatus(getBoolean(namespace,PROP_entityStatus_active,true));
	}
	/**
	 * Returns the first value found among namespace.dataSource.key, the lower-cased entity type
	 * plus .dataSource.key, dataSource.key and the bare key. For example, namespace main, type X
	 * and key url try main.dataSource.url, x.dataSource.url, dataSource.url and url. The result is
	 * null when none exist, and entityType must be non-null.
	 */
	private Object getDSObject(String namespace, String key, EntityType entityType) {
		return ObjectUtils.firstNonNull(
				getProperty(namespace+PERIOD+PROP_dataSource+PERIOD+key),
				getProperty(entityType.toString().toLowerCase()+PERIOD+PROP_dataSource+PERIOD+key),
				getProperty(PROP_dataSource+PERIOD+key),
				getProperty(key));
	}
	/**
	 * Resolved keys are stored directly and take precedence; for any other key, getProperty on the
	 * result still falls back to the JVM system properties used as defaults.
	 */
	private Properties getDataSourceProperties(String nameSpace, EntityType entityType) {
		Properties props = getDefaultDataSourceProperties();
		for (String key : DATASOURCE_PROPERTIES) {
			Object obj = getDSObject(nameSpace, key, entityType);
			if(obj != null) {
				props.put(key, obj);
			}
		}
		return props;
	}
	private DataSource getDataSource(String namespace, EntityType entityType) throws Exception {
		Properties props = getDataSourceProperties(namespace, entityType);
		logger.info("DS[{}] uses connection properties: {}", namespace, props.getProperty("connectionProperties"));
		return DataSourceFactory.createDataSource(props);
	}

	/**
	 * A fresh Properties whose defaults are the JVM system properties; getProperty sees those
	 * defaults, but get and keySet do not.
	 */
	public Properties getDefaultDataSourceProperties() {
		return new Properties(System.getProperties());
	}

	public List<String> getConfigLocations() {
		return configLocations;
	}
	public void setConfigLocations(List<String> configLocations) {
		this.configLocations = configLocations;
	}
	
	/**
	 * Both delimiters are regular expressions, as split and matches take them. Entries without
	 * text on both sides of the host/port delimiter are dropped, so a:3000,b:,c:3001 with , and :
	 * gives hosts a and c. A non-numeric port throws NumberFormatException, and the Optional is
	 * empty only when the key is absent.
	 */
	public Optional<Host[]> getHosts(String hostKey, String hostsDelimiter, String hostPortDelimiter) {
		String hosts = getProperty(hostKey);
		if (hosts == null) {
			return Optional.empty();
		}
		
		return Optional.of(Arrays.stream(hosts.split(hostsDelimiter, 0))
						.filter(host -> host.matches(".+"+hostPortDelimiter+".+"))
						.map(host -> {
				String[] hostPort = host.trim().split(hostPortDelimiter, 0);
				return new Host(hostPort[0].trim(), Integer.parseInt(hostPort[1].trim()));
			}).toArray(Host[]::new));
	}

	/**
	 * A flag of 0 selects latin1; any other value selects utf8.
	 */
	public String getCharEncodingFromFlags(int charSetFlag){
		return charSetFlag == 0 ? "latin1" : "utf8";
	}

	/**
	 * Runs under the Synchronize annotation at ConcurrencyLevel.ORG with the key
	 * readPropertyFromDB. Reloads every vcc_config row for the domain, then reads the cache; when
	 * the table has no row for the name, the global value, possibly empty, is cached so later
	 * getDomainProperty calls skip the DB.
	 */
	@Synchronize(level = ConcurrencyLevel.ORG, value = "readPropertyFromDB")
	private Optional<String> readPropertyFromDB(String domainId, String propertyName, Optional<String> globalValue) {
		updateDomainVccConfig(domainId);
		Optional<String> value = (Optional<String>) getVccConfig().get(domainId, propertyName);
		if (value == null){ // put global value to DB cache, to not query DB each time for it
			getVccConfig().put(domainId, propertyName, globalValue);
			return globalValue;
		}
		return value;
	}

	/**
	 * Snapshots the names cached for the domain, stores each selected row and strikes its name
	 * from the snapshot, then removes the names left over, so rows deleted from the table leave
	 * the cache. Global fallbacks cached earlier are dropped too and are cached again on their
	 * next lookup. A failing select is rethrown as F9RuntimeException with code 500, and nothing
	 * is removed.
	 */
	private void updateDomainVccConfig(String domainId) {
		Set<String> lastPropertiesSet = new HashSet<>(Optional.ofNullable(getVccConfig().getAll(domainId)).orElse(Collections.emptyMap()).keySet());
		try {
			final Query query = getLoadDomainVccConfigQuery(domainId);
			getSqlDataEntity().simpleSelect(query, data -> {
				// Strips the domain suffix, so x_domain-id-42 is stored under x.
				String propertyName = data.getString("property_name").split(DOMAIN_DELIMITER)[0];
				String propertyValue = data.getString("property_value");
				getVccConfig().put(domainId, propertyName, Optional.of(propertyValue));
				lastPropertiesSet.remove(propertyName);
			});
		} catch (Exception ex){
			throw new F9RuntimeException(500L, ex);
		}

		lastPropertiesSet.forEach(propertyName ->
				getVccConfig().remove(domainId, propertyName)
		);
	}

	/**
	 * Lazy lookup of the sqlDataEntity bean: concurrent first calls may each fetch it, and a null
	 * bean throws F9RuntimeException.
	 */
	private ISQLDataEntity getSqlDataEntity() {
		if(sqlDataEntity == null) {
			sqlDataEntity = (ISQLDataEntity) SpringApplicationContext.getBean("sqlDataEntity");
			if(sqlDataEntity == null) {
				throw new F9RuntimeException(500L, "Bean \"sqlDataEntity\" is NULL !");
			}
		}
		return sqlDataEntity;
	}

	/**
	 * One Query per domain, built on first use and reused afterwards. In the format, %% is a
	 * literal %, so domain 42 gives like '%_domain-id-42', which matches names ending in the
	 * domain suffix; the query targets VCC_MAIN_CUST_REPLICA with PRIMARY_PREFERRED reads.
	 */
	private Query getLoadDomainVccConfigQuery(String domainId){
		Query query = loadDomainVccConfigQueryMap.get(domainId);
		if (query == null) {
			QueryFactory queryFactory = new QueryFactory();
			queryFactory.setEntityType(EntityType.VCC_MAIN_CUST_REPLICA);
			queryFactory.setReadPreference(ReadPreference.PRIMARY_PREFERRED);
			queryFactory.setName("DatabaseConfigAccessor_readVccConfigDB_" + domainId);
			String sql = String.format("select property_name, property_value from vcc_config where property_name like '%%%s%s'", DOMAIN_DELIMITER, domainId);
			queryFactory.setSql(sql);
			try {
				query = queryFactory.getObject();
			} catch (Exception e) {
				throw new F9RuntimeException(500L, e);
			}
			loadDomainVccConfigQueryMap.put(domainId, query);
		}
		return query;
	}
	
	/**
	 * Lazy lookup of the domainConfigDataStore bean, which holds Optional values keyed by domain
	 * id and property name; a null bean throws F9RuntimeException.
	 */
	private IComboKeyDataStore getVccConfig() {
		if(vccConfig == null) {
			vccConfig = (IComboKeyDataStore) SpringApplicationContext.getBean("domainConfigDataStore");
			if(vccConfig == null) {
				throw new F9RuntimeException(500L, "Bean \"vccConfig\" is NULL !");
			}
		}
		return vccConfig;
	}
}
