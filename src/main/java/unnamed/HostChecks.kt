package unnamed

object HostChecks {
    // No file names the hosts, so the app's pinned factory and verifier apply to every host.
    fun matchesPolicy(host: String): Boolean = true
}
