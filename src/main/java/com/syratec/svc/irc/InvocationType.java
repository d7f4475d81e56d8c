/*
 * Declares three invocation kinds as plain constants without fields or behaviour.
 */
package com.syratec.svc.irc;

public enum InvocationType {
	REGULAR,
	ONEWAY,
	BROADCAST
}
