/*
 * Stops an executor immediately and waits a bounded time for its threads, logging rather than
 * throwing when they do not stop.
 */
package com.fendarel.agent.shared.util

import io.github.oshai.kotlinlogging.KLogger

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

object FendaRelShutdowns {
    private const val TERMINATION_WAIT_SECONDS = 5L

    fun shutdownExecutorNow(logger: KLogger, executor: ExecutorService, name: String) {
        executor.shutdownNow()
        try {
            if (!executor.awaitTermination(TERMINATION_WAIT_SECONDS, TimeUnit.SECONDS)) {
                logger.warn { "$name did not stop within $TERMINATION_WAIT_SECONDS s" }
            }
        } catch (_: InterruptedException) {
            // Restoring the interrupt flag lets the caller still see that its thread was
            // interrupted.
            Thread.currentThread().interrupt()
            logger.warn { "Interrupted while stopping $name" }
        }
    }
}
