/*
 * Holds one shutdown action, replaced on each accept call, and runs it on shutdown. If no action
 * was set, onShutdown throws NullPointerException.
 */
package com.syratec.core.throttle.concurrency;

import com.syratec.core.lifecycle.IShutdownListener;

import java.util.function.Consumer;

public class ShutdownRunner implements Consumer<Runnable>, IShutdownListener {
    private Runnable shutdownAction;

    @Override
    public void accept(Runnable shutdownAction) {
        this.shutdownAction = shutdownAction;
    }

    @Override
    public void onShutdown(long timestamp) {
        shutdownAction.run();
    }
}
