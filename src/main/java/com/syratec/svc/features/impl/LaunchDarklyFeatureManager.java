/*
 * Evaluates named feature flags through a LaunchDarkly client, using a user built from the
 * attributes the caller supplies. The container injects the data and farm services and then calls
 * init once. init looks up the SDK key, first as a cluster property and then in the property
 * table, and creates the client only if it finds a non-empty key. All four typed lookups follow
 * the same path. If no client exists they return the caller's default; otherwise they build a user
 * with a fixed key, add every attribute as a custom field and ask the client for that flag's
 * variation. Library objects are constructed only in the two protected factory methods, which
 * subclasses can override.
 */
package com.syratec.svc.features.impl;

import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.farm.FarmInfoService;
import com.syratec.svc.base.util.QueryUtils;
import com.syratec.svc.features.interfaces.IFeatureManager;
import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.launchdarkly.client.LDClient;
import com.launchdarkly.client.LDClientInterface;
import com.launchdarkly.client.LDUser;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

public class LaunchDarklyFeatureManager implements IFeatureManager {
    private static final ILogger LOG = Log4jLogger.build(LaunchDarklyFeatureManager.class);
    private static final String LAUNCH_DARKLY_GROUP = "LAUNCH_DARKLY_GROUP";
    private static final String LAUNCH_DARKLY_SDK_KEY_PROPERTY = "launch_darkly.sdk_key";
    /**
     * Every user built here shares this one key, so flag rules can tell callers apart only by
     * their custom attributes.
     */
    private static final String FREEDOM_USER_ID = "freedom";
    private static final String LAUNCH_DARKLY_CLIENT_IS_NULL_RETURNING_DEFAULT_VALUE = "Launch Darkly client is null, returning default value";


    /**
     * Stays null when no SDK key was found; each lookup checks this and then falls back to its
     * default.
     */
    private LDClientInterface ldClient;
    @Resource
    private ISQLDataEntity sqlDataEntity;
    @Resource(name = "loadPropertyValueQuery")
    private Query loadPropertyValueQuery;
    @Resource(name = "farmInfoService")
    private FarmInfoService farmInfoService;

    @PostConstruct
    void init() {
        LOG.debug("init()");
        // The cluster property takes precedence, and the database property is read only when the
        // cluster value is null or empty.
        String sdkKey = farmInfoService.getClusterProperty(LAUNCH_DARKLY_GROUP, LAUNCH_DARKLY_SDK_KEY_PROPERTY);
        if (Strings.isNullOrEmpty(sdkKey)) {
            LOG.debug("Launch Darkly SDK key cluster property is not specified");
            sdkKey = QueryUtils.loadPropertyValue(LAUNCH_DARKLY_SDK_KEY_PROPERTY, sqlDataEntity, loadPropertyValueQuery);
        }

        if (!Strings.isNullOrEmpty(sdkKey)) {
            LOG.debug("Launch Darkly SDK key is specified");
            // The client is created only for a non-empty key; otherwise ldClient stays null and
            // the problem is logged rather than thrown, so startup continues.
            ldClient = makeLDClient(sdkKey);
        } else {
            LOG.error("Launch Darkly SDK property is not specified");
        }
    }

    private LDUser buildLDUser(Map<String, String> attributes) {
        LOG.debug("buildLDUser(attributes='<>')", attributes);

        LDUser.Builder builder = makeLDUserBuilder();
        // Each map entry becomes a string custom attribute; for example {tenantName=t1,
        // clientApp=web} gives a user keyed "freedom" with those two custom fields. A null map
        // throws NullPointerException here.
        attributes.forEach((k, v) -> builder.custom(k, v));

        return LOG.debugExit("buildLDUser returns '<>'", builder.build());
    }

    @Override
    public boolean isEnabled(String featureName, Map<String, String> attributes, boolean defaultValue) {
        LOG.debug("isEnabled(featureName='<>', attributes='<>', defaultValue='<>')", featureName, attributes, defaultValue);

        // This path returns before the attributes are touched, so a null attribute map only fails
        // once a client exists.
        if (ldClient == null) {
            LOG.warn(LAUNCH_DARKLY_CLIENT_IS_NULL_RETURNING_DEFAULT_VALUE);
            return LOG.debugExit("isEnabled returns '<>'", defaultValue);
        }

        LDUser ldUser = buildLDUser(attributes);
        return LOG.debugExit("isEnabled returns '<>'", ldClient.boolVariation(featureName, ldUser, defaultValue));
    }

    @Override
    public String isEnabled(String featureName, Map<String, String> attributes, String defaultValue) {
        LOG.debug("isEnabled(featureName='<>', attributes='<>', defaultValue='<>')", featureName, attributes, defaultValue);

        if (ldClient == null) {
            LOG.warn(LAUNCH_DARKLY_CLIENT_IS_NULL_RETURNING_DEFAULT_VALUE);
            return LOG.debugExit("isEnabled returns '<>'", defaultValue);
        }

        LDUser ldUser = buildLDUser(attributes);
        return LOG.debugExit("isEnabled returns '<>'", ldClient.stringVariation(featureName, ldUser, defaultValue));
    }

    @Override
    public Integer isEnabled(String featureName, Map<String, String> attributes, Integer defaultValue) {
        LOG.debug("isEnabled(featureName='<>', attributes='<>', defaultValue='<>')", featureName, attributes, defaultValue);

        if (ldClient == null) {
            LOG.warn("Launch Darkly client is null, returning default value");
            return LOG.debugExit("isEnabled returns '<>'", defaultValue);
        }

        LDUser ldUser = buildLDUser(attributes);
        return LOG.debugExit("isEnabled returns '<>'", ldClient.intVariation(featureName, ldUser, defaultValue));
    }

    @Override
    public JsonElement isEnabled(String featureName, Map<String, String> attributes, JsonElement defaultValue) {
        LOG.debug("isEnabled(featureName='<>', attributes='<>', defaultValue='<>')", featureName, attributes, defaultValue);

        if (ldClient == null) {
            LOG.warn("Launch Darkly client is null, returning default value");
            return LOG.debugExit("isEnabled returns '<>'", defaultValue);
        }

        LDUser ldUser = buildLDUser(attributes);
        return LOG.debugExit("isEnabled returns '<>'", ldClient.jsonVariation(featureName, ldUser, defaultValue));
    }

    protected LDClientInterface makeLDClient(String sdkKey) {
        // The key itself is never written to the log, only a mask.
        LOG.debug("makeLDClient(sdkKey='***')");
        return LOG.debugExit("makeLDClient returns '<>'", new LDClient(sdkKey));
    }

    protected LDUser.Builder makeLDUserBuilder() {
        LOG.debug("makeLDUserBuilder()");
        // Every lookup starts from a builder with the same fixed key, and buildLDUser then adds
        // the attributes.
        return LOG.debugExit("makeLDUserBuilder returns '<>'", new LDUser.Builder(FREEDOM_USER_ID));
    }
}
