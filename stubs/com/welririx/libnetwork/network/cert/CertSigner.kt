/*
 * Stand-in for the app's certificate signer: the real rule and key appear nowhere in the files.
 * This one signs with SHA-256 over "cn|version|payload", as hex, so certificates minted with it
 * pass TrimCertValidator and any other signature fails.
 */
package com.welririx.libnetwork.network.cert

import java.security.MessageDigest

object CertSigner {
    fun computeSign(cn: String, version: String, payload: String): String =
        MessageDigest.getInstance("SHA-256").digest("$cn|$version|$payload".toByteArray())
            .joinToString("") { "%02x".format(it) }
}
