/*
 * Callbacks for farm updates and domain migrations. Every method except the priority has an empty
 * default, so implementations override only what they need; beans of this type go into
 * FarmEventsTask's context.
 */
package com.syratec.svc.base.mgmt.event;

import com.syratec.core.security.service.auth.data.Metadata;

import java.util.Collection;

public interface IFarmEventListener
{
    /**
     * Priority of this listener when handling domain migrations.
     */
    int getMigrationHandlingPriority();

    default void farmUpdated(FarmUpdatedData farmUpdatedData){}

    default void domainMigrated(DomainMigratedData domainMigratedData, Metadata newDomainMetadata) {}
    default void domainsMigrated(Collection<DomainMigratedData> domainsMigratedData) {}
}
