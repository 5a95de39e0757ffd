/*
 * A LoadTask whose cancel cannot be undone; the flag is volatile, so other threads see it at once.
 */
package com.cydevia.lagupeterpan;

final class CancelableLoadTask implements LoadTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
