/*
 * Builds and configures the IDataStore instances that Spring hands out from this factory. Spring
 * injects properties and the application context, and then init fills every property still unset.
 * Each value comes from a defaults-map bean, a hard-coded fallback, a feature flag or other
 * context beans. getObject then switches on the store type. It builds either a hash-map store, a
 * serialized hash-map store, or an Aerospike-backed store wired through an AerospikeConnector. The
 * Aerospike store is kept in a field and reused while its name matches. When the near cache is
 * enabled, that path also starts a scheduled executor that periodically expires entries in a local
 * hash-map store.
 */
package com.syratec.core.data;

import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.data.store.AerospikeDataStore;
import com.syratec.core.data.store.AerospikeGetAllStrategyProvider;
import com.syratec.core.data.store.HashMapBasedDataStore;
import com.syratec.core.data.store.HashMapBasedSerializableDataStore;
import com.syratec.core.data.store.connector.AeroClient;
import com.syratec.core.data.store.connector.AerospikeConnector;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.svc.base.util.Constants;
import com.syratec.svc.features.helper.FeatureFlagsHelper;
import com.syratec.svc.features.interfaces.IFeatureManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring treats this as a FactoryBean, so a reference to the bean yields what getObject returns
 * rather than the factory itself.
 */
@Configurable
public class InMemoryDataStoreFactory implements FactoryBean<IDataStore>, ApplicationContextAware {

	/**
	 * Stays null until the first Aerospike build with the near cache enabled creates it. It is
	 * created at most once per factory instance.
	 */
	private ScheduledExecutorService localTTLCleanupService;
    private static final Logger logger = LogManager.getLogger(InMemoryDataStoreFactory.class.getName());
    private ApplicationContext applicationContext;
	
	/**
	 * Supplies the scheduled executor that runs LocalTTLCleanupTask for the near store.
	 */
	@Resource private IAsyncMonitor asyncMonitor;
	/**
	 * Provides per-store property overrides looked up under keys prefixed with the store name,
	 * such as "<name>.getAllStrategy".
	 */
	@Resource(name = "entityUtil") private EntityUtil entityUtil;
    /**
     * Consulted only while resolving useSplitLogic, and only when that flag is true.
     */
    @Resource private IFeatureManager featureManager;

	/**
	 * Required: populateDefaults throws NullPointerException when it is null. It also prefixes
	 * derived names; for example "orders" gives the configurations "ordersConfig" and
	 * "ordersNearStoreConfig".
	 */
	protected String name;
	protected String namespace; // Optional; the entityUtil property "<name>.namespace" takes precedence.
	protected boolean singleton = true;
	protected StoreType storeType;
	protected Integer timeToLiveSeconds; // default to 5 minutes
	protected Class<?> keyType;
	/**
	 * When set, hash-map stores use it as is instead of a configuration built from
	 * timeToLiveSeconds and resetTTLOnGet. The Aerospike connector takes its TTL, resetTTLOnGet
	 * and non-null name over the factory's own values.
	 */
	protected DataStoreConfiguration dataStoreConfiguration;
	protected DataStoreManager dataStoreManager; // If not set, taken from the defaults map or else the platform data store manager.
	protected IDataLoader loader;
	protected Boolean resetTTLOnGet;
	protected Integer maxRetries;
	protected Integer sleepBetweenRetries;
	protected Class<?> valueType;
	protected Boolean nearCacheEnabled;
	protected Boolean nearCacheGetOpEnabled;
	protected IDataStore nearCacheStore;
	/**
	 * This and nearStoreResetTTLOnGet are given defaults only when nearCacheEnabled is true, so
	 * they can remain null when the near cache is off.
	 */
	protected Integer nearStoreTimeToLiveSeconds;
	protected Boolean nearStoreResetTTLOnGet;

	/**
	 * These four split settings are only forwarded to the Aerospike connector; the hash-map
	 * branches never read them.
	 */
	protected Boolean useSplitLogic;
	protected Boolean readWriteToOldStore;
	protected String oldStoreName;
	protected Boolean ignoreSplitObjectErrors;
	
	/**
	 * Passed to AerospikeGetAllStrategyProvider.get; the entityUtil property
	 * "<name>.getAllStrategy" overrides it. It may stay null after defaulting.
	 */
	protected String getAllStrategy;
	
	/**
	 * Looked up from the context as bean "aeroClient" during init when it was not injected.
	 */
	protected AeroClient aeroClient;
	
	/**
	 * Last Aerospike store built; aerospikeDataStore returns it again instead of rebuilding while
	 * its name equals the factory name.
	 */
	private AerospikeDataStore aeroStore;

	/**
	 * Runs after injection and after setApplicationContext, which getDefaultsMap and the bean
	 * lookups depend on.
	 */
	@PostConstruct
	public void init() {
	    populateDefaults("inMemoryDataStoreDefaultsMap");
	}
	
    /**
     * Each property is filled only when still null. So an explicitly set value wins over the
     * defaults map, and a defaults-map entry wins over the hard-coded fallback. Subclasses can
     * pass another defaults bean id.
     */
    protected void populateDefaults(String defaultMapBeanId) {
        if (this.name == null) {
            throw new NullPointerException("Name is not configured");
        }

        long startTime = System.currentTimeMillis();
        Map<String, Object> defaultsMap = getDefaultsMap(defaultMapBeanId);
        // After this step storeType is never null, so getObject only throws on a null storeType
        // when init has not run.
        if (this.storeType == null) {
        	this.storeType = getStoreTypeValue(defaultsMap, "storeType", StoreType.HashMap);
        }
        
        if (this.timeToLiveSeconds == null) {
            this.timeToLiveSeconds = getIntegerValue(defaultsMap, "timeToLiveSeconds", 5 * 60);
        }

        if (this.maxRetries == null) {
            this.maxRetries = getIntegerValue(defaultsMap, "maxRetries", 3);
        }

        if (this.sleepBetweenRetries == null) {
            this.sleepBetweenRetries = getIntegerValue(defaultsMap, "sleepBetweenRetries", 1000);
        }

        if (this.resetTTLOnGet == null) {
            this.resetTTLOnGet = getBooleanValue(defaultsMap, "resetTTLOnGet",false);
        }

        if (this.nearCacheEnabled == null) {
            this.nearCacheEnabled = getBooleanValue(defaultsMap, "nearCacheEnabled", false);
        }
        
        if (this.nearCacheGetOpEnabled == null) {
            this.nearCacheGetOpEnabled = getBooleanValue(defaultsMap, "nearCacheGetOpEnabled", false);
        }
        // Checking nearCacheEnabled here relies on the two lines above having already made it
        // non-null.
        if ( this.nearCacheEnabled.booleanValue() &&  this.nearStoreTimeToLiveSeconds == null) {
            this.nearStoreTimeToLiveSeconds = getIntegerValue(defaultsMap, "nearStoreTimeToLiveSeconds", 3 * 60);
        }

        if ( this.nearCacheEnabled.booleanValue() &&  this.nearStoreResetTTLOnGet == null) {
            this.nearStoreResetTTLOnGet =  getBooleanValue(defaultsMap, "nearStoreResetTTLOnGet", false);
        }

        if (this.getAllStrategy == null) {
            this.getAllStrategy = getStringValue(defaultsMap, "getAllStrategy", null);
        }
        
        if (this.namespace == null) {
            this.namespace = getStringValue(defaultsMap, "namespace", (String)null);
        }
        
        // Key and value types are not read from the defaults map; they fall back to String and
        // Object.
        if (this.keyType == null) {
            this.keyType = String.class;
        }

        if (this.valueType == null) {
            this.valueType = Object.class;
        }
        
        /** split logic **/
        if (this.useSplitLogic == null) {
        	this.useSplitLogic = getBooleanValue(defaultsMap, "useSplitLogic", false);
        }

        // The feature flag can only switch split logic off. A null flag result leaves it true;
        // only an explicit false disables it.
        if ( this.useSplitLogic != null && this.useSplitLogic ) {
        	Boolean splittingIsEnabled = (Boolean)FeatureFlagsHelper.checkFeature("enabled-split-object-feature", null, featureManager, null);
        	if ( splittingIsEnabled != null && !splittingIsEnabled.booleanValue() ) {
        		this.useSplitLogic = false;
        	}
        }
        
        if ( this.readWriteToOldStore == null) {
        	this.readWriteToOldStore = getBooleanValue(defaultsMap, "readWriteToOldStore", true);
        } 

        if ( this.ignoreSplitObjectErrors == null) {
        	this.ignoreSplitObjectErrors = getBooleanValue(defaultsMap, "ignoreSplitObjectErrors", true);
        }
        
        if ( this.oldStoreName == null) {
        	this.oldStoreName = getStringValue(defaultsMap, "oldStoreName", (String) null);        		
        } 
        
        // The map entry is used only if it really is a DataStoreManager. Otherwise the context
        // bean "platformDataStoreManager" is used.
        String dataStoreManagerKey = "dataStoreManager";
        if (this.dataStoreManager == null) {
            if (defaultsMap.get(dataStoreManagerKey) != null && defaultsMap.get(dataStoreManagerKey) instanceof DataStoreManager) {
                this.dataStoreManager = (DataStoreManager) defaultsMap.get(dataStoreManagerKey);
            } else {
                this.dataStoreManager = getPlatformDataStoreManager();
            }
        }

        // This lookup runs for every store type, so the context must provide an "aeroClient" bean
        // even for hash-map stores.
        if(this.aeroClient == null){
        	aeroClient = (AeroClient) applicationContext.getBean("aeroClient");
        }
        
        logger.info("TimeTaken InMemoryDataStoreFactory.populateDefaults" + (System.currentTimeMillis() - startTime) + " milliseconds");
        // Serializes the fully defaulted factory through toJSONString so the effective settings
        // appear in the log.
        logger.info("Initializing DataStore. " + this.toJSONString());
	}

    /**
     * Returns the default when the map is null, the key is absent, or the value is not a String.
     */
    protected String getStringValue(Map<String, Object> defaultsMap, String fieldName, String defaultValue) {
        if (defaultsMap == null) {
            return defaultValue;
        }
        Object obj = defaultsMap.get(fieldName);
        return (obj != null && obj instanceof String ? (String)obj : defaultValue);
    }

    /**
     * A value of any other type is ignored. For example, a defaults entry timeToLiveSeconds mapped
     * to the String "600" or the Long 600 yields the fallback 300.
     */
    protected Integer getIntegerValue(Map<String, Object> defaultsMap, String fieldName, Integer defaultValue) {
        if (defaultsMap == null) {
            return defaultValue;
        }

        Object obj = defaultsMap.get(fieldName);
        return (obj != null && obj instanceof Integer ? (Integer)obj : defaultValue);
    }

    /**
     * Same rule as the other lookups: only a Boolean value is taken, anything else yields the
     * default.
     */
    protected Boolean getBooleanValue(Map<String, Object> defaultsMap, String fieldName, Boolean defaultValue) {
        if (defaultsMap == null) {
            return defaultValue;
        }

        Object obj = defaultsMap.get(fieldName);
        return (obj != null && obj instanceof Boolean ? (Boolean)obj : defaultValue);
    }

    /**
     * Only a StoreType enum value is accepted; a string such as "Aerospike" falls back to the
     * default.
     */
    protected StoreType getStoreTypeValue(Map<String, Object> defaultsMap, String fieldName, StoreType defaultValue) {
        if (defaultsMap == null) {
            return defaultValue;
        }

        Object obj = defaultsMap.get(fieldName);
        return (obj != null && obj instanceof StoreType ? (StoreType)obj : defaultValue);
    }

    /**
     * A null bean id selects Constants.DATA_STORE_DEFAULTS_MAP. Otherwise the bean with that id is
     * fetched and cast to HashMap, so that bean must be a HashMap.
     */
    protected Map<String, Object> getDefaultsMap(String defaultMapBeanId) {
        logger.entry(new Object[] {defaultMapBeanId});
        if (defaultMapBeanId == null) {
            return Constants.DATA_STORE_DEFAULTS_MAP;
        }
        Map<String, Object> map = (HashMap<String, Object>) applicationContext.getBean(defaultMapBeanId);
        if (map != null) {
            return map;
        }
        return Constants.DATA_STORE_DEFAULTS_MAP;
    }

	/**
	 * Excluded from JSON so that toJSONString, which serializes getters, does not build a store
	 * while logging. Each hash-map call constructs a new store, while the Aerospike branch may
	 * return the cached one.
	 */
	@Override
	@JsonIgnore
	public IDataStore getObject() {
		if (this.storeType == null) {
			throw new NullPointerException("StoreType is not configured.");
		}

		IDataStore store = null;

		switch (this.storeType) {
			case HashMap:
				// For example, with name "orders" and no explicit configuration, the store gets
				// "ordersConfig" with the factory TTL, resetTTLOnGet and storeType.
				store = new HashMapBasedDataStore(
						this.name, 
						this.dataStoreConfiguration != null ? this.dataStoreConfiguration : new DataStoreConfiguration(this.name + "Config", 
								this.timeToLiveSeconds, 
								this.resetTTLOnGet, 
								this.storeType), 
								this.keyType, this.dataStoreManager, this.loader);
				break;
			case Aerospike:
				store = aerospikeDataStore();
				break;
			case HashMapSerialized:
				store = new HashMapBasedSerializableDataStore(
						this.name, 
						this.dataStoreConfiguration != null ? this.dataStoreConfiguration : new DataStoreConfiguration(this.name + "Config", 
								this.timeToLiveSeconds, 
								this.resetTTLOnGet, 
								this.storeType), 
								this.keyType, this.dataStoreManager, this.loader);

				break;
	
			// Reached by any StoreType constant without its own case above.
			default:
				throw new F9RuntimeException("Unsupported store type: "+ this.storeType);
		}
		return store;
	}

	/**
	 * The early return skips all configuration below, so changes to the factory's properties made
	 * after the first build do not reach a store reused under the same name.
	 */
	private IDataStore aerospikeDataStore() {
		if(aeroStore != null && aeroStore.getName() != null && name != null && aeroStore.getName().equals(name))
			return aeroStore;
		
		// The connector is populated with setters first and only then autowired and initialized,
		// so its init callbacks see the final values.
		AerospikeConnector ac = new AerospikeConnector();
		ac.setAeroClient(this.aeroClient);
		ac.setName(this.name);
		
		// Namespace source: the entityUtil property "<name>.namespace" if present, else the configured namespace.
		String actualNamespace = entityUtil.getProperty(new StringBuilder(this.name).append(".namespace").toString(), this.namespace);
		// With neither an entityUtil property nor a configured namespace, setNamespace is not
		// called at all.
		if (actualNamespace != null) {
		    ac.setNamespace(actualNamespace);
		}

		ac.setStoreType(StoreType.Aerospike);
		ac.setTimeToLiveSeconds(this.timeToLiveSeconds);
		ac.setResetTTLOnGet(this.resetTTLOnGet);
		ac.setValueType(this.valueType);
		
		// If datastore configuration is set, use those values than defaults set in XML configuration file.
		if (this.dataStoreConfiguration != null) {
			// The configuration's TTL replaces the factory TTL unconditionally, while its name
			// replaces the connector name only when non-null.
			ac.setTimeToLiveSeconds(this.dataStoreConfiguration.getTimeToLiveSeconds());

			if (this.dataStoreConfiguration.getName() != null) {
				ac.setName(this.dataStoreConfiguration.getName());
			}
			
			ac.setResetTTLOnGet(this.dataStoreConfiguration.isResetTTLOnGet());
		}

		ac.setMaxRetries(this.maxRetries);
		ac.setSleepBetweenRetries(this.sleepBetweenRetries);
		
		ac.setNearCacheEnabled(this.nearCacheEnabled);
        ac.setNearCacheGetOpEnabled(this.nearCacheGetOpEnabled);

        // Relies on init having made nearCacheEnabled non-null. The near store has no loader and
        // uses the near TTL. The cleanup runs at twice that TTL: with the default 180 s, it first
        // fires after 360 s and then every 360 s. The task is scheduled only when the executor is
        // created, and it holds the near store built in that call.
        if (this.nearCacheEnabled.booleanValue()) {
			DataStoreConfiguration nearStoreConfig = new DataStoreConfiguration(this.name + "NearStoreConfig", nearStoreTimeToLiveSeconds, nearStoreResetTTLOnGet);
            HashMapBasedDataStore nearStore = new HashMapBasedDataStore(this.name + "NearStore", nearStoreConfig, this.keyType, this.dataStoreManager, null);
            if(localTTLCleanupService == null){	
            	localTTLCleanupService = asyncMonitor.createScheduledExecutorService(2, "ds-" + name);
            	localTTLCleanupService.scheduleAtFixedRate(new LocalTTLCleanupTask(nearStore), nearStoreTimeToLiveSeconds *2L, (nearStoreTimeToLiveSeconds *2L), TimeUnit.SECONDS);
            }
            ac.setNearCacheStore(nearStore);
		}
        
        ac.setReadWriteToOldStore(this.readWriteToOldStore);        
        ac.setUseSplitLogic(this.useSplitLogic);
        ac.setOldStoreName(this.oldStoreName);
        ac.setIgnoreSplitObjectErrors(this.ignoreSplitObjectErrors);
		
		// Autowiring injects the connector's dependencies before initializeBean applies
		// post-processors and init callbacks under the connector's class name.
		applicationContext.getAutowireCapableBeanFactory().autowireBean(ac);
		applicationContext.getAutowireCapableBeanFactory().initializeBean(ac, AerospikeConnector.class.getName());


		// The entityUtil property "<name>.getAllStrategy" takes precedence over the configured
		// getAllStrategy.
		String actualGetAllStrategy = entityUtil.getProperty(this.name + ".getAllStrategy", this.getAllStrategy);
		aeroStore = new AerospikeDataStore(this.name, ac, this.keyType, this.dataStoreManager, this.loader, AerospikeGetAllStrategyProvider.get(actualGetAllStrategy));

		return aeroStore;
	}

	@Override
	public Class<?> getObjectType() {
		return IDataStore.class;
	}

	/**
	 * getBean throws if no bean with this id exists.
	 */
	private DataStoreManager getPlatformDataStoreManager() {
		return (DataStoreManager) applicationContext.getBean("platformDataStoreManager");
	}

	public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public Class<?> getKeyType() {
		return keyType;
	}

	public void setKeyType(Class<?> keyType) {
		this.keyType = keyType;
	}

	public DataStoreConfiguration getDataStoreConfiguration() {
        return dataStoreConfiguration;
    }

    public void setDataStoreConfiguration(DataStoreConfiguration dataStoreConfiguration) {
        this.dataStoreConfiguration = dataStoreConfiguration;
    }

    public DataStoreManager getDataStoreManager() {
		return dataStoreManager;
	}

	public void setDataStoreManager(DataStoreManager dataStoreManager) {
		this.dataStoreManager = dataStoreManager;
	}

	public IDataLoader getLoader() {
		return this.loader;
	}

	public void setLoader(IDataLoader loader) {
		this.loader = loader;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class<?> getValueType() {
        return valueType;
    }

    public void setValueType(Class<?> valueType) {
        this.valueType = valueType;
    }

    public IDataStore getNearCacheStore() {
        return nearCacheStore;
    }

    public void setNearCacheStore(IDataStore nearCacheStore) {
        this.nearCacheStore = nearCacheStore;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public void setStoreType(StoreType storeType) {
        this.storeType = storeType;
    }

    public Integer getTimeToLiveSeconds() {
        return timeToLiveSeconds;
    }

    public void setTimeToLiveSeconds(Integer timeToLiveSeconds) {
        this.timeToLiveSeconds = timeToLiveSeconds;
    }

    public Boolean getResetTTLOnGet() {
        return resetTTLOnGet;
    }

    public void setResetTTLOnGet(Boolean resetTTLOnGet) {
        this.resetTTLOnGet = resetTTLOnGet;
    }

    public Integer getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(Integer maxRetries) {
        this.maxRetries = maxRetries;
    }

    public Integer getSleepBetweenRetries() {
        return sleepBetweenRetries;
    }

    public void setSleepBetweenRetries(Integer sleepBetweenRetries) {
        this.sleepBetweenRetries = sleepBetweenRetries;
    }

    public Boolean getNearCacheEnabled() {
        return nearCacheEnabled;
    }

    public void setNearCacheEnabled(Boolean nearCacheEnabled) {
        this.nearCacheEnabled = nearCacheEnabled;
    }

    public Boolean getNearCacheGetOpEnabled() {
        return nearCacheGetOpEnabled;
    }

    public void setNearCacheGetOpEnabled(Boolean nearCacheGetOpEnabled) {
        this.nearCacheGetOpEnabled = nearCacheGetOpEnabled;
    }

    public Integer getNearStoreTimeToLiveSeconds() {
        return nearStoreTimeToLiveSeconds;
    }

    public void setNearStoreTimeToLiveSeconds(Integer nearStoreTimeToLiveSeconds) {
        this.nearStoreTimeToLiveSeconds = nearStoreTimeToLiveSeconds;
    }

    public Boolean getNearStoreResetTTLOnGet() {
        return nearStoreResetTTLOnGet;
    }

    public void setNearStoreResetTTLOnGet(Boolean nearStoreResetTTLOnGet) {
        this.nearStoreResetTTLOnGet = nearStoreResetTTLOnGet;
    }

    public String getGetAllStrategy() {
        return getAllStrategy;
    }

    public void setGetAllStrategy(String getAllStrategy) {
        this.getAllStrategy = getAllStrategy;
    }

    public AeroClient getAeroClient() {
        return aeroClient;
    }

    public void setAeroClient(AeroClient aeroClient) {
        this.aeroClient = aeroClient;
    }

    /**
     * Always true, whatever setSingleton stored, so Spring caches the first object getObject
     * returns.
     */
    @Override
	public boolean isSingleton() {
		return true;
	}

	public String toJSONString() {
		return this.toJSONString(false);
	}

	/**
	 * Jackson writes the factory through its getters. FAIL_ON_EMPTY_BEANS is disabled so that
	 * property values without serializable getters do not raise an error. On an IOException the
	 * plain toString is returned instead of failing the caller.
	 */
	public String toJSONString(boolean prettyPrint) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);

		try {

			return (prettyPrint ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this) : mapper.writeValueAsString(this));

		} catch (IOException e) {
			return this.toString(); // return the best you can.
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public void setUseSplitLogic(Boolean useSplitLogic) {
		this.useSplitLogic = useSplitLogic;
	}

	public void setReadWriteToOldStore(Boolean readWriteToOldStore) {
		this.readWriteToOldStore = readWriteToOldStore;
	}

	public void setOldStoreName(String oldStoreName) {
		this.oldStoreName = oldStoreName;
	}

	public void setIgnoreSplitObjectErrors(Boolean ignoreSplitObjectErrors) {
		this.ignoreSplitObjectErrors = ignoreSplitObjectErrors;
	}

	/**
	 * Non-static inner class so it can use the factory's logger. The scheduled executor runs it
	 * repeatedly at the near-store cleanup interval.
	 */
	public class LocalTTLCleanupTask implements Runnable {
		IDataStore store;
		public LocalTTLCleanupTask(IDataStore store){
			this.store = store;
			if(store != null){
				logger.entry(new Object[] {"LocalTTLCleanupTask store:" + store.getName()});
			} else {
				logger.entry(new Object[] {"LocalTTLCleanupTask NO Store"});
			}
		}
		@Override
		public void run() {
			logger.entry(new Object[] {"LocalTTLCleanupTask.run store:" + store});
			// Only HashMapBasedDataStore exposes runTTLCleanup; any other store makes the run a
			// no-op.
			if (store != null && store instanceof HashMapBasedDataStore) {
				try {
					logger.entry(new Object[] {"LocalTTLCleanupTask.run store:" + store.getName()});
					((HashMapBasedDataStore)store).runTTLCleanup();
				}catch (Exception e) {
					logger.catching(e);
				}
			}
		}

	}
	
}
