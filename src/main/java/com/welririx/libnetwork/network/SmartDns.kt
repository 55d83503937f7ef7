package com.welririx.libnetwork.network

import com.welririx.libnetwork.network.interceptor.IpValidator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * A DNS resolver that keeps only the resolved IP addresses that pass [IpValidator.validate].
 *
 * This class resolves a hostname to one or more InetAddresses using the standard system DNS.
 * It then checks these addresses in groups of up to [maxParallelChecks], validating each one
 * against [validationPath], and stops after the first group that yields a valid address.
 *
 * If no IP addresses pass the validation, the original list of resolved addresses is returned
 * as a fallback. Results are cached for a configurable Time-To-Live (TTL).
 *
 * @param cacheTtlMillis The time-to-live for cached DNS entries in milliseconds. Defaults to 5 minutes.
 * @param validationPath The path used to validate each candidate IP. Defaults to "/trimfn".
 * @param https True to validate over https, false for http. Default true
 * @param port The port used for validation, or null.
 * @param maxParallelChecks The maximum number of IP addresses to check concurrently. Defaults to 4.
 *
 * @see Dns
 * @see IpValidator
 */
class SmartDns(
    private val cacheTtlMillis: Long = TimeUnit.MINUTES.toMillis(5),
    private val validationPath: String = "/trimfn",
    private val https: Boolean = true,
    private val port: String? = null,
    private val maxParallelChecks: Int = 4,
) : Dns {
    private val TAG: String = "SmartDns"
    data class CachedResult(
        val addresses: List<InetAddress>,
        val timestamp: Long,
    )

    /**
     * Each instance has its own cache, and lookups from several threads share it.
     */
    private val cache = ConcurrentHashMap<String, CachedResult>()

    /**
     * Resolves a hostname to a list of IP addresses that pass a validation check.
     *
     * The method first checks its internal cache. If a non-expired entry exists, it's returned.
     * Otherwise, it resolves all IP addresses for the hostname using `InetAddress.getAllByName()`.
     * The addresses are validated group by group with [IpValidator.validate], and checking
     * stops as soon as a group yields a valid address.
     *
     * If no addresses pass the validation, the original list of addresses from the system DNS
     * lookup is returned as a fallback.
     *
     * @param hostname The hostname to resolve.
     * @return A list of [InetAddress] objects.
     * @throws java.net.UnknownHostException if the hostname cannot be resolved by the underlying system DNS.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        val now = System.currentTimeMillis()
        /**
         * Entries are served while now - timestamp < cacheTtlMillis, so the 5-minute default
         * reuses an entry stored at 0 until 299_999 ms. A failing getAllByName throws before
         * anything is cached.
         */
        cache[hostname]?.let { if (now - it.timestamp < cacheTtlMillis) return it.addresses }

        // 1. Resolve IPs
        val allIPs = InetAddress.getAllByName(hostname).toList()
        val scope = CoroutineScope(Dispatchers.Default)

        // Use a list we can add to from different threads
        val validatedIPs = Collections.synchronizedList(mutableListOf<InetAddress>())

        /**
         * With 10 addresses and maxParallelChecks 4, the chunks hold 4, 4 and 2 addresses. A valid
         * address in the first chunk means the other six are never checked. Every valid address
         * within a chunk is kept, in the order its check finishes.
         */
        runBlocking {
            // We chunk IPs based on maxParallelChecks (e.g., 4)
            // but stop checking as soon as ONE group finds a valid IP
            allIPs.chunked(maxParallelChecks).forEach { chunk ->
                val deferreds = chunk.map { ip ->
                    scope.async {
                        // hostAddress is the literal textual form of the resolved IP.
                        if (IpValidator.validate(ip.hostAddress!!, hostname, port, validationPath, https)) {
                            validatedIPs.add(ip)
                        }
                    }
                }

                // Wait for the current group of connections
                deferreds.awaitAll()

                // If we found any valid IP in this group,
                // we don't start the next group of connections.
                if (validatedIPs.isNotEmpty()) return@runBlocking
            }
        }

        // 2. Cache the list; it is filled with the fallback below if nothing was valid
        cache[hostname] = CachedResult(validatedIPs, now)

        // 3. Fallback if validatedIPs is empty
        if (validatedIPs.isEmpty()) {
            // This is the same list object stored in the cache, so later cache hits also return
            // every resolved address.
            validatedIPs.addAll(allIPs)
        }
        /**
         * The cache timestamp predates validation, so slow checks shorten how long the entry stays
         * fresh.
         */
        return validatedIPs
    }
}
