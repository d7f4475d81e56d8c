package com.syratec.core.security;

/**
 * Each listener callback receives one of these. getEventType tells which kind of security event it
 * describes, and the other getters give that event's details.
 */
public interface ISecurityEventMessage {
    /**
     *
     * @return user name of whom security {@link com.syratec.core.security.SecurityEventType type} of
     * event applies to
     */
    public String getUsername();

    /**
     *
     * @return the token of security {@link com.syratec.core.security.SecurityEventType type} of
     * event
     */
    public String getTokenId();

    /**
     *
     * @return time of security {@link com.syratec.core.security.SecurityEventType type} of event
     * occurrence
     */
    public long getTimestamp();
    /**
     *
     * @return domain identifier of security {@link com.syratec.core.security.SecurityEventType
     * type} of event occurrence
     */
    public long getDomainId();

    /**
     *
     * @return identifier of security {@link com.syratec.core.security.SecurityEventType type} of
     * event occurrence
     */
    public SecurityEventType getEventType();
}
