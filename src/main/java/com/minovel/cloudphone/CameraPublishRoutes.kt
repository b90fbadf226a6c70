/*
 * Orders publish URLs by TCP connect latency: probe times a socket connect to each URL in parallel
 * under one shared one-second deadline, then rank sorts the results.
 */
package com.minovel.cloudphone

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object CameraPublishRoutes {
    fun probe(urls: List<String>): List<String> {
        // Zero or one URL needs no ordering, so no threads start.
        if (urls.size <= 1) return urls
        val executor = Executors.newFixedThreadPool(minOf(urls.size, 8)) { runnable ->
            Thread(runnable, "camera-route-probe").apply { isDaemon = true }
        }
        try {
            val totalBudgetNs = TimeUnit.MILLISECONDS.toNanos(1_000)
            // A single deadline for all futures caps the whole probe near one second.
            val deadline = System.nanoTime() + totalBudgetNs
            val futures = urls.map { url ->
                executor.submit(Callable {
                    // Bad URLs and refused or timed-out connects yield null latency.
                    runCatching {
                        val uri = URI(url)
                        val port = uri.port.takeIf { it > 0 } ?: if (uri.scheme == "rtmps") 443 else 1935
                        val start = System.nanoTime()
                        Socket().use { it.connect(InetSocketAddress(uri.host, port), 800) }
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
                    }.getOrNull()
                })
            }
            val latencies = futures.map { future ->
                runCatching {
                    if (future.isDone) future.get()
                    else future.get((deadline - System.nanoTime()).coerceAtLeast(1), TimeUnit.NANOSECONDS)
                }.getOrNull()
            }
            return rank(urls, latencies)
        } finally {
            // Interrupts probes still running past the deadline.
            executor.shutdownNow()
        }
    }

    // Routes within 20 ms of the fastest count as equal and keep their original order;
    // unreachable routes go last.
    fun rank(urls: List<String>, latencies: List<Long?>): List<String> {
        val best = latencies.filterNotNull().minOrNull() ?: return urls
        return urls.indices
            .sortedWith(compareBy<Int> { index ->
                latencies[index]?.let { if (it <= best + 20) 0L else it } ?: Long.MAX_VALUE
            }.thenBy { it })
            .map(urls::get)
    }

    fun displayEndpoint(url: String): String = runCatching {
        val uri = URI(url)
        val host = uri.host ?: return ""
        // Keeps scheme, host and port, dropping path, query and user info; returns empty text on
        // parse failure or missing host.
        URI(uri.scheme, null, host, uri.port, null, null, null).toString()
    }.getOrDefault("")
}
