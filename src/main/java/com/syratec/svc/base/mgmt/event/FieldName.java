/*
 * Lists the field-name constants used to look up an event's changed fields through Event.getField.
 * farmId and coreHostId drive domain migration handling, version supplies the farm update
 * versions, and the private constructor prevents instantiation.
 */
package com.syratec.svc.base.mgmt.event;

public class FieldName {

	public final static String ACTION = "action";
	public final static String RESOURCE = "resource";
	public final static String RESOURCE_ID = "resourceId";
	public final static String PARENT_RESOURCE_ID = "parentResourceId";
	
	public final static String IP = "ip";
	public final static String PORT = "port";
	public final static String HOST = "host";
	public final static String VERSION = "version";
	public final static String ROUTE_KEY = "routeKey";
	public static final String ROLE = "role";
	
	public static final String DATACENTER_ID = "dataCenterId";
	/**
	 * A domain update counts as a migration only when it carries this field.
	 */
	public static final String FARM_ID = "farmId";
	public static final String CORE_HOST_ID = "coreHostId";
	
	public static final String CLIENT_LOG_LEVEL = "clientLogLevel";
	public static final String ACCESS_TOKEN = "accessToken";
	public static final String CLIENT_LOG_PROXY_URL = "proxyURL";
	public static final String NAME = "name";
	public static final String STATE = "state";

	private FieldName() {
	}
	
}
