package com.syratec.svc.login;

/**
 * How a session ends: NORMAL by the user's own logout, FORCED by a newer login or an admin,
 * INTERNAL by the server itself (e.g. the HTTP session timed out).
 */
public enum LogoutMode {
	NORMAL,
	FORCED,
	INTERNAL
}
