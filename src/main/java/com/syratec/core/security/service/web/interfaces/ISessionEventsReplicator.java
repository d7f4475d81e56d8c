/*
 * One-operation contract that the queue consumer dispatches to by the name onSecurityEvent.
 */
package com.syratec.core.security.service.web.interfaces;

import com.syratec.core.security.ISecurityEventMessage;

public interface ISessionEventsReplicator {
    public void onSecurityEvent(ISecurityEventMessage event);
}
