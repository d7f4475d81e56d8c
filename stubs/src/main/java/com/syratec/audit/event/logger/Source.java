/*
 * Stand-in for the in-house audit library (com.syratec.audit), which was never shipped with these
 * parts: who did an audited action, from where and through which application.
 */
package com.syratec.audit.event.logger;

public class Source {

    private final Long userId;
    private final String userName;
    private final ApplicationType application;
    private final String ip;
    private String appKey;
    private Long accountId;
    private Long tenantId;

    private Source(Long userId, String userName, ApplicationType application, String ip) {
        this.userId = userId;
        this.userName = userName;
        this.application = application;
        this.ip = ip;
    }

    public static Source create(Long userId, String userName, ApplicationType application, String ip) {
        return new Source(userId, userName, application, ip);
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String toString() {
        return "Source[userId=" + userId + ", userName=" + userName + ", application=" + application + ", ip=" + ip
                + ", appKey=" + appKey + ", accountId=" + accountId + ", tenantId=" + tenantId + "]";
    }
}
