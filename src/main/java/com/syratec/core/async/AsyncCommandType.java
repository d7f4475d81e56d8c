package com.syratec.core.async;

/**
 * Selects which of an org's pools AsyncExecutor uses for a command.
 */
public enum AsyncCommandType {
	GENERIC,
	WEB_SOCKET_MANDATORY_LISTENERS, // tasks that must wait to be executed (same thread pool as web socket mandatory listeners)
	WEB_SOCKET_OPTIONAL_LISTENERS // tasks that should not wait to be executed (same thread pool as web socket non mandatory listeners)
}
