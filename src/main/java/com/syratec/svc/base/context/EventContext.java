/*
 * Describes an event, who raised it and for which tenant, as either a broadcast or a personal
 * event. Static factories fill the user and tenant fields through a private constructor. The
 * public constructor only sets the timestamp and leaves the rest to setters. customContext is kept
 * out of XML binding.
 */
package com.syratec.svc.base.context;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.UserPrincipal;

import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

public class EventContext {

    private String eventId;

    private String eventReason;

    private String messageId;

    private String correlationId;

    private String userId;

    private String userName;

    private String userRole;

    private String tokenId;

    private String tenantId;

    private boolean isBroadCast;

    private long timeStamp;

    private Map<String, Object> customContext;

    /**
     * Builds a broadcast with no user id, user name or token, taking the tenant directly from the
     * caller.
     */
    public static EventContext createBroadcast(String eventId, String eventReason, String userRole, long tenantId) {
        return new EventContext(eventId, eventReason, null, null, null, userRole, null, tenantId, true);
    }

    /**
     * Fills user and tenant fields from the current session's user; throws if no session is bound.
     * No token id is set because the event is a broadcast.
     */
    public static EventContext createBroadcast(String eventId, String eventReason, String userRole) {
        Session session = SessionHolder.getSession();
        if (session == null) {
            throw new F9RuntimeException("There is no user session.");
        }

        UserPrincipal user = session.getUser();

        return new EventContext(eventId,
                                eventReason,
                                null,
                                user.getId(),
                                user.getName(),
                                userRole,
                                null,
                                user.getOrgId().longValue(),
                                true);
    }

    /**
     * Unlike the broadcasts, this carries the user's token id and sets isBroadCast to false; a
     * null user is rejected up front.
     */
    public static EventContext createPersonal(String eventId,
                                              String eventReason,
                                              String userRole,
                                              UserPrincipal user) {

        if (user == null) {
            throw new IllegalArgumentException("can't create personal event context for null user");
        }

        return new EventContext(eventId,
                                eventReason,
                                null,
                                user.getId(),
                                user.getName(),
                                userRole,
                                user.getTokenId(),
                                user.getOrgId().longValue(),
                                false);
    }

    /**
     * All factories pass a null correlationId, and none of them sets messageId, so both stay null
     * until their setters are called.
     */
    private EventContext(String eventId,
                         String eventReason,
                         String correlationId,
                         String userId,
                         String userName,
                         String userRole,
                         String tokenId,
                         long tenantId,
                         boolean isBroadCast) {

        this.eventId = eventId;
        this.eventReason = eventReason;
        this.correlationId = correlationId;
        this.userId = userId;
        this.userName = userName;
        this.userRole = userRole;
        setTokenId(tokenId);
        // The tenant is stored as text: a tenantId of 42 becomes "42".
        this.tenantId = String.valueOf(tenantId);
        this.isBroadCast = isBroadCast;
        // The timestamp marks construction time, not the time the event is sent.
        this.timeStamp = System.currentTimeMillis();
    }

    /**
     * Leaves every field except the timestamp at its default, so callers must fill it through the
     * setters.
     */
    public EventContext() {

        this.timeStamp = System.currentTimeMillis();
    }

    public String getMessageId() {

        return messageId;
    }

    public void setMessageId(String messageId) {

        this.messageId = messageId;
    }

    public String getCorrelationId() {

        return correlationId;
    }

    public void setCorrelationId(String correlationId) {

        this.correlationId = correlationId;
    }

    public String getUserName() {

        return userName;
    }

    public void setUserName(String userName) {

        this.userName = userName;
    }

    public String getUserRole() {

        return userRole;
    }

    public void setUserRole(String userRole) {

        this.userRole = userRole;
    }

    public String getTenantId() {

        return tenantId;
    }

    public void setTenantId(String tenantId) {

        this.tenantId = tenantId;
    }

    public String getEventId() {

        return eventId;
    }

    public void setEventId(String eventId) {

        this.eventId = eventId;
    }

    public boolean isBroadCast() {

        return isBroadCast;
    }

    public void setBroadCast(boolean isBroadCast) {

        this.isBroadCast = isBroadCast;
    }

    public long getTimeStamp() {

        return timeStamp;
    }

    public String getTokenId() {

        return tokenId;
    }

    public void setTokenId(String tokenId) {

        this.tokenId = tokenId;
    }

    public void setTimeStamp(long timeStamp) {

        this.timeStamp = timeStamp;
    }

    public String getEventReason() {

        return eventReason;
    }

    public void setEventReason(String eventReason) {

        this.eventReason = eventReason;
    }

    public String getUserId() {

        return userId;
    }

    public void setUserId(String userID) {

        this.userId = userID;
    }

    /**
     * Excluded from JAXB marshalling, so the custom map never appears in the XML form and stays
     * null after unmarshalling.
     */
    @XmlTransient
    public Map<String, Object> getCustomContext() {

        return customContext;
    }

    public void setCustomContext(Map<String, Object> customContext) {

        this.customContext = customContext;
    }

    /**
     * Includes the whole customContext map, so the output grows with that map's contents.
     */
    @Override
    public String toString() {

        return "EventContext [eventId=" + eventId + ", eventReason=" + eventReason + ", messageId=" + messageId
                        + ", correlationId=" + correlationId + ", userId=" + userId + ", userName=" + userName
                        + ", tokenId=" + tokenId + ", tenantId=" + tenantId + ", isBroadCast=" + isBroadCast
                        + ", timeStamp=" + timeStamp + ", customContext=" + customContext + ", userRole=" + userRole
                        + "]";
    }
}
