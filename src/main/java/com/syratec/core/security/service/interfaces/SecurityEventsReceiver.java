/*
 * Single-method callback that receives a security event's type together with its message.
 */
package com.syratec.core.security.service.interfaces;

import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.SecurityEventType;

public interface SecurityEventsReceiver {

    void receive(SecurityEventType eventType, ISecurityEventMessage message);
}
