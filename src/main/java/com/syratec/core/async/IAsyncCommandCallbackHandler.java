/*
 * Callback told of an async command's completion, or its failure and retryability.
 */
package com.syratec.core.async;

public interface IAsyncCommandCallbackHandler {
	void onComplete(AsyncCommand command);
	void onError(AsyncCommand command, boolean retryable, Throwable cause);
}
