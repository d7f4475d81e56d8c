package com.syratec.core.stat;

/**
 * Enum for Stat level definition. Stat Level can be global(Metric), per organization(Org) or per user(User).
 *
 *
 */
public enum StatLevel {
    /**
     * Runs from the narrowest scope to the widest; StatConfig picks one per session user.
     */
    User,
    Org,
    Metric
}
