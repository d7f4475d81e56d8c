/*
 * A mutable value object describing a switchover: a timer value toward the next maintenance state,
 * a primary flag, the current maintenance state, and start and finish timestamps. It can be filled
 * in one step through the five-argument constructor, or created empty and populated through
 * setters. equals and hashCode both cover all five fields.
 */
package com.syratec.svc.migration;

public class SwitchoverMetadata {
    /**
     * A plain long whose unit this class does not define; callers supply and read it as-is.
     */
    private long timerToNextMaintenanceState;
    private boolean onPrimary;
    private MaintenanceState maintenanceState;

    private long maintenanceStartTimestamp;
    private long maintenanceFinishTimestamp;

    public SwitchoverMetadata(long timerToNextMaintenanceState, boolean onPrimary, MaintenanceState maintenanceState, long maintenanceStartTimestamp, long maintenanceFinishTimestamp) {
        this.timerToNextMaintenanceState = timerToNextMaintenanceState;
        this.onPrimary = onPrimary;
        this.maintenanceState = maintenanceState;
        this.maintenanceStartTimestamp = maintenanceStartTimestamp;
        this.maintenanceFinishTimestamp = maintenanceFinishTimestamp;
    }

    /**
     * Leaves the three longs at 0, onPrimary false and maintenanceState null until the setters
     * run.
     */
    public SwitchoverMetadata() {
    }

    public long getTimerToNextMaintenanceState() {
        return timerToNextMaintenanceState;
    }

    public void setTimerToNextMaintenanceState(long timerToNextMaintenanceState) {
        this.timerToNextMaintenanceState = timerToNextMaintenanceState;
    }

    public boolean isOnPrimary() {
        return onPrimary;
    }

    public void setOnPrimary(boolean onPrimary) {
        this.onPrimary = onPrimary;
    }

    public MaintenanceState getMaintenanceState() {
        return maintenanceState;
    }

    public void setMaintenanceState(MaintenanceState maintenanceState) {
        this.maintenanceState = maintenanceState;
    }

    public long getMaintenanceStartTimestamp() {
        return maintenanceStartTimestamp;
    }

    public void setMaintenanceStartTimestamp(long maintenanceStartTimestamp) {
        this.maintenanceStartTimestamp = maintenanceStartTimestamp;
    }

    public long getMaintenanceFinishTimestamp() {
        return maintenanceFinishTimestamp;
    }

    public void setMaintenanceFinishTimestamp(long maintenanceFinishTimestamp) {
        this.maintenanceFinishTimestamp = maintenanceFinishTimestamp;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by XORing its upper and lower 32 bits, as Long.hashCode
        // does. For example, 0x2_0000_0005 becomes 2 ^ 5 = 7.
        result = prime * result + (int) (maintenanceFinishTimestamp ^ (maintenanceFinishTimestamp >>> 32));
        result = prime * result + (int) (maintenanceStartTimestamp ^ (maintenanceStartTimestamp >>> 32));
        // A null state contributes 0; enum hashes are identity-based and can vary between JVM
        // runs.
        result = prime * result + ((maintenanceState == null) ? 0 : maintenanceState.hashCode());
        // Uses the same 1231 and 1237 constants as Boolean.hashCode, so true and false contribute
        // different values.
        result = prime * result + (onPrimary ? 1231 : 1237);
        result = prime * result + (int) (timerToNextMaintenanceState ^ (timerToNextMaintenanceState >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class match is required, so subclass instances never compare equal to this
        // type.
        if (getClass() != obj.getClass()) return false;
        SwitchoverMetadata other = (SwitchoverMetadata) obj;
        if (maintenanceFinishTimestamp != other.maintenanceFinishTimestamp) return false;
        if (maintenanceStartTimestamp != other.maintenanceStartTimestamp) return false;
        // Reference comparison is correct for enum constants and treats two null states as equal.
        if (maintenanceState != other.maintenanceState) return false;
        if (onPrimary != other.onPrimary) return false;
        return timerToNextMaintenanceState == other.timerToNextMaintenanceState;
    }

    @Override
    public String toString() {
        // Lists all five fields by name; a null state prints as "null".
        return "SwitchoverMetadata [timerToNextMaintenanceState=" + timerToNextMaintenanceState + ", onPrimary=" + onPrimary
            + ", maintenanceState=" + maintenanceState + ", maintenanceStartTimestamp=" + maintenanceStartTimestamp
            + ", maintenanceFinishTimestamp=" + maintenanceFinishTimestamp + "]";
    }

}
