/*
 * Holds shared constants: cluster names with their slash-prefixed paths, second counts built from
 * one another, message and key strings, and data store settings. The data store property name sets
 * and the defaults map are built in static initializers and published only through unmodifiable
 * wrappers, so any attempt to add or remove through them throws UnsupportedOperationException. The
 * second and third property sets start as copies of the base set, so a name added to the base set
 * appears in all three.
 */
package com.syratec.svc.base.util;

import com.syratec.core.data.StoreType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.util.Strings;

public class Constants {
    public static final String STR_CLUSTER = "strsvcs";
    /**
     * Each path is its cluster name with a leading slash, here "/strsvcs".
     */
    public static final String STR_CLUSTER_PATH = "/" + STR_CLUSTER;
    public static final String APP_CLUSTER = "appsvcs";
    public static final String APP_CLUSTER_PATH = "/" + APP_CLUSTER;
    public static final String VCC_CLUSTER = "vccsvcs";
    public static final String VCC_CLUSTER_PATH = "/" + VCC_CLUSTER;
    public static final String CLIENTS_CLUSTER = "clients";
    public static final String CLIENTS_CLUSTER_PATH = "/" + CLIENTS_CLUSTER;

    public static final int SECONDS_IN_MINUTE = 60;
    /**
     * 60 * 60 = 3600 seconds; the day below is 24 * 3600 = 86400.
     */
    public static final int SECONDS_IN_HOUR = 60 * SECONDS_IN_MINUTE;
    public static final int SECONDS_IN_DAY = 24 * SECONDS_IN_HOUR;

    /**
     * 64 * 1024 - 1 = 65535.
     */
    public static final int DB_TEXT_LENGTH_LIMIT = 64 * 1024 - 1;

    public static final String ERROR = "[ERROR] ";
    public static final String ERROR_RESPONSE = "[ERROR_RESPONSE] ";
    public static final String HTTP_STATUS_CODE = "httpStatusCode";
    /**
     * Taken from the log4j Strings class, which holds the platform line separator.
     */
    public static final String LINE_SEPARATOR = Strings.LINE_SEPARATOR;

    public static final String USER_NOT_LOGGED_IN = "User is not logged in.";
    public static final String USER_DOES_NOT_HAVE_PERMISSION = "User does not have permission";

    /**
     * Private so the class is used only through its static members.
     */
    private Constants() {
    }

    /**
     * Property names recognized for each kind of data store.
     * 
     *  ** do not modify names if you are not sure which property name for which data store manager**
     */
    public final static Set<String> BASE_DATA_STORE_PROPERTIES;
    /**
     * Both fields are final and assigned exactly once in the static block below, as is the base
     * set field above.
     */
    public final static Set<String> HASHMAP_DATA_STORE_PROPERTIES;
    public final static Set<String> AEROSPIKE_DATA_STORE_PROPERTIES;
    
    static {
        // Filled as a mutable set first; after it is wrapped it is never changed again, so the
        // unmodifiable view keeps these seven names.
        Set<String> baseProperties = new HashSet<String>();
        baseProperties.add("keyType");
        baseProperties.add("dataStoreConfiguration");
        baseProperties.add("dataStoreManager");
        baseProperties.add("name");
        baseProperties.add("timeToLiveSeconds");
        baseProperties.add("loader");
        baseProperties.add("resetTTLOnGet");
        BASE_DATA_STORE_PROPERTIES = Collections.unmodifiableSet(baseProperties);

        // Copied with no additions, so it holds the same seven names as the base set but is a
        // distinct set instance.
        Set<String> hashMapProperties = new HashSet<String>(baseProperties);
        HASHMAP_DATA_STORE_PROPERTIES = Collections.unmodifiableSet(hashMapProperties);
        
        // Copies the seven base names and adds eight more, for fifteen in all.
        Set<String> aerospikeProperties = new HashSet<String>(baseProperties);
        aerospikeProperties.add("valueType");
        aerospikeProperties.add("maxRetries");
        aerospikeProperties.add("sleepBetweenRetries");
        aerospikeProperties.add("nearCacheEnabled");
        aerospikeProperties.add("nearCacheStore");
        aerospikeProperties.add("aeroConnector");
        aerospikeProperties.add("nearStoreTimeToLiveSeconds");
        aerospikeProperties.add("nearStoreResetTTLOnGet");
        AEROSPIKE_DATA_STORE_PROPERTIES = Collections.unmodifiableSet(aerospikeProperties);
        
    }
    
    /**
     * Ids of the bean definitions of platform specific data store manager and map type.
     */
    public static final String PLATFORM_DATA_STORE_MANAGER_BEAN_ID = "platformDataStoreManager";
    public static final String INMEMORY_DATA_STORE_DEFAULTS_MAP = "inMemoryDataStoreDefaultsMap";
    public static final String PLATFORM_DATA_STORE_DEFAULTS_MAP = "platformDataStoreDefaultsMap";
    
   /**
    * Default values of data store properties.
    */
    public static final Map<String,Object> DATA_STORE_DEFAULTS_MAP;
    static {
        // Keys are property names; values are boxed defaults, and the storeType entry holds the
        // StoreType.HashMap enum value rather than a number or flag.
        final Map<String, Object> defaults = new HashMap<String, Object>();
        // 300 seconds is five minutes; the near store default below is 180 seconds, three minutes.
        defaults.put("timeToLiveSeconds", new Integer(300));
        defaults.put("maxRetries", new Integer(3));
        defaults.put("sleepBetweenRetries", new Integer(1000));
        defaults.put("nearStoreTimeToLiveSeconds", new Integer(180));
        defaults.put("resetTTLOnGet", new Boolean(false));
        defaults.put("nearCacheEnabled", new Boolean(false));
        defaults.put("nearStoreResetTTLOnGet", new Boolean(false));
        defaults.put("storeType", StoreType.HashMap);
        // Wrapped once all eight entries are in; the local map goes out of scope, so the wrapper
        // is the only reference left.
        DATA_STORE_DEFAULTS_MAP = Collections.unmodifiableMap(defaults);
    }

    public static final String COOKIE_INT_AUTHORIZATION = "Integration-Authorization";
    public static final String COOKIE_INT_TENANT_ID = "Integration-TenantId";
    public static final String DEFAULT_APP_KEY = "F9";

    public static final String DATA_STORE_OPTION = "DataStoreOption";

    public static final String SERVICE_MIGRATED_RETRY_REQUEST_TEXT = "Service migrated please retry your request.";

    public static final int F9_EXCEPTION_HTTP_STATUS_CODE = 435;

    public static final String CUSTOMER_DB_NAME = "customerDB-databaseName";
    public static final String CUSTOMER_DB_DATA_SOURCE_NAME = "customerDB-dataSourceName";

    public static final String SCC_TENANT_ID_ATTRIBUTE = "scc-tenantId";

    public static final String USER_DATA_KEY = "userData";
    public static final String DOMAIN_ID = "domainId";
    public static final String EXPIRED = "expired";
    public static final String REASON = "reason";

    public static final long DOMAIN_MIGRATED_FORCE_RELOAD_EVENT_ID = 1002L;
    public static final long DOMAIN_MIGRATED_RETRY_REQUEST_EVENT_ID = 1005L;
    public static final String PONG = "pong";

    public static final String DOMAIN_MIGRATED_FORCE_RELOAD_EVENT_MESSAGE = "Domain Migrated, please use Metadata in payload to reload client.";
    public static final String DOMAIN_MIGRATED_FORCE_RELOAD_EVENT_MESSAGE_BREAK_LOOP = "Domain Migrated, please use MetadataAPI to reload client.";

    public static final String WAIT_FOR_DB_REPLICATION_DELAY_CONFIG = "WAIT_FOR_DB_REPLICATION_DELAY_CONFIG";

    public static final String AGENT_SESSION_ATTRIBUTE_DOMAIN_ID = "DomainId";
    public static final String AGENT_SESSION_ATTRIBUTE_DOMAIN_NAME = "DomainName";
    public static final String AGENT_SESSION_ATTRIBUTE_LOCALE = "Locale";

    public static final String IGNORE_TEXT_DATA = "ignoreTextData";

    /**
     * 5 * 60 = 300 seconds, autoboxed to an Integer.
     */
    public static final Integer DEFAULT_RECONNECTION_TIME_SECONDS = 5 * SECONDS_IN_MINUTE;

    // Default database encoding
    public static final String DEFAULT_DB_CHAR_ENCODING = "utf8";
    public static final String LEGACY_DB_CHAR_ENCODING = "latin1";

    public static final String ALLOW_JMS_CONNECTION_CREATION = "ALLOW_JMS_CONNECTION_CREATION";

    public static final String ANON_LOGIN_POLICY = "anon.login.policy";

    /**
     * Written as a literal, but it begins with the same text as APP_CLUSTER_PATH.
     */
    public static final String WS_PATH = "/appsvcs/ws";
    public static final String SWS_PATH = "/supsvcs/sws";
}
