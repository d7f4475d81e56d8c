package com.syratec.svc.base.event.interfaces;

import com.syratec.svc.base.interfaces.IMessage;

/**
 * Interface for listening any type of events
 */
public interface IEventHandler {
    /**
     * Method to handle any events 
     * @param message event object
     */
    void onEvent(IMessage message);
}
