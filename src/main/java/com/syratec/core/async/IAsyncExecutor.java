/*
 * Runs async commands, or runnables with a start timeout value.
 */
package com.syratec.core.async;

public interface IAsyncExecutor {
	void execute(AsyncCommand command);
	void execute(long startTimeout, Runnable runnable);
}
