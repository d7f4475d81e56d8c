/*
 * Defines the counter names that serve as keys into the counter map, as dotted strings whose
 * leading segment groups them, such as server, event, login or logout; the one entry ending in a
 * dot is a prefix rather than a full name.
 */
package com.syratec.core.serverstat;

public class ServerCounterConstant {
	/**
	 * The private constructor keeps the class from being created, so only its constants are used.
	 */
	private ServerCounterConstant() {
	}

	public static final String ORG_WEBSOCKET_PREFIX = "org.websockets.";
	public static final String SERVER_WEBSOCKETS = "server.websockets";
	public static final String SERVER_WEBSOCKETS_ORGS = "server.websockets.orgs";

	public static final String EVENT_RESOURCE_INVALIDATED = "event.resource-invalidated";

	public static final String SERVER_JMS_CONNECTIONS = "server.jms-connections";

	public static final String SERVER_POLL_SUBSCRIPTIONS = "server.poll-subscriptions";

	//  Login Counter
	public static final String LOGIN_FAILURE_SSO_INVALID_CREDENTIALS = "login.failure.sso.invalid_credentials";
	public static final String LOGIN_FAILURE_SAML_INVALID_CREDENTIALS = "login.failure.saml.invalid_credentials";
	public static final String LOGIN_FAILURE_INVALID_ACCOUNT = "login.failure.invalid_account";
	public static final String LOGIN_POLICY_FORCEIN = "login.policy.forceIn";
	public static final String LOGIN_POLICY_ATTACH_EXISTING = "login.policy.attachExisting";
	public static final String LOGIN_SUCCESS = "login.success";

	public static final String LOGIN_RELOAD_WEB_SESSION = "login.reloadWebSession";
	public static final String LOGOUT_SUCCESS = "logout.success";
}
