package com.syratec.cloud.svc.common;

/** Gets Cloud configuration for specific domain.*/
public interface ICloudConfigProvider {

    /** Gets Cloud configuration for specific domain. */
    CloudConfiguration getConfig(final Long domainId);
}
