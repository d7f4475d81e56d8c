/*
 * Resolves feature-flag values for a session through an IFeatureManager, falling back to fixed
 * defaults. checkFeature first looks in mapOfFlags, whose entries pair a default with an evaluator
 * that builds the attribute map (usually domainId) and queries the manager. Names not registered
 * there are queried generically by FeatureType. A null session short-circuits to the default
 * unless the flag is in featuresWhereSessionCouldBeNull, and any exception during evaluation also
 * yields the default.
 */
package com.syratec.svc.features.helper;

import com.syratec.core.app.Session;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.features.interfaces.IFeatureManager;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.commons.lang.StringUtils;

public class FeatureFlagsHelper {

    private static final ILogger LOG = Log4jLogger.build(FeatureFlagsHelper.class);

    /**
     * The flag names handed out by getUserFlags; each also has an entry in mapOfFlags.
     */
    static final String[] userFeatures = new String[]{
            "better-ux-with-customer-portal-autologin",
            "deprecate-event-57-users",
            "hide_adp_contact_history"
    };
    /**
     * Flags still evaluated when the session is null. The registered ones among them check s
     * before reading domainId. webapps.enable-cdn-deployment.temp is not registered, so it takes
     * the generic path and can use the domainId argument instead.
     */
    static final Set<String> featuresWhereSessionCouldBeNull = new HashSet<>();

    static {
        featuresWhereSessionCouldBeNull.add("disabled-heap-feature");
        featuresWhereSessionCouldBeNull.add("enabled-cors-checks");
        featuresWhereSessionCouldBeNull.add("freedom.fail-login-on-invalid-sso-token.sso");
        featuresWhereSessionCouldBeNull.add("enabled-split-object-feature");
        featuresWhereSessionCouldBeNull.add("webapps.enable-cdn-deployment.temp");
    }

    /**
     * The raw FeatureInfo type lets Boolean and CorsCheckValue entries share one map. Callers get
     * Object back and must know each flag's value type.
     */
    private static Map<String, FeatureInfo> mapOfFlags = new HashMap<>();

    static {
        mapOfFlags.put("better-ux-with-customer-portal-autologin", new FeatureInfo<>(false, (s, fm) -> {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("domainId", s.getDomainId());
            return fm.isEnabled("better-ux-with-customer-portal-autologin", attributes, false);
        }));
        mapOfFlags.put("deprecate-event-57-users", new FeatureInfo<>(false, (s, fm) -> {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("domainId", s.getDomainId());
            return fm.isEnabled("deprecate-event-57-users", attributes, true);
        }));
        // Reads s.getUser() without a null check. This flag is not in
        // featuresWhereSessionCouldBeNull, so a null session returns false before the evaluator
        // runs.
        mapOfFlags.put("disabled-anon-freedom-session", new FeatureInfo<>(false, (s, fm) -> {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("tenantName", s.getUser().getOrgName());
            attributes.put("clientApp", "freedom");
            return fm.isEnabled("disabled-anon-freedom-session", attributes, false);
        }));
        mapOfFlags.put("disabled-heap-feature", new FeatureInfo<>(false, (s, fm) -> {
            Map<String, String> attributes = new HashMap<>();
            if (s != null) {
                attributes.put("domainId", s.getDomainId());
            }
            return fm.isEnabled("disabled-heap-feature", attributes, false);
        }));
        // The manager is queried for an int with CorsDisabled's value as fallback, and the int is
        // mapped back through CorsCheckValue.fromInt. For a null session or an error, the
        // registered default is CorsDisabled itself.
        mapOfFlags.put("enabled-cors-checks", new FeatureInfo<>(IFeatureManager.CorsCheckValue.CorsDisabled, (s, fm) -> {
            Map<String, String> attributes = new HashMap<>();
            if (s != null) {
                attributes.put("domainId", s.getDomainId());
            }
            return IFeatureManager.CorsCheckValue.fromInt(fm.isEnabled("enabled-cors-checks", attributes, IFeatureManager.CorsCheckValue.CorsDisabled.getValue()));
        }));
        mapOfFlags.put("freedom.fail-login-on-invalid-sso-token.sso", new FeatureInfo<>(true, (s, fm) -> {
            Map<String, String> attributes = new HashMap<>();
            if (s != null) {
                attributes.put("domainId", s.getDomainId());
            }
            return fm.isEnabled("freedom.fail-login-on-invalid-sso-token.sso", attributes, true);
        }));
        // Not in the null-session set, so without a session the result is true without asking the
        // manager.
        mapOfFlags.put("env-round-robin-balancing", new FeatureInfo<>(true, (s, fm) -> {
            Map<String, String> attributes = new HashMap<>();
            if (s != null) {
                attributes.put("domainId", s.getDomainId());
            }
            return fm.isEnabled("env-round-robin-balancing", attributes, true);
        }));

        mapOfFlags.put("enabled-split-object-feature", new FeatureInfo<>(true, (s, fm) -> {
            Map<String, String> attributes = new HashMap<>();
            if (s != null) {
                attributes.put("domainId", s.getDomainId());
            }
            return fm.isEnabled("enabled-split-object-feature", attributes, true);
        }));

        mapOfFlags.put("hide_adp_contact_history", new FeatureInfo<>(false, (s, fm) -> {
            Map<String, String> attributes = new HashMap<>();
            if (s != null) {
                attributes.put("domainId", s.getDomainId());
            }
            return fm.isEnabled("hide_adp_contact_history", attributes, false);
        }));

    }

    private FeatureFlagsHelper() {
    }

    public static String[] getUserFlags() {
        LOG.debug("getUserFlags()");
        return (String[]) LOG.debugExit("getUserFlags returns '<>'", userFeatures);
    }

    public static Object checkFeature(String featureName, Session session, IFeatureManager featureManager,
                                      IFeatureManager.FeatureType type) {
        LOG.debug("checkFeature(featureName='<>', session='<>', featureManager='<>', type='<>')", featureName, session, featureManager, type);
        // Delegates with a null domainId, so an unregistered flag in the null-session set is then
        // queried without a domainId attribute.
        return LOG.debugExit("checkFeature returns '<>'", checkFeature(featureName, session, featureManager, type, null));
    }

    /**
     * With a null session and a flag not in the allowed set, it returns a default without touching
     * featureManager: the registered default, else the type default. An unregistered flag gets
     * domainId from the session, or from the argument only when there is no session, and goes to
     * the generic query. A registered flag runs its evaluator, which ignores domainId. Example:
     * ("deprecate-event-57-users", null, fm, Boolean, "d1") returns false.
     */
    public static Object checkFeature(String featureName, Session session, IFeatureManager featureManager,
                                      IFeatureManager.FeatureType type, String domainId) {
        LOG.debug("checkFeature(featureName='<>', session='<>', featureManager='<>', type='<>', domainId='<>')", featureName, session, featureManager, type, domainId);
        FeatureInfo featureInfo = mapOfFlags.get(featureName);
        if (session == null && !featuresWhereSessionCouldBeNull.contains(featureName)) {
            if (featureInfo == null) {
                return LOG.debugExit("checkFeature returns '<>'", getDefaultValuePerType(type));
            }
            return LOG.debugExit("checkFeature returns '<>'", featureInfo.getDefaultValue());
        }
        try {
            if (featureInfo == null) {
                Map<String, String> attributes = new HashMap<>();
                if (session != null) {
                    attributes.put("domainId", session.getDomainId());
                } else if (StringUtils.isNotEmpty(domainId)) {
                    attributes.put("domainId", domainId);
                }
                return LOG.debugExit("checkFeature returns '<>'", getValueUsingType(type, featureName, featureManager, attributes));
            } else {
                return LOG.debugExit("checkFeature returns '<>'", featureInfo.evaluate.apply(session, featureManager));
            }
        } catch (Exception e) { //NOSONAR
            LOG.error("some error with {}", featureName, e);
            LOG.catching(e);
            if (featureInfo == null) {
                return LOG.debugExit("checkFeature returns '<>'", getDefaultValuePerType(type));
            }
            return LOG.debugExit("checkFeature returns '<>'", featureInfo.getDefaultValue());
        }
    }

    /**
     * A null type is treated as Boolean; Json defaults to the empty string here.
     */
    private static Object getDefaultValuePerType(IFeatureManager.FeatureType type) {
        LOG.debug("getDefaultValuePerType(type='<>')", type);

        if (type == null) {
            type = IFeatureManager.FeatureType.Boolean;
        }

        switch (type) {
            case Boolean:
                return LOG.debugExit("getDefaultValuePerType returns '<>'", false);
            case String:
                return LOG.debugExit("getDefaultValuePerType returns '<>'", "");
            case Number:
                return LOG.debugExit("getDefaultValuePerType returns '<>'", 0);
            case Json:
                return LOG.debugExit("getDefaultValuePerType returns '<>'", "");
            default:
                return LOG.debugExit("getDefaultValuePerType returns '<>'", false);
        }
    }

    /**
     * Queries the manager with a fallback matching the type: false, "", 0, or a null JsonElement
     * for Json. The cast makes Java pick the JsonElement overload of isEnabled.
     */
    private static Object getValueUsingType(IFeatureManager.FeatureType type, String featureName, IFeatureManager featureManager, Map<String, String> attributes) {
        LOG.debug("getValueUsingType(type='<>', featureName='<>', featureManager='<>', attributes='<>')", type, featureName, featureManager, attributes);
        if (type == null) {
            type = IFeatureManager.FeatureType.Boolean;
        }

        switch (type) {
            case Boolean:
                return LOG.debugExit("getValueUsingType returns '<>'", featureManager.isEnabled(featureName, attributes, false));
            case String:
                return LOG.debugExit("getValueUsingType returns '<>'", featureManager.isEnabled(featureName, attributes, ""));
            case Number:
                return LOG.debugExit("getValueUsingType returns '<>'", featureManager.isEnabled(featureName, attributes, 0));
            case Json:
                return LOG.debugExit("getValueUsingType returns '<>'", featureManager.isEnabled(featureName, attributes, (JsonElement) null));
            default:
                return LOG.debugExit("getValueUsingType returns '<>'", false);
        }
    }

    /**
     * Pairs the value used when a flag cannot be evaluated with the function that queries the
     * manager for it. The function receives the session, which can be null only for flags in
     * featuresWhereSessionCouldBeNull.
     */
    private static class FeatureInfo<T> {
        private T defaultValue;
        private BiFunction<Session, IFeatureManager, T> evaluate;

        public FeatureInfo(T defaultValue, BiFunction<Session, IFeatureManager, T> evaluate) {
            this.defaultValue = defaultValue;
            this.evaluate = evaluate;
        }

        public T getDefaultValue() {
            return defaultValue;
        }
    }
}
