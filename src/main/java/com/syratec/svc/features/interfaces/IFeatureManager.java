package com.syratec.svc.features.interfaces;

import com.google.gson.JsonElement;

import java.util.Map;

/**
 * The string values of the constants below are the keys looked up. Renaming a constant is
 * harmless, but changing its value reads a different flag.
 */
public interface IFeatureManager {

    enum FeatureType {
        Boolean,
        String,
        Number,
        Json
    }

    // List of CORS feature flag states
    enum CorsCheckValue {
        /**
         * fromInt matches on these numbers, so changing one changes which state a given int maps
         * to.
         */
        CorsDisabled(-1),
        CorsLearning(0),
        CorsEnabled(1);

        private final int value;

        CorsCheckValue(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any value other than -1, 0 or 1, so callers must handle a missing
         * state.
         */
        public static CorsCheckValue fromInt(int val) {
            for (CorsCheckValue state : CorsCheckValue.values()) {
                if (state.getValue() == val) {
                    return state;
                }
            }
            return null;
        }
    }

    // Pass any context variables you want to use for feature targeting
    final static String TENANT_NAME = "tenantName";
    final static String DOMAIN_ID = "domainId";
    final static String CLIENT_APP = "clientApp";

    // FreedomSession
    final static String DISABLED_ANON_FREEDOM_SESSION_FEATURE = "disabled-anon-freedom-session";

    // Heap Feature
    final static String DISABLED_HEAP_FEATURE = "disabled-heap-feature";

    // Customer Portal
    final static String BETTER_UX_WITH_CUSTOMER_PORTAL_AUTOLOGIN = "better-ux-with-customer-portal-autologin";

    final static String DEPRECATE_EVENT_57_USERS = "deprecate-event-57-users";

    // SAML
    final static String FAIL_LOGIN_ON_INVALID_SSO_TOKEN = "freedom.fail-login-on-invalid-sso-token.sso";

    // CORS feature flag.
    final static String ENABLED_CORS_CHECKS = "enabled-cors-checks";

    // This is the feature that tells us to deploy via CDN, on and off
    final static String ENABLE_CDN_DEPLOYMENT = "webapps.enable-cdn-deployment.temp";

    // This is the feature that tells us to go to CDN for all logins, on and off
    final static String CDN_LOGIN = "webapps.cdn-login.temp";

    // This is the feature that tells us to deploy admin-console cloudtrain
    final static String WEB_UI_ON_CLOUD_TRAIN = "admin-console.wuoct.temp";

    // This is to enable and disable round robin balancing strategy for an environment
    final static String ENV_ROUND_ROBIN_BALANCING = "env-round-robin-balancing";

    final static String ENABLED_SPLIT_OBJECT_FEATURE = "enabled-split-object-feature";

    final static String ANONYMOUS_TOKEN_ID_GENERATOR_TYPE = "freedom.anonymous-token-id-generator-type.temp";

    final static String HIDE_ADP_CONTACT_HISTORY = "hide_adp_contact_history";

    final static String CONTACT_HISTORY_INTERACTION_FILTER_BY_SKILL = "freedom.contact-history-interaction-filter-by-skill.temp";

    boolean isEnabled(String feature, Map<String, String> context, boolean defaultValue);

    String isEnabled(String feature, Map<String, String> context, String defaultValue);

    /**
     * The overloads are chosen by the compile-time type of defaultValue. A bare null default is
     * ambiguous between the String, Integer and JsonElement versions and won't compile, so cast it
     * to pick one.
     */
    Integer isEnabled(String feature, Map<String, String> context, Integer defaultValue);

    JsonElement isEnabled(String feature, Map<String, String> context, JsonElement defaultValue);

}
