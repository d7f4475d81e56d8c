/*
 * String constants naming kinds of management resource, from farm and cluster through to data
 * source and database server. The private constructor prevents instances, so the class only groups
 * these values.
 */
package com.syratec.svc.base.mgmt.event;

public final class Resource {
    public static final String FARM = "farm";
    public static final String CLUSTER = "cluster";
    public static final String CLUSTER_MEMBER = "clusterMember";
    public static final String CLUSTER_PROPERTY = "clusterProperty";
    public static final String DOMAIN = "domain";
    public static final String USER = "user";
    public static final String CONFIG = "config";
    public static final String LOGGING_PROJECT = "loggingProject";
    public static final String LOAD_BALANCER = "loadBalancer";
    public static final String DATA_SOURCE = "dataSource";
    public static final String DB_SERVER = "dbServer";

    private Resource() {

    }
}
