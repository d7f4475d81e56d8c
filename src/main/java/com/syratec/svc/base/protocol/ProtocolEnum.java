/*
 * Protocol values a binding can report through getProtocol.
 */
package com.syratec.svc.base.protocol;

public enum ProtocolEnum
{
	LOCAL, JMS, REST, SOAP
}
