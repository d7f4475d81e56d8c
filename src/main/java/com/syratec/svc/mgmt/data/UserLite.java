package com.syratec.svc.mgmt.data;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A logged-in user as listed by the management service: domain, user name and app key.
 */
public class UserLite {

    private String domainId;
    private String username;
    private String appKey;

    @JsonCreator
    public UserLite(@JsonProperty("domainId") String domainId, @JsonProperty("username") String username,
                    @JsonProperty("appKey") String appKey) {
        this.domainId = domainId;
        this.username = username;
        this.appKey = appKey;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getUsername() {
        return username;
    }

    public String getAppKey() {
        return appKey;
    }
}
