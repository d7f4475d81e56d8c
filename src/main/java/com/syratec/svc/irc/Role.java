/*
 * Declares two role constants, VCC and APP, with no fields or behaviour.
 */
package com.syratec.svc.irc;

public enum Role {
	VCC,
	APP
}
