/*
 * Pairs an event context with any payload object as the body that is sent to web socket sessions.
 * Jackson serializes it through WebsocketMessageSerializer, and XmlRootElement marks it as a JAXB
 * root.
 */
package com.syratec.svc.base.websocket;

import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.websocket.serailize.WebsocketMessageSerializer;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Used as a possible event body object to be routed via Web Sockets by the <code>IWebSocketBridge</code> instance.
 */
@JsonSerialize(using = WebsocketMessageSerializer.class)
@XmlRootElement
public class WebSocketMessage {

    private EventContext context;
    private Object payLoad;

    public WebSocketMessage() {
    }

    public WebSocketMessage(EventContext context, Object payLoad) {
        this.context = context;
        this.payLoad = payLoad;
    }

    public Object getPayLoad() {
        return payLoad;
    }

    public void setPayLoad(Object payLoad) {
        this.payLoad = payLoad;
    }

    public EventContext getContext() {
        return context;
    }

    public void setContext(EventContext context) {
        this.context = context;
    }

    @Override
    public String toString() {
        // Prints the context but only whether the payload is null, so payload contents stay out of
        // logs.
        return "WebSocketMessage [context=" + context
                + ", payLoad=" + ((payLoad == null) ? "null" : "not null") + "]";
    }
}
