/*
 * Creates a single-threaded scheduler whose named thread is a daemon, so it never holds the JVM
 * open at exit.
 */
package com.fendarel.agent.shared.util

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object FendaRelThreads {
    fun newSingleThreadScheduledExecutor(name: String): ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, name).apply { isDaemon = true }
        }
}
