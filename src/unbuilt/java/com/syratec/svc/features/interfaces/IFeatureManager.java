/*
 * Contract for typed feature-flag lookups, plus shared flag names, attribute key names and value
 * enums. Each isEnabled overload returns a value of its default's type. The default is what
 * callers get when the flag cannot be evaluated, for example when LaunchDarklyFeatureManager has
 * no client.
 */
package com.syratec.svc.features.interfaces;

import com.google.gson.JsonElement;

import java.util.Map;

public interface IFeatureManager {

    String DISABLED_ANON_FREEDOM_SESSION_FEATURE = "disabled-anon-freedom-session";
    String TENANT_NAME = "tenantName";
    String CLIENT_APP = "clientApp";
    String BETTER_UX_WITH_CUSTOMER_PORTAL_AUTOLOGIN = "better-ux-with-customer-portal-autologin";
    String DOMAIN_ID = "domainId";
    String DEPRECATE_EVENT_57_USERS = "deprecate-event-57-users";
    String FAIL_LOGIN_ON_INVALID_SSO_TOKEN = "freedom.fail-login-on-invalid-sso-token.sso";
    String DISABLED_HEAP_FEATURE = "disabled-heap-feature";
    String ENABLED_CORS_CHECKS = "enabled-cors-checks";
    String ENABLE_CDN_DEPLOYMENT = "webapps.enable-cdn-deployment.temp";
    String ENV_ROUND_ROBIN_BALANCING = "env-round-robin-balancing";
    String ENABLED_SPLIT_OBJECT_FEATURE = "enabled-split-object-feature";
    String ANONYMOUS_TOKEN_ID_GENERATOR_TYPE = "freedom.anonymous-token-id-generator-type.temp";
    String HIDE_ADP_CONTACT_HISTORY = "hide_adp_contact_history";
    String CONTACT_HISTORY_INTERACTION_FILTER_BY_SKILL = "freedom.contact-history-interaction-filter-by-skill.temp";

    enum FeatureType { Boolean, String, Number, Json }

    /**
     * Integer codes -1, 0 and 1; fromInt returns null for any other value, such as 2, so callers
     * must check for null.
     */
    enum CorsCheckValue {
        CorsDisabled(-1),
        CorsLearning(0),
        CorsEnabled(1);

        private final int value;

        CorsCheckValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CorsCheckValue fromInt(int i) {
            for (CorsCheckValue b : CorsCheckValue.values()) {
                if (b.getValue() == i) {
                    return b;
                }
            }

            return null;
        }
    }

    /**
     * The overload is chosen by the static type of defaultValue. A bare null literal matches the
     * String, Integer and JsonElement versions, so it does not compile without a cast.
     */
    boolean isEnabled(String featureName, Map<String, String> attributes, boolean defaultValue);

    String isEnabled(String featureName, Map<String, String> attributes, String defaultValue);

    Integer isEnabled(String featureName, Map<String, String> attributes, Integer defaultValue);

    JsonElement isEnabled(String featureName, Map<String, String> attributes, JsonElement defaultValue);
}
