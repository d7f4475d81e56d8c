package com.syratec.svc.base.messaging;

/**
 * <p>
 * Title: MessagingConstants.java / five9-base
 * </p>
 */

public final class MessagingConstants
{
  /**
   * <p>
   * Description: track the payload schema file location for publishing events <code>MESSAGING_PAYLOAD_SCHEMA_LOCATION</code> is a constant of type
   * <code>String</code>
   * </p>
   */
  public static final String MESSAGING_PAYLOAD_SCHEMA_LOCATION = "five9.messaging.payload_schema_location";

  /**
   * <p>
   * Description: track the reload interval for the payload schema <code>MESSAGING_PAYLOAD_SCHEMA_RELOAD_INTERVAL</code> is a constant of type
   * <code>String</code>
   * </p>
   */
  public static final String MESSAGING_PAYLOAD_SCHEMA_RELOAD_INTERVAL = "five9.messaging.payload_schema_reload_interval";

  /**
   * <p>
   * Private constructor to avoid instantiation
   * </p>
   */
  private MessagingConstants()
  {
  }
}
