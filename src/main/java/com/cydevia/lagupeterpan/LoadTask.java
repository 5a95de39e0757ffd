/*
 * cancel() asks running work to stop; the work polls isCancelled() to notice.
 */
package com.cydevia.lagupeterpan;

/**
 * A load or save that another thread may cancel while it runs.
 */
interface LoadTask {

    void cancel();

    boolean isCancelled();
}
