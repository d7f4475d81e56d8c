/*
 * Stand-in for the in-house infrastructure interfaces library (com.syratec.inf), which was never
 * shipped with these parts: the features a tenant can have, each with its id in the tenant
 * feature table (the stand-in's own number).
 */
package com.syratec.inf.acct.interfaces;

public enum TenantFeature {
    EXTERNAL_ROUTING(1L);

    private final long id;

    TenantFeature(long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public boolean isOf(long featureId) {
        return id == featureId;
    }
}
