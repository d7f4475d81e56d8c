package com.syratec.svc.base.event.interfaces;

import com.syratec.svc.base.interfaces.IMessage;

/**
 * Interface for listener which will act as a publisher in publisher-subscriber pattern for the events.
 */
public interface IEventListener {
    /**
     * This method is used to push the event.
     *
     * @param message event Object
     */
    void dispatch(IMessage message);


}
