/*
 * Contract for delivering a security event to the endpoint and reporting its status.
 */
package com.syratec.core.security.service.auth.interfaces;

import com.syratec.core.security.SecurityEventMessage;

public interface IAuthServiceEndpoint {

    void sendAuthEvent(SecurityEventMessage event);

    String status();
}
