/*
 * Carries one security event, its kind, the user name, token id and domain id, stamped with the
 * time it was built. The no-argument constructor and the XmlRootElement annotation let JAXB create
 * and marshal it, and toString gives a one-line form for logs.
 */
package com.syratec.core.security;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SecurityEventMessage implements ISecurityEventMessage {
    private String username;
    private String tokenId;
    private SecurityEventType eventType;
    private long timestamp;
    private long domainId;

    /**
     * Leaves every field null or zero; used when the object is built without arguments, e.g. by
     * JAXB.
     */
    public SecurityEventMessage() {

    }

    public SecurityEventMessage(String username, String tokenId, SecurityEventType eventType, long domainId) {
        this.username = username;
        this.tokenId = tokenId;
        this.eventType = eventType;
        // Milliseconds since the epoch at construction, not a time passed in by the caller.
        this.timestamp = System.currentTimeMillis();
        this.domainId = domainId;
    }

    /* (non-Javadoc)
     * @see com.syratec.core.security.ISecurityEventMessage#getUsername()
     */
    @Override
    public String getUsername() {
        return username;
    }

    /* (non-Javadoc)
     * @see com.syratec.core.security.ISecurityEventMessage#getTokenId()
     */
    @Override
    public String getTokenId() {
        return tokenId;
    }

    /* (non-Javadoc)
     * @see com.syratec.core.security.ISecurityEventMessage#getTimestamp()
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /* (non-Javadoc)
     * @see com.syratec.core.security.ISecurityEventMessage#getEventType()
     */
    @Override
    public SecurityEventType getEventType() {
        return eventType;
    }

    /* (non-Javadoc)
     * @see com.syratec.core.security.ISecurityEventMessage#getDomainId()
     */
    @Override
    public long getDomainId() {
        return domainId;
    }

    @Override
    public String toString() {
        return new StringBuilder("SecurityEventMessage: ")
                .append("timestamp: ").append(timestamp)
                .append(" eventType: ").append(eventType != null ? (Object) eventType : "Unknown")
                .append(" username: ").append(username)
                .append(" tokenId: ").append(tokenId)
                .append(" domainId: ").append(domainId).toString();
    }
}
