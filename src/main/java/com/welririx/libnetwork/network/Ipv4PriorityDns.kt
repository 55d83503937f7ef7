package com.welririx.libnetwork.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A DNS resolver that moves the first address found to be reachable to the front of the result.
 *
 * This resolver performs live reachability checks on the IP addresses resolved for a hostname.
 * As soon as one address is reachable, the remaining checks are cancelled and that address is
 * placed first, followed by the other resolved addresses in their original order. If no address
 * is reachable, the resolved addresses are returned unchanged.
 *
 * Resolved and ordered addresses are cached for [CACHE_TTL] milliseconds.
 *
 * @see Dns
 */
class Ipv4PriorityDns : Dns {
    private val TAG: String = "Ipv4PriorityDns"
    companion object {
        private const val CACHE_TTL: Int = 30_000 // 30 seconds
        /**
         * Shared by every instance of this class and keyed by hostname. Each entry holds the
         * ordered list and the time its lookup started.
         */
        private val cache = ConcurrentHashMap<String, Pair<List<InetAddress>, Long>>()
    }

    /**
     * Resolves a hostname to a list of IP addresses, putting a reachable address first.
     *
     * If a non-expired entry for the hostname exists in the cache, it is returned.
     * Otherwise, the method resolves all IP addresses for the hostname and checks their
     * reachability in parallel. The first address found to be reachable is placed at the
     * front of the list, followed by the remaining resolved addresses. If no address is
     * reachable, the originally resolved addresses are returned.
     *
     * The resulting list is then cached for the given hostname.
     *
     * @param hostname The hostname to resolve.
     * @return A list of [InetAddress] objects, ordered as described above.
     * @throws UnknownHostException if resolving or checking the addresses fails.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        val now = System.currentTimeMillis()
        cache[hostname]?.let { (addresses, timestamp) ->
            if (now - timestamp < CACHE_TTL) {
                // An entry stored at 0 is reused through 29_999 ms and resolved again from 30_000
                // ms on.
                return addresses
            }
        }

        // Resolve all IPs, always in try-catch
        return try {
            val addresses = InetAddress.getAllByName(hostname).toList()
            // Parallel reachability check
            val reachable = ConcurrentLinkedQueue<InetAddress>()
            runBlocking {
                val scope = CoroutineScope(Dispatchers.Default)
                val jobs = addresses.map { addr ->
                    scope.launch {
                        // Each address gets its own coroutine with a 5_000 ms timeout. Reachable
                        // addresses are queued in the order their checks succeed.
                        if (addr.isReachable(5_000)) reachable.offer(addr)
                    }
                }
                // Poll until a reachable address is found or all checks have finished
                val poller = scope.launch {
                    // The loop ends once one address is queued or no check is still active. An
                    // empty address list skips waiting entirely.
                    while (jobs.isNotEmpty() && jobs.any { it.isActive } && reachable.isEmpty()) {
                        delay(50)
                    }
                    jobs.forEach { it.cancel() }
                }
                poller.join()
            }
            // Put the first reachable address first, else keep the resolved order
            val firstReachable = reachable.poll()
            val ordered = if (firstReachable != null) {
                // For [A, B, C] with B reachable first, the result is [B, A, C].
                listOf(firstReachable) + addresses.filter { it != firstReachable }
            } else {
                addresses
            }
            // The timestamp is taken before the checks run, so time spent checking counts against
            // the 30 seconds.
            cache[hostname] = Pair(ordered, now)
            ordered
        } catch (e: Throwable) {
            // Any failure, including resolution itself, surfaces as UnknownHostException with the
            // original error kept as its cause.
            throw UnknownHostException("Broken system behavior").apply { initCause(e) }
        }
    }
}
