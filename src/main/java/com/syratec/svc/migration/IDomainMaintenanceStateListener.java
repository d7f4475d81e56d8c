/*
 * A callback interface that receives a new maintenance state and a long offset value.
 */
package com.syratec.svc.migration;

public interface IDomainMaintenanceStateListener {
    void onDomainMaintenanceStateChanged(MaintenanceState newState, long timeOfset);
}
