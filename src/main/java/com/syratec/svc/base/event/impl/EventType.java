package com.syratec.svc.base.event.impl;

/**
 * This class is used to define all event properties.
 */
public class EventType{
    /**
     * Plain holder with no checks; each field stays null until its setter is called.
     */
    private Class<?> eventPayLoadType;
    private String eventId;
    private String rabbitmqExchangeName;


    public String getEventId() {
        return eventId;
    }

    /**
     * Property eventId.
     *
     * @param eventId name of the event
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Class<?> getEventPayLoadType() {
        return eventPayLoadType;
    }

    /**
     * Property eventPayLoadType.
     *
     * @param eventPayLoadType type of the payload
     */
    public void setEventPayLoadType(Class<?> eventPayLoadType) {
        this.eventPayLoadType = eventPayLoadType;
    }

}
