/*
 * Resolves third-party client logging settings for a domain and user: a logging level, a proxy URL
 * and a decrypted access token. Each value is cached in a two-key data store with a
 * timestamp-based expiry. Reads go through getSettting, which checks the cache, takes a per-key
 * local lock on a miss, re-checks, then loads from the database using the loader picked by the
 * key1 prefix (G-, D- or U-) and writes the result back. Flags from the global, domain and user
 * levels are converted from database codes to ENABLED, DISABLED or TRACE and merged by
 * getThirdPartyFlag. The invalidateAndUpdate methods push changed values into the cache under a
 * separate lock. initialize must run first so the TTL fields are set; while they are 0, global,
 * user and domain-flag entries read as expired.
 */
package com.syratec.svc.settings;

import com.syratec.core.app.SessionHolder;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.LockUtils;
import com.syratec.foundation.lock.local.ILocalLockFactory;
import com.syratec.foundation.lock.local.LocalLockType;
import com.syratec.freedom.Encrypter;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.util.QueryUtils;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

public class ClientSettingsServiceHelper implements IBeanInitProcessor {

    private static final ILogger LOG = Log4jLogger.build(ClientSettingsServiceHelper.class);

    /**
     * Property key read on each domain-level token or URL lookup; when it is false, domains always
     * get the global token and URL, and when it is absent it defaults to true.
     */
    public static final String DOMAIN_LEVEL_LOGGING_PROJECT_ENABLED = "five9.third-party.domain.logging-project.enabled";
    /**
     * Property key for the TTL, in seconds, of domain-level token and URL entries; it is read
     * again on every expiry check and falls back to the general TTL.
     */
    public static final String LOGGING_PROJECT_CACHE_TTL_SECONDS = "logging-project.cache.ttl.seconds";
    /**
     * Used as the data-store key2, as the property name inside Settings, as the response name, and
     * as the database column read in getLoggingRecordValuesFromDB.
     */
    public static final String CACHE_THIRD_PARTY_CLIENT_URL_KEY = "client_proxy_url";
    public static final String DB_GLOBAL_LOGGING_LEVEL_KEY = "five9.third-party.client-logging.enabled";

    /**
     * Cache key2 and property name for level flags at all three levels, while
     * RESPONSE_LOGGING_LEVEL_KEY names the same value in the map returned to callers.
     */
    public static final String CACHE_LOGGING_LEVEL_KEY = "tp_logging";
    public static final String RESPONSE_LOGGING_LEVEL_KEY = "third_party_logging";
    
    /**
     * Cache key for the encrypted token; ACCESS_TOKEN_KEY below is both the database column name
     * and the key in the returned settings map.
     */
    public static final String CACHE_ACCESS_TOKEN_KEY = "tp-accesstoken";
    public static final String ACCESS_TOKEN_KEY = "access_token";
    
    /**
     * Sentinel stored as the URL when no row supplies one, meaning "use the global URL";
     * getThirdPartyClientLoggingUrl turns it into an empty string rather than returning it.
     */
    public static final String USE_GLOBAL = "global";
    
    /**
     * key1 prefixes; getSettting and getTTLInMs choose their loader and TTL by these prefixes, so
     * every key1 must start with one of them.
     */
    public static final String GLOBAL_LEVEL = "G-";
    public static final String DOMAIN_LEVEL = "D-";
    public static final String USER_LEVEL = "U-";
    
    
    private static final String ENABLED = "ENABLED";
    private static final String DISABLED = "DISABLED";
    private static final String TRACE = "TRACE";
    private static final String DEFAULT_GLOBAL_LOGGING_LEVEL = DISABLED;


    /**
     * Default TTL of 300 seconds, used when no configuration value is found.
     */
    private static final long SETTINGS_TTL_SECONDS = 5 * 60;

    @Resource(name="localLockFactory")
    private ILocalLockFactory localLockFactory;

    @Resource(name="sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;
    
    @Resource(name="loadPropertyValueQuery")
    private Query loadPropertyValueQuery;
    

    @Resource(name = "loadDomainLogLevelQuery")
    private Query loadDomainLogLevelQuery;

    @Resource(name = "loadUserLogLevelQuery")
    private Query loadUserLogLevelQuery;

    @Resource(name = "loadThirdPartyLoggingProject")
    private Query loadThirdPartyLoggingProject;

    @Resource(name = "loadThirdPartyLoggingProjectByDomainProvider")
    private Query loadThirdPartyLoggingProjectByDomainProvider;

    @Resource(name = "loadThirdPartyLoggingProjectByDomain")
    private Query loadThirdPartyLoggingProjectByDomain;

    @Resource(name="entityUtil")
    private EntityUtil entityUtil;

    @Resource(name="clientSettingsDataStore")
    private IComboKeyDataStore clientSettingsDataStore;

    /**
     * Both TTLs are in milliseconds and are only assigned in initialize.
     */
    private long ttlInMillis;
    private long userTtlInMillis;

    /**
     * The user TTL defaults to the general TTL, so with neither property set both become 300 s,
     * which is 300000 ms; with only the general one set to 60, both become 60000 ms.
     */
    @Override
    public void initialize() {
        LOG.info("initialize()");

        long ttlInSeconds = SETTINGS_TTL_SECONDS;
        long userTtlInSeconds = SETTINGS_TTL_SECONDS;
        if(entityUtil != null) {
            ttlInSeconds = entityUtil.getLong("client.settings.cache.ttl.seconds", SETTINGS_TTL_SECONDS);
            userTtlInSeconds = entityUtil.getLong("client.settings.user.cache.ttl.seconds", ttlInSeconds);
        }

        LOG.info("client.settings.cache.ttl.seconds = {}, client.settings.user.cache.ttl.seconds = {}", ttlInSeconds, userTtlInSeconds);
        this.ttlInMillis = ttlInSeconds * 1000;
        this.userTtlInMillis = userTtlInSeconds * 1000;
    }

    public Map<String, String> getClientSettings() {
        return getLogLevelSettings();
    }

    // Resolves the settings for the domain and user of the current session
    public Map<String, String> getLogLevelSettings() {
    	
    	LOG.info("getLogLevelSettings()");
        
        // Needs a current session with a user; the ids are taken from it and handed to the
        // explicit overload.
        final String domainId = SessionHolder.getSession().getDomainId();
        final String userId = SessionHolder.getSession().getUser().getId();

       return getLogLevelSettings(domainId,userId);
    }

    /**
     * Calls the flag resolution twice, once directly and once inside the token lookup; the second
     * call is normally answered from the cache filled by the first.
     */
    public Map<String, String> getLogLevelSettings(final String domainId, final String userId) {
    	LOG.info("getLogLevelSettings(domainId='<>', userId='<>')", domainId, userId);
        final Map<String, String> clientSettings = new HashMap<>();
        clientSettings.put(RESPONSE_LOGGING_LEVEL_KEY, getThirdPartyClientLoggingFlag(domainId, userId));
        clientSettings.put(ACCESS_TOKEN_KEY, getThirdPartyLoggingAccessToken(domainId, userId, true));
        // the access token is not logged
        LOG.info("getLogLevelSettings returns logging level '<>'", clientSettings.get(RESPONSE_LOGGING_LEVEL_KEY));
        return clientSettings;
    }

    /**
     * Returns the decrypted token, or an empty string when the resolved level is DISABLED or no
     * token is cached or stored; the cache and database hold the encrypted form.
     */
    public String getThirdPartyLoggingAccessToken(final String domainId, final String userId, final boolean applyLogLevelCheck) {

        if (applyLogLevelCheck) {
            String logLevel = getThirdPartyClientLoggingFlag(domainId, userId);
            if (logLevel.equalsIgnoreCase(DISABLED)) {
                LOG.debug("third-party log level is disabled. returning empty access token");
                return "";
            }
        }

        // get the domain level logging project token if the flag is enabled
        String key1;
        String accessToken;

        // The domain token is used only when it is non-empty; an empty domain entry, which is what
        // gets cached when no row has a token, falls through to the global token.
        if(!Strings.isNullOrEmpty(domainId) && isDomainLevelLoggingProjectEnabled()) {
            key1 = getDomainLevelDataStoreKey(domainId);
            accessToken = getSettting(key1 , CACHE_ACCESS_TOKEN_KEY, CACHE_ACCESS_TOKEN_KEY, domainId);
            // if token is not null return the value
            if(!Strings.isNullOrEmpty(accessToken)) {
                return Encrypter.decrypt(accessToken);
            }
        }
        // get the global level logging project token
        key1 = getGlobalLevelDataStoreKey();
        accessToken = getSettting(key1 , CACHE_ACCESS_TOKEN_KEY, CACHE_ACCESS_TOKEN_KEY, "");
        if (!Strings.isNullOrEmpty(accessToken)) {
            return Encrypter.decrypt(accessToken);
        } else {
            LOG.warn("Null or empty thirtd-party access token");
        }

        return "";
    }

    /**
     * The global flag is checked first, and when it is empty or DISABLED the domain and user flags
     * are never loaded, which avoids their database queries.
     */
    public String getThirdPartyClientLoggingFlag(final String domainId, final String userId) {
    	LOG.info("getThirdPartyClientLoggingFlag(domainId='<>', userId='<>')", domainId, userId);
    	//always get global level
        String globalLoggingFlag = getGlobalThirdPartyClientLoggingFlag();

        if (Strings.isNullOrEmpty(globalLoggingFlag) || globalLoggingFlag.equalsIgnoreCase(DISABLED)) {
            LOG.debug("third party client logging globalLoggingFlag value = " + DISABLED, globalLoggingFlag);
            //short circuit - just return disabled if globalLoggingFlag returns null or is equal to disabled
            return LOG.infoExit("getThirdPartyClientLoggingFlag returns '<>'", DISABLED);
        }
        
        //get domain level
        String domainLoggingFlag = "";
        // An empty or null id leaves the flag empty, which getThirdPartyFlag treats as "inherit
        // from the level above".
        if (!Strings.isNullOrEmpty(domainId)) {
            domainLoggingFlag = getThirdPartyClientLoggingFlagByDomainId(domainId);
        }
        
        //get user level
        String userLoggingFlag = "";
        if (!Strings.isNullOrEmpty(userId)) {
            userLoggingFlag = getThirdPartyClientLoggingFlagByUserId(userId);
        }

        LOG.info("third party client logging globalLoggingFlag value = {}, domainLoggingFlag = {}, userLoggingFlag= {},for domainId={} user = {} from db",
        		globalLoggingFlag, domainLoggingFlag, userLoggingFlag, domainId, userId);
        return LOG.infoExit("getThirdPartyClientLoggingFlag returns '<>'", getThirdPartyFlag(globalLoggingFlag, domainLoggingFlag, userLoggingFlag));
    }

    // when 'applyLogLevelCheck' is false the url is returned even when logging is disabled
    public String getThirdPartyClientLoggingUrl(final String domainId, final String userId, final boolean applyLogLevelCheck) {
    	LOG.info("getThirdPartyClientLoggingUrl(domainId='<>', userId='<>', applyLogLevelCheck='<>')", domainId, userId, applyLogLevelCheck);
        // Unlike the token, a non-null domain URL other than the sentinel is returned as-is, even
        // when it is empty after trimming, so the global URL is then not consulted.
        if (applyLogLevelCheck) {
            String logLevel = getThirdPartyClientLoggingFlag(domainId, userId);
            if (logLevel.equalsIgnoreCase(DISABLED)) {
                LOG.debug("third-party log level is disabled. returning empty client url");
                return LOG.infoExit("getThirdPartyClientLoggingUrl returns '<>'", "");
            }
        }

        // get the domain level logging project url if the flag is enabled
        String key1;
        String proxyUrl;

        if(!Strings.isNullOrEmpty(domainId) && isDomainLevelLoggingProjectEnabled()) {
            key1 = getDomainLevelDataStoreKey(domainId);
            proxyUrl = getSettting(key1, CACHE_THIRD_PARTY_CLIENT_URL_KEY, CACHE_THIRD_PARTY_CLIENT_URL_KEY, domainId);
            // if a value is defined return the value
            if(proxyUrl != null && !USE_GLOBAL.equalsIgnoreCase(proxyUrl)) {
                return LOG.infoExit("getThirdPartyClientLoggingUrl returns '<>'", proxyUrl);
            }
        }
        // get the global level logging project url
        key1 = getGlobalLevelDataStoreKey();
        proxyUrl = getSettting(key1, CACHE_THIRD_PARTY_CLIENT_URL_KEY, CACHE_THIRD_PARTY_CLIENT_URL_KEY, "");

        // The global entry holds the sentinel when the global query returned no URL; it is mapped
        // to an empty string for callers.
        if (USE_GLOBAL.equalsIgnoreCase(proxyUrl)) {
            proxyUrl = "";
        }
        return LOG.infoExit("getThirdPartyClientLoggingUrl returns '<>'", proxyUrl);
    }

    /**
     *  Precedence (empty domain flag falls back to global, empty user flag falls back to domain)
     *  Global Disabled = disabled
     *  Domain Disabled = disabled, unless user trace
     *  Otherwise
     *        User enabled = enabled
     *        User disabled = disabled
     *        User trace = trace
     */
    public String getThirdPartyFlag (String globalLoggingFlag, String domainLoggingFlag, String userLoggingFlag) {
    	LOG.info("getThirdPartyFlag(globalLoggingFlag='<>', domainLoggingFlag='<>', userLoggingFlag='<>')", globalLoggingFlag, domainLoggingFlag, userLoggingFlag);
        // don't perform tons of conditionals below
        if (Strings.isNullOrEmpty(globalLoggingFlag)) {
            globalLoggingFlag = DISABLED;
        }
        if (Strings.isNullOrEmpty(domainLoggingFlag)) {
            domainLoggingFlag = globalLoggingFlag;
        }
        if (Strings.isNullOrEmpty(userLoggingFlag)) {
            userLoggingFlag = domainLoggingFlag;
        }

        if (globalLoggingFlag.equalsIgnoreCase(DISABLED)) {
            return LOG.infoExit("getThirdPartyFlag returns '<>'", DISABLED);
        }
        if (domainLoggingFlag.equalsIgnoreCase(DISABLED) && !userLoggingFlag.equalsIgnoreCase(TRACE)) {
            return LOG.infoExit("getThirdPartyFlag returns '<>'", DISABLED);
        }
        // everything has been checked and still have conflict; user takes priority
        if (userLoggingFlag.equalsIgnoreCase(TRACE)) {
            return LOG.infoExit("getThirdPartyFlag returns '<>'",TRACE);
        }
        if (userLoggingFlag.equalsIgnoreCase(DISABLED)) {
            return LOG.infoExit("getThirdPartyFlag returns '<>'",DISABLED);
        }
        return LOG.infoExit("getThirdPartyFlag returns '<>'",ENABLED);
    }


    // *************************************************** update cache methods ********************************************

    public void invalidateAndUpdateDomainLogLevel(String domainId , String logValue) {
        LOG.info("invalidateAndUpdateDomainLogLevel(domainId='<>', logValue='<>')", domainId, logValue);
        LOG.info("third party domain client logging refreshed flag value = {} for domainId = {}", logValue, domainId);
        // Expects the database codes "0" or "1"; anything else, including the empty string,
        // converts to "", which readers treat as inheriting the global flag.
        logValue = (!Strings.isNullOrEmpty(logValue)) ?  logValue : "";
        logValue = convertDomainDBFlag(logValue);
        String key1 = getDomainLevelDataStoreKey(domainId);
        invalidateAndUpdate(key1, CACHE_LOGGING_LEVEL_KEY, CACHE_LOGGING_LEVEL_KEY, domainId, logValue);
    }


    // stores the value in cache with key1='G-GLOBAL' and key2 = 'tp-accesstoken'
    public void invalidateAndUpdateAccessToken(String newValue, String oldValue) {
    	LOG.info("invalidateAndUpdateAccessToken()");
    	
        LOG.info("third party user client access token changed");
        newValue = (!Strings.isNullOrEmpty(newValue)) ? newValue : "";

        String key1 = getGlobalLevelDataStoreKey();
        oldValue = (!Strings.isNullOrEmpty(oldValue)) ? oldValue : "";
        // Acts as a compare-and-set. With cache "a", old "a" and new "b", the cache is updated.
        // With cache "c" and old "a", the update is skipped because the cache already moved on. A
        // missing or expired entry is always updated.
        Settings settings = getSettingsFromDataStore(key1, CACHE_ACCESS_TOKEN_KEY);
        // check current value in the cache with the old value, and invalidate and update only if they are same
        if (settings != null) {
            String currentValue = getSettingValue(settings, key1, CACHE_ACCESS_TOKEN_KEY);
            // current value has not expired and is not the old value that was persisted so do not update tha cache
            if ((currentValue != null) && (!currentValue.equals(oldValue) || currentValue.equals(newValue))) {
                LOG.info("Value is already updated for key1 = {}, key2 = {}", key1, CACHE_ACCESS_TOKEN_KEY);
                return;
            }
        }
        // invalidate and update
        invalidateAndUpdate(key1, CACHE_ACCESS_TOKEN_KEY, CACHE_ACCESS_TOKEN_KEY, null, newValue);

    }


    // stores the value in cache with key1='G-GLOBAL' and key2 = 'client_proxy_url'
    public void invalidateAndUpdateProxyUrl(String newValue, String oldValue) {
    	LOG.info("invalidateAndUpdateProxyUrl(newValue='<>', oldValue='<>')", newValue, oldValue);
        LOG.info("third party logging proxy url changed");
        newValue = (!Strings.isNullOrEmpty(newValue)) ? newValue : "";

        String key1 = getGlobalLevelDataStoreKey();
        oldValue = (!Strings.isNullOrEmpty(oldValue)) ? oldValue : "";
        // Same compare-and-set rule as the token: a live cached URL that differs from oldValue, or
        // already equals newValue, is left alone.
        Settings settings = getSettingsFromDataStore(key1, CACHE_THIRD_PARTY_CLIENT_URL_KEY);
        // check current value in the cache with the old value, and invalidate and update only if they are same
        if (settings != null) {
            String currentValue = getSettingValue(settings, key1, CACHE_THIRD_PARTY_CLIENT_URL_KEY);
            // current value has not expired and is not the old value that was persisted so do not update tha cache
            if ((currentValue != null) && (!currentValue.equals(oldValue) || currentValue.equals(newValue))) {
                LOG.info("Value is already updated for key1 = {}, key2 = {}", key1, CACHE_THIRD_PARTY_CLIENT_URL_KEY);
                return;
            }
        }
        // invalidate and update
        invalidateAndUpdate(key1, CACHE_THIRD_PARTY_CLIENT_URL_KEY, CACHE_THIRD_PARTY_CLIENT_URL_KEY,null, newValue);
    }



    public void invalidateAndUpdateGlobalLogLevel(String logValue) {
        LOG.info("invalidateAndUpdateGlobalLogLevel(logValue='<>')", logValue);
        LOG.info("global third party client logging flag refreshed value = {}", logValue);
        logValue = (!Strings.isNullOrEmpty(logValue)) ?  logValue : "";
        // Accepts "true" or "ENABLED" in any case, or "1"; every other value, including empty,
        // becomes DISABLED.
        logValue = convertGlobalDBFlag(logValue);
        String key1 = getGlobalLevelDataStoreKey();
        invalidateAndUpdate(key1, CACHE_LOGGING_LEVEL_KEY, CACHE_LOGGING_LEVEL_KEY, null, logValue);
    }

    public void invalidateAndUpdateUserLogLevel(String userId, String logValue) {
    	LOG.info("invalidateAndUpdateUserLogLevel(userId='<>', logValue='<>')", userId, logValue);

        LOG.info("third party user client logging refreshed flag value = {} for userId = {}", logValue, userId);

        logValue = (!Strings.isNullOrEmpty(logValue)) ?  logValue : "";
        // Codes "0", "1" and "2" map to DISABLED, ENABLED and TRACE; anything else becomes "",
        // which inherits the domain flag.
        logValue = convertUserDBFlag(logValue);
        String key1 = getUserLevelDataStoreKey(userId);
        invalidateAndUpdate(key1, CACHE_LOGGING_LEVEL_KEY, CACHE_LOGGING_LEVEL_KEY, userId,logValue);
    }

    public void invalidateUserLogLevel(String userId) {
    	LOG.info("invalidateUserLogLevel(userId='<>')", userId);
    	
        String key1 = getUserLevelDataStoreKey(userId);
        // Removes the entry without taking a lock, so the next read misses and reloads the user
        // flag from the database.
        clientSettingsDataStore.remove(key1, CACHE_LOGGING_LEVEL_KEY);
    }


    // *************************************************** private methods ********************************************

    private String getSettting(String key1, String key2, String propKey, String id) {
        // Uses double-checked loading: a cache hit returns without locking, and the lock is taken
        // only on a miss or expiry, then released in the finally block.
        String setting = getFromDataStore(key1, key2, propKey);
        if (setting != null) {
            return setting;
        }
        // The token and URL share one lock per key1, because a single database load fills both of
        // their entries.
        IF9Lock lock = localLockFactory.getLock(getLockKey(key1, key2), LocalLockType.GENERIC);
        LockUtils.lockOrThrow(lock);

        try {
            // Checked again under the lock, because another thread may have loaded and cached the
            // value while this one waited.
            setting = getFromDataStore(key1, key2, propKey);
            if(setting != null) return setting;
            boolean notFound = false;
            if (key1.startsWith(GLOBAL_LEVEL)) {
                // Global token and URL lookups pass an empty id, which makes the loader use the
                // unscoped project query.
                if (propKey.equals(CACHE_ACCESS_TOKEN_KEY) || propKey.equals(CACHE_THIRD_PARTY_CLIENT_URL_KEY)) {
                    setting = getLoggingRecordValuesFromDBAndUpdateCache("", key1, key2, propKey);
                } else if (propKey.equals(CACHE_LOGGING_LEVEL_KEY)) {
                    setting = getGlobalLoggingFlagFromDBAndUpdateCache(key1, key2, propKey);
                } else {
                    notFound = true;
                }
            } else if (key1.startsWith(DOMAIN_LEVEL)) {
                if (propKey.equals(CACHE_ACCESS_TOKEN_KEY) || propKey.equals(CACHE_THIRD_PARTY_CLIENT_URL_KEY)) {
                    setting = getLoggingRecordValuesFromDBAndUpdateCache(id, key1, key2, propKey);
                } else if (propKey.equals(CACHE_LOGGING_LEVEL_KEY)) {
                    setting = getDomainLoggingFlagFromDBAndUpdateCache(id, key1, key2,propKey);
                } else {
                    notFound = true;
                }
            } else if (key1.startsWith(USER_LEVEL)) {
                // User-level keys only carry a log level; a token or URL request for a U- key
                // returns "". A key1 with none of the three prefixes leaves setting null and
                // returns null.
                if (propKey.equals(CACHE_LOGGING_LEVEL_KEY)) {
                    setting = getUserLoggingFlagFromDBAndUpdateCache(id, key1, key2, propKey);
                } else {
                	notFound = true;
                }
            }
            if (notFound) {
                LOG.warn("invalid propKey = {}", propKey);
                return "";
            }
            return setting;
        } finally {
            lock.unlock();
        }
    }



    /**
     * Example: key1 "D-42" with the log-level key gives "D-42.ClientSettingsLock.tp_logging"; the
     * token or URL key gives "D-42.ClientSettingsLock.LOGGING_PROJECT". invalidateAndUpdate adds
     * ".invalidate" to its propKey, so its lock is separate from the read locks.
     */
    private String getLockKey (String key1, String propKey) {
        final StringBuilder sb = new StringBuilder(key1).append(".ClientSettingsLock.");
        if (!Strings.isNullOrEmpty(propKey)) {
            if (propKey.equals(CACHE_THIRD_PARTY_CLIENT_URL_KEY) || propKey.equals(CACHE_ACCESS_TOKEN_KEY)) {
                sb.append("LOGGING_PROJECT");
            } else {
                sb.append(propKey);
            }
        }
        return sb.toString();
    }


    private String getFromDataStore (String key1, String key2, String propKey) {
        // The store holds Settings objects; getSettingValue returns null for a missing entry, so
        // callers see one null for both "not found" and "expired".
        Settings clientSettings = (Settings) clientSettingsDataStore.get(key1, key2);
        return getSettingValue(clientSettings, key1, propKey);

    }


    private Settings getSettingsFromDataStore (String key1, String key2) {
        return (Settings) clientSettingsDataStore.get(key1, key2);
    }

    private String getSettingValue (Settings clientSettings, String key1, String propKey) {
        if (clientSettings != null) {

            SettingValue value = clientSettings.get(propKey);

            // An entry expires once updateTimestamp + TTL <= now. With timestamp 1000000 and TTL
            // 300000 it is fresh through 1299999 and expired at 1300000. An empty string that is
            // still fresh counts as a hit.
            if ((value == null) || (clientSettings.getUpdateTimestamp() + getTTLInMs(key1,propKey) <= System.currentTimeMillis())) {
                // expired or not found
                return null;
            } else {
                LOG.debug("{} from datastore ", propKey);
                return value.getValue();
            }
        }
        return null;
    }

    /**
     * User keys use the user TTL. Domain token and URL keys use the logging-project TTL, whose
     * default is the general TTL in seconds (300000 / 1000 = 300, then 300 * 1000 = 300000 ms).
     * Global keys and domain flags use the general TTL.
     */
    private long getTTLInMs(String key1, String propKey) {
        if (key1.startsWith(USER_LEVEL)) {
            return userTtlInMillis;
        } else if (key1.startsWith(DOMAIN_LEVEL) && (propKey.contains(CACHE_THIRD_PARTY_CLIENT_URL_KEY) || propKey.contains(CACHE_ACCESS_TOKEN_KEY))) {
            return entityUtil.getLong(LOGGING_PROJECT_CACHE_TTL_SECONDS, ttlInMillis/1000) * 1000;
        }
        return ttlInMillis;
    }

    private void addToDataStore(String key1, String key2, String propKey, String value) {
        LOG.info("adding value to datastore for key1 = {}, key2 = {}", key1, key2);
        // Each write stores a fresh Settings that holds one property, timestamped now, which
        // restarts that entry's TTL.
        final Settings clientSettings = new Settings(System.currentTimeMillis());
        clientSettings.addSetting(propKey, new SettingValue(value));
        clientSettingsDataStore.put(key1, key2, clientSettings);
    }


    /**
     * Loads the token and URL together and caches both, whatever propKey asked for, so the sibling
     * lookup that follows is a cache hit.
     */
    private String getLoggingRecordValuesFromDBAndUpdateCache(String domainId,String key1, String key2, String propKey) {

        LOG.debug("Retrieving client logging access token from db ");

        Map<String, String> values = null;
        Set<String> requiredColumns = new HashSet<>();
        requiredColumns.add(ACCESS_TOKEN_KEY); requiredColumns.add(CACHE_THIRD_PARTY_CLIENT_URL_KEY);

        if(!Strings.isNullOrEmpty(domainId)) {
            Map<String, String> paramValues = new HashMap<>();
            paramValues.put("domainId", domainId);

            // The domain's own project is tried first. If it returns nothing, the domain-provider
            // query supplies both values; if it returns only some, that query fills only the
            // missing ones.
            values = getLoggingRecordValuesFromDB(loadThirdPartyLoggingProjectByDomain,paramValues, requiredColumns);
            if (values.isEmpty()) {
                values = getLoggingRecordValuesFromDB(loadThirdPartyLoggingProjectByDomainProvider, paramValues, requiredColumns);
            } else {
                // didn't get everything that we wanted
                if (values.containsKey(CACHE_ACCESS_TOKEN_KEY)) {
                    requiredColumns.remove(ACCESS_TOKEN_KEY);
                }
                if (values.containsKey(CACHE_THIRD_PARTY_CLIENT_URL_KEY)) {
                    requiredColumns.remove(CACHE_THIRD_PARTY_CLIENT_URL_KEY);
                }
                if (!requiredColumns.isEmpty()) {
                    Map<String, String> tempValues = getLoggingRecordValuesFromDB(loadThirdPartyLoggingProjectByDomainProvider, paramValues, requiredColumns);
                    for (Map.Entry<String, String> entry : tempValues.entrySet()) {
                        values.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } else {
            // With no domain, the global project query runs without parameters.
            values = getLoggingRecordValuesFromDB(loadThirdPartyLoggingProject, null, requiredColumns);
        }

        // Missing values default to an empty token and the sentinel URL, and these defaults are
        // cached too, which stops repeated queries until they expire.
        values.putIfAbsent(CACHE_ACCESS_TOKEN_KEY, "");
        values.putIfAbsent(CACHE_THIRD_PARTY_CLIENT_URL_KEY, USE_GLOBAL);

        final String accessToken = values.get(CACHE_ACCESS_TOKEN_KEY);
        final String proxyUrl = values.get(CACHE_THIRD_PARTY_CLIENT_URL_KEY);

        // this would  be encrypted value in the db.
        if(Strings.isNullOrEmpty(accessToken)) LOG.debug("third party client logging access token is empty");
        if(Strings.isNullOrEmpty(proxyUrl)) LOG.debug("third party client proxy url is empty");

        addToDataStore(key1, CACHE_ACCESS_TOKEN_KEY, CACHE_ACCESS_TOKEN_KEY, accessToken);
        addToDataStore(key1, CACHE_THIRD_PARTY_CLIENT_URL_KEY, CACHE_THIRD_PARTY_CLIENT_URL_KEY, proxyUrl);

        if (propKey.equals(CACHE_ACCESS_TOKEN_KEY)) {
            return accessToken;
        } else if (propKey.equals(CACHE_THIRD_PARTY_CLIENT_URL_KEY)) {
            return proxyUrl;
        } else {
            return "";
        }


    }

    /**
     * Every row is visited, and a later qualifying row overwrites an earlier one. A token is kept
     * only when non-empty. A URL is kept when non-null and is stored trimmed, so a blank URL
     * becomes "" and still counts as present. Columns outside requiredColumns are ignored.
     */
    private Map<String, String> getLoggingRecordValuesFromDB (Query query, final Map<String, ?> paramValues, final Set<String> requiredColumns) {
        final Map<String, String> values = new HashMap<>();
        sqlDataEntity.select(query, paramValues, data -> {
            String value = data.getString(ACCESS_TOKEN_KEY);
            if (!Strings.isNullOrEmpty(value) && requiredColumns.contains(ACCESS_TOKEN_KEY)) {
                values.put(CACHE_ACCESS_TOKEN_KEY, value);
            }
            value = data.getString(CACHE_THIRD_PARTY_CLIENT_URL_KEY);
            if (value != null && requiredColumns.contains(CACHE_THIRD_PARTY_CLIENT_URL_KEY)) {
                values.put(CACHE_THIRD_PARTY_CLIENT_URL_KEY, value.trim());
            }
        });
        return values;
    }



    // *************************************************** global level logging methods ********************************************************

    /**
     *
     * @return global flag, converted to ENABLED or DISABLED when loaded from the db
     * (db stores the global flag as false|0 for disabled and true|1 for enabled).
     */
    private String getGlobalThirdPartyClientLoggingFlag() {
        final String key1 = getGlobalLevelDataStoreKey();
        // The id is null because the global loaders never use it.
        return getSettting(key1, CACHE_LOGGING_LEVEL_KEY, CACHE_LOGGING_LEVEL_KEY, null);
    }


    private String getGlobalLoggingFlagFromDBAndUpdateCache(final String key1, final  String key2, final String propKey) {
    	// A missing or empty property value becomes DISABLED before conversion, so the cached
    	// global flag is always ENABLED or DISABLED.
    	String globalLoggingFlag = QueryUtils.loadPropertyValue(DB_GLOBAL_LOGGING_LEVEL_KEY, sqlDataEntity, loadPropertyValueQuery);
    	if(Strings.isNullOrEmpty(globalLoggingFlag)) {
    		globalLoggingFlag = DISABLED;
    	}
    	//globalLoggingFlag will always have ENABLED or DISABLED value.
    	globalLoggingFlag = convertGlobalDBFlag(globalLoggingFlag);
    	LOG.info("Global third party client logging flag value = {} from db",globalLoggingFlag);
    	addToDataStore(key1, key2, propKey, globalLoggingFlag);
    	return globalLoggingFlag;
    }


    private String convertGlobalDBFlag(String value) {
        // value must not be null, because it is dereferenced in the second test.
        if ("true".equalsIgnoreCase(value) || value.equalsIgnoreCase(ENABLED) || "1".equals(value)) {
            return ENABLED;
        }
        return DISABLED;
    }



    // *************************************************** domain level logging methods ********************************************************

    private String getThirdPartyClientLoggingFlagByDomainId(String domainId) {
        final String key1 = getDomainLevelDataStoreKey(domainId);
        return getSettting(key1, CACHE_LOGGING_LEVEL_KEY, CACHE_LOGGING_LEVEL_KEY, domainId);
    }

    private String getDomainLoggingFlagFromDBAndUpdateCache(final String domainId, final String key1, final String key2, final String propKey) {
        String domainLoggingFlag ;
        final StringBuilder strValue = new StringBuilder();

        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put("domainId", domainId);

        // Non-empty first-column values from the rows are appended together, so a single row with
        // "1" yields "1" and no rows yields "".
        sqlDataEntity.select(loadDomainLogLevelQuery, paramValues, data -> {
            final String value = data.getString(1);
            if (!Strings.isNullOrEmpty(value)) {
                strValue.append(value);
            }
        });

        domainLoggingFlag = strValue.toString();
        LOG.info("third party client logging flag value = {} for domain = {} from db", domainLoggingFlag, domainId);
        // db values can be 1/0 for enabled *(1)/disabled (0) and empty string
        if (!domainLoggingFlag.isEmpty()) {
            domainLoggingFlag = convertDomainDBFlag(domainLoggingFlag);
        }

        // An empty result is cached as "" as well; it is a cache hit that means "inherit global"
        // until it expires.
        addToDataStore(key1, key2, propKey, domainLoggingFlag);
        return domainLoggingFlag;
    }


    private String convertDomainDBFlag(String val) {
        // Only the exact strings "0" and "1" are recognised, with no trimming; other values log a
        // warning and give "".
        switch (val) {
            case "0":
                return DISABLED;
            case "1":
                return ENABLED;
            default:
                LOG.warn("invalid domain level flag value = " + val);
                return "";
        }
    }


    // *************************************************** user level logging methods ********************************************************


    private String getThirdPartyClientLoggingFlagByUserId(final String userId) {
        final String key1 = getUserLevelDataStoreKey(userId);
        return getSettting(key1, CACHE_LOGGING_LEVEL_KEY, CACHE_LOGGING_LEVEL_KEY, userId);
    }


    private String getUserLoggingFlagFromDBAndUpdateCache(final String userId, final String key1,final String key2, final String propKey) {
        String userLoggingFlag;
        final StringBuilder strValue = new StringBuilder();
        // Ids that fail the check skip the query, and "" is cached for them, so such users inherit
        // the domain flag.
        if(isValidUserId(userId)) {
            Map<String, Object> paramValues = new HashMap<>();
            paramValues.put("userId", userId);
            sqlDataEntity.select(loadUserLogLevelQuery, paramValues, data -> {
                    final String value = data.getString(1);
                    if (!Strings.isNullOrEmpty(value)) {
                        strValue.append(value);
                    }
            });
        }
        userLoggingFlag = strValue.toString();
        // db values can be 1/0/2 for enabled *(1)/disabled (0) /trace (2) and empty string
        if (!userLoggingFlag.isEmpty()) {
            userLoggingFlag = convertUserDBFlag(userLoggingFlag);
        }
        LOG.info("third party client logging flag value = {} for user = {} from db", userLoggingFlag, userId);
        addToDataStore(key1, key2, propKey, userLoggingFlag);

        return userLoggingFlag;
    }

    private boolean isValidUserId (final String userId) {
        // Examples: "123" passes; "-5" is rejected by the dash test; "abc" and a number too large
        // for a long fail parsing and are rejected.
        if(Strings.isNullOrEmpty(userId) || userId.contains("-")) return false;
        try {
            Long.parseLong(userId);
        } catch (NumberFormatException ne) {
            LOG.info("userId is not an integer. userId = {}", userId);
            return false;
        }
        return true;

    }


    private String convertUserDBFlag(String val) {
        switch (val) {
            case "0":
                return DISABLED;
            case "1":
                return ENABLED;
            case "2":
                return TRACE;
            default:
                LOG.warn("invalid user level flag value = " + val);
                return "";
        }

    }


    private String getUserLevelDataStoreKey(final String userId) {
        // Example: user "17" gives key1 "U-17"; the domain key works the same way with "D-", and
        // the global key is always "G-GLOBAL".
        return USER_LEVEL + userId;
    }

    private String getDomainLevelDataStoreKey(final String domainId) {
        return DOMAIN_LEVEL + domainId;
    }

    private String getGlobalLevelDataStoreKey() {
        return GLOBAL_LEVEL + "GLOBAL";
    }


    private void invalidateAndUpdate (final String key1, final String key2, final String propKey,String id, String newValue) {
        // optimization: check if we don't need to update cache
        if(!hasValueChanged(key1, key2, propKey, newValue)) {
            LOG.info("Value has not changed for key1 = {}, key2 = {}", key1, key2);
            return;
        }

        // The ".invalidate" suffix gives writers a lock separate from the one getSettting uses for
        // loading.
        IF9Lock lock = localLockFactory.getLock(getLockKey(key1, propKey + ".invalidate"), LocalLockType.GENERIC);
        LockUtils.doUnderLock(lock, () -> {
            // need to still check it again when we got the lock as there might be more than one inserters
            if(hasValueChanged(key1, key2, propKey, newValue)) {
                // Between the remove and the add, a reader can miss and load from the database on
                // its own path.
                clientSettingsDataStore.remove(key1, key2);
                addToDataStore(key1, key2, propKey, newValue);
            }
        });
    }

    /**
     * Reads the entry with propKey as key2; every caller passes the same string for key2 and
     * propKey. A missing or expired entry counts as changed.
     */
    private boolean hasValueChanged(final String key1, final String key2, final String propKey, final String newValue) {
        Settings settings = getSettingsFromDataStore(key1, propKey);
        if (settings != null) {
            final String currentValue = getSettingValue(settings, key1, propKey);
            // current value has not expired and is the same as existing; so do not update the cache
            if ((currentValue != null) && (currentValue.equals(newValue))) {
                LOG.info("Value has not changed for key1 = {}, key2 = {}", key1, key2);
                return false;
            }
        }
        return true;
    }

    /**
     * Lets entityUtil be set outside resource injection; initialize reads it, so it needs to be
     * set before initialize runs.
     */
    public void setEntityUtil(EntityUtil entityUtil) {
        LOG.info("setEntityUtil(entityUtil='<>')", entityUtil);
        this.entityUtil = entityUtil;
    }

    public void setClientSettingsDataStore(IComboKeyDataStore clientSettingsDataStore) {
    	LOG.info("setClientSettingsDataStore(clientSettingsDataStore='<>')", clientSettingsDataStore);
        this.clientSettingsDataStore = clientSettingsDataStore;
    }

    private boolean isDomainLevelLoggingProjectEnabled() {
        // Read on every domain token or URL lookup, so a configuration change applies without a
        // restart; it defaults to true.
        return entityUtil.getBoolean(DOMAIN_LEVEL_LOGGING_PROJECT_ENABLED, true);
    }
}
