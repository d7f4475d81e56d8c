/*
 * Five maintenance states, each paired with a fixed numeric event id; getStateByEvent maps an id
 * back to its state.
 */
package com.syratec.svc.migration;

public enum MaintenanceState {
    ANNOUNCED(37L),
    STARTED(70L),
    READY_FOR_MIGRATION(84L),
    CANCELED(38L),
    COMPLETED(73L);

    private final long eventId;

    MaintenanceState(long eventId) {
        this.eventId = eventId;
    }

    public long getEventId() {
        return eventId;
    }

    /**
     * Scans every constant in declaration order and returns the first whose event id matches.
     */
    public static MaintenanceState getStateByEvent(long id) {
        for (MaintenanceState state : MaintenanceState.values()) {
            if (state.eventId == id) {
                return state;
            }
        }

        // An id matching no constant throws rather than returning null.
        throw new IllegalArgumentException("wrong id " + id);
    }
}
