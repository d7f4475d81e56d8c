package com.syratec.core.security.service.auth.data;

/**
 * What a login does when the user already has an active session: ForceIn logs the old session out,
 * AttachExisting hands back the old session's token.
 */
public enum Policy {
	ForceIn,
	AttachExisting
}
