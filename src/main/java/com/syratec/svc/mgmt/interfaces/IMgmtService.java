package com.syratec.svc.mgmt.interfaces;

import com.syratec.core.data.DataStoreData;
import com.syratec.core.stat.MetricConfig;
import com.syratec.core.stat.StatLite;
import com.syratec.core.throttle.ThrottleConfigInfo;
import com.syratec.core.throttle.ThrottleServiceInfo;
import com.syratec.svc.base.annotations.RESTParam;
import com.syratec.svc.base.annotations.RESTParamEnum;
import com.syratec.svc.mgmt.data.UserLite;
import com.syratec.svc.sat.data.Farm;
import com.syratec.svc.sat.data.FarmDomains;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Management service
 */
public interface IMgmtService {

    /**
     * Get farm information
     */
    Collection<Farm> getFarms();

    /**
     * Gets the domains of a farm.
     *
     * @param farmName the farm name
     * @return the farm domains
     */
    FarmDomains getFarmDomains(@RESTParam(RESTParamEnum.PATHPARAM) String farmName);

    /**
     * Get logged in users
     * @param farmName
     *            - the farm name to direct requests to.
     * @param domainName
     *            - the domain name to filter a single domain.
     * @return a set of logged in users.
     */
    Set<String> getLoggedInUsers(@RESTParam(RESTParamEnum.PATHPARAM) String farmName, @RESTParam(RESTParamEnum.PATHPARAM) String domainName);

    /**
     * Get Users in Domain
     * @param domainName
     */
    List<UserLite> getAllDomainUsers(@RESTParam(RESTParamEnum.PATHPARAM) String domainName);

    /**
     * Retrieves domain data based on name-space and key
     * @param domainName
     * @param userId
     * @param dataStore name-space
     * @param key
     */
    String getData(@RESTParam(RESTParamEnum.PATHPARAM) String domainName, @RESTParam(RESTParamEnum.PATHPARAM) String userId,
                   @RESTParam(RESTParamEnum.PATHPARAM) String dataStore, @RESTParam(RESTParamEnum.PATHPARAM) String key);

    /**
     * Retrieves domain data based on name-space
     * @param domainName
     * @param userId
     * @param dataStore name-space
     */
    String getData(@RESTParam(RESTParamEnum.PATHPARAM) String domainName, @RESTParam(RESTParamEnum.PATHPARAM) String userId,
                    @RESTParam(RESTParamEnum.PATHPARAM) String dataStore);

    String getDataByLongKey(@RESTParam(RESTParamEnum.PATHPARAM) String dataStoreName, @RESTParam(RESTParamEnum.PATHPARAM) String key, @RESTParam(RESTParamEnum.PATHPARAM) String farmId);

    /**
     * @return The global log level.
     */
    String getGlobalLogLevel();

    /**
     * Sets the global log level.
     *
     * @param logLevel The log level.
     */
    void setGlobalLogLevel(String logLevel);

    /**
     * Resets the global log level.
     */
    void resetGlobalLogLevel();

    /**
     * Gets log levels for orgs.
     *
     * @param orgIds Org IDs for which to get log levels.
     * @return Log level per org id.
     */
    Map<String, String> getOrgsLogLevel(Collection<String> orgIds);

    /**
     * Sets log levels for orgs.
     *
     * @param orgLogLevels Log level per org id.
     */
    void setOrgsLogLevel(Map<String, String> orgLogLevels);

    /**
     * Resets log levels for orgs.
     *
     * @param orgIds Org IDs to reset.
     */
    void resetOrgsLogLevel(Collection<String> orgIds);

    /**
     * Gets log levels for users.
     *
     * @param userIds User IDs for which to get log levels.
     * @return Log level per user id.
     */
    Map<String, String> getUsersLogLevel(Collection<String> userIds);

    /**
     * Sets log levels for users.
     *
     * @param userLogLevels Log level per user id.
     */
    void setUsersLogLevel(Map<String, String> userLogLevels);

    /**
     * Resets log levels for users.
     *
     * @param userIds User IDs to reset.
     */
    void resetUsersLogLevel(Collection<String> userIds);

    /**
     * Get throttling configurations
     */
    Collection<ThrottleConfigInfo> getThrottleConfigurations();

    /**
     * Add throttling configuration
     * @param throttleConfigInfo
     */
    ThrottleConfigInfo addThrottleConfigInfo(ThrottleConfigInfo throttleConfigInfo);

    /**
     * Update throttling configuration
     * @param name
     * @param throttleConfigInfo
     */
    ThrottleConfigInfo updateThrottleConfigInfo(@RESTParam(RESTParamEnum.PATHPARAM) String name, ThrottleConfigInfo throttleConfigInfo);

    /**
     * Delete throttling configuration
     * @param name
     */
    void deleteThrottleConfigInfo(@RESTParam(RESTParamEnum.PATHPARAM) String name);

    /**
     * Get throttled services
     */
    Collection<ThrottleServiceInfo> getThrottledServices();

    /**
     * Lists every metric configuration of the domain named in the path.
     */
    List<MetricConfig> getAllMetric(@RESTParam(RESTParamEnum.PATHPARAM) String domainName);

    /**
     * Returns one metric configuration, looked up by domain and metric name.
     */
    MetricConfig getMetric(@RESTParam(RESTParamEnum.PATHPARAM) String domainName, @RESTParam(RESTParamEnum.PATHPARAM) String name);

    /**
     * Stores a metric configuration. Only domainName and userId are path parameters; metricConfig
     * carries no RESTParam annotation. Note that userId comes after the configuration in the
     * argument order.
     */
    void setMetric(@RESTParam(RESTParamEnum.PATHPARAM) String domainName, MetricConfig metricConfig, @RESTParam(RESTParamEnum.PATHPARAM) String userId);

    /**
     * Deletes the named metric within the domain; the metric is identified by name only, not by a
     * configuration object.
     */
    void deleteMetric(@RESTParam(RESTParamEnum.PATHPARAM) String domainName, @RESTParam(RESTParamEnum.PATHPARAM) String metricName);

    /**
     * Returns the stats of the domain named in the path.
     */
    List<StatLite> getStats(@RESTParam(RESTParamEnum.PATHPARAM) String domainName);

    /**
     * Returns every data store entry held for the given user in the given domain, unlike getData,
     * which reads one name-space or one key.
     */
    List<DataStoreData> getAllUserData(@RESTParam(RESTParamEnum.PATHPARAM) String domainName, @RESTParam(RESTParamEnum.PATHPARAM) String userId);

}
