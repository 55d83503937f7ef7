/*
 * Streams HTTP or HTTPS downloads to files for a Flutter app. Each download goes through the
 * "trim_native_download" method channel and runs as one coroutine keyed by its downloadId, and
 * that coroutine replies to its Result exactly once, with the status code and absolute file path
 * or with an error map. The coroutine opens the connection, checks the status code and free space,
 * then copies the body in chunks. Progress is sent to an EventChannel that Dart opens per id with
 * setListener before or during the download. The three ConcurrentHashMaps tie these paths
 * together: cancelDownload removes the id's job, and the copy loop treats a missing or cancelled
 * job as cancellation.
 */
package unnamed

import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class TrimNativeDownloadPlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Kept so that createProgressChannel can build per-download EventChannels on the same
     * messenger. It is set in onAttachedToEngine before the handler is registered, so no method
     * call can reach it uninitialised.
     */
    private lateinit var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding

    companion object {
        /**
         * Shared by every plugin instance and settable from Java as a static field. openConnection
         * applies it only to HTTPS requests without ignoreSsl whose host passes
         * HostChecks.matchesPolicy.
         */
        @JvmField
        var sslSocketFactory: SSLSocketFactory? = null

        /**
         * Applied under the same condition as sslSocketFactory. When it is null, the connection
         * keeps its default verifier.
         */
        @JvmField
        var hostnameVerifier: HostnameVerifier? = null

        /**
         * Creates a socket factory that accepts any certificate, or null if it cannot be created.
         */
        private fun createTrustAllSocketFactory(): SSLSocketFactory? {
            // A fresh context is built on every call, so a trust-all connection shares no SSL
            // state with others.
            val trustAll = arrayOf<TrustManager>(TrustAllManager("trustAllHosts"))
            try {
                val sslContext = SSLContext.getInstance("TLS")
                // A null key manager array means no client certificate is offered. The
                // SecureRandom seeds the TLS session.
                sslContext.init(null, trustAll, SecureRandom())
                return sslContext.socketFactory
            } catch (e: Exception) {
                e.printStackTrace()
                // On null, openConnection keeps the connection's default socket factory but still
                // swaps in the permissive hostname verifier.
                return null
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Download state
    // ---------------------------------------------------------------------------
    private val progressChannels = ConcurrentHashMap<String, EventChannel>()
    /**
     * A sink exists only while Dart is listening on the download's progress channel. Progress
     * reported at other times is dropped.
     */
    private val progressSinks = ConcurrentHashMap<String, EventChannel.EventSink>()
    /**
     * Written on the main thread and read on IO threads by the copy loop on every chunk. If an id
     * is absent, the download is treated as cancelled. Entries are removed only by cancelDownload
     * or detach.
     */
    private val downloadJobs = ConcurrentHashMap<String, Job>()
    /**
     * SupervisorJob keeps one failed download from cancelling the others. Main is only the
     * default; downloads themselves are launched on Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Accepts any host name. It is used only on the ignoreSsl path.
     */
    private val trustAllHostnameVerifier = HostnameVerifier { _, _ -> true }

    /**
     * Attaches the plugin to the Flutter Engine.
     * Called when the plugin is initially loaded or re-attached.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.w("TrimDownload", "onAttachedToEngine")
        // Stored before the handler is set, because handleSetListener needs the binding's
        // messenger as soon as calls can arrive.
        this.flutterPluginBinding = flutterPluginBinding
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "trim_native_download")
        channel.setMethodCallHandler(this)
    }

    /**
     * Detaches the plugin from the Flutter Engine.
     * Called when the plugin is unloaded.
     */
    @Synchronized
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.w("TrimDownload", "onDetachedFromEngine")
        // The handler is cleared first so that no new download or listener call arrives while the
        // state below is torn down.
        channel.setMethodCallHandler(null)

        // Cancel all active download jobs
        downloadJobs.values.forEach { it.cancel() }
        // Clearing the map after cancelling also makes any copy loop still reading find no job and
        // throw CancelledException.
        downloadJobs.clear()
        progressSinks.clear()
        progressChannels.values.forEach { it.setStreamHandler(null) }
        progressChannels.clear()
        // After this the scope cannot launch again, so a later call to this same instance would
        // start no coroutine.
        scope.cancel()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")

            "download" -> startDownload(call, result)

            "setListener" -> handleSetListener(call, result)

            "cancelDownload" -> handleCancelDownload(call, result)

            else -> result.notImplemented()
        }
    }

    /**
     * Starts a download operation on a background thread.
     */
    private fun startDownload(call: MethodCall, result: Result) {
        val downloadId = call.argument<String>("downloadId") ?: run {
            result.error("INVALID_ARGUMENT", "downloadId is required", null)
            return
        }

        val url = call.argument<String>("url") ?: run {
            result.error("INVALID_ARGUMENT", "url is required", null)
            return
        }

        val savePath = call.argument<String>("savePath") ?: run {
            result.error("INVALID_ARGUMENT", "savePath is required", null)
            return
        }

        // Taken as Number because the Flutter codec delivers Dart ints as Integer or Long
        // depending on magnitude.
        val resumeSize = call.argument<Number>("resumeSize")?.toLong() ?: 0L
        val isResume = call.argument<Boolean>("isResume") ?: false

        val ignoreSsl = call.argument<Boolean>("ignoreSsl") ?: false
        // Applied after openConnection's defaults, so a caller header with the same name, such as
        // Connection, replaces the default.
        val headers = call.argument<Map<String, String>>("headers") ?: emptyMap()
        val deleteOnError = call.argument<Boolean>("deleteOnError") ?: false
        // Callers may name another header to read the expected length from. A missing or
        // non-numeric value becomes -1, meaning unknown.
        val lengthHeader = call.argument<String>("lengthHeader") ?: "content-length"

        // Launch download in a coroutine, started once stored (each chunk looks it up); it replies
        // exactly once, even when cancelled
        val job = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            // Every failure from performDownload lands in the catch below, including a
            // MalformedURLException from a bad url, which maps to IO_ERROR with code -500.
            val downloadResult = try {
                performDownload(
                    downloadId, url, savePath, resumeSize, isResume,
                    ignoreSsl, headers, lengthHeader, deleteOnError
                )
            } catch (e: Exception) {
                // NonCancellable lets the error reply reach Dart even when the job was cancelled,
                // so the Dart future always completes. The errorType string becomes the platform
                // error code and the whole map becomes its details.
                withContext(NonCancellable + Dispatchers.Main) {
                    val errorMap = buildErrorMap(e)
                    result.error(
                        errorMap["errorType"] as String,
                        e.message ?: "Download failed",
                        errorMap,
                        )
                }
                return@launch
            }
            // Also NonCancellable, so a result produced just as the job is cancelled is still
            // delivered.
            withContext(NonCancellable + Dispatchers.Main) {
                result.success(downloadResult)
            }
        }

        // A second download with the same id replaces this entry. The earlier job keeps running,
        // because its lookups find the newer, active job, and cancelDownload then reaches only the
        // newer one.
        downloadJobs[downloadId] = job
        // Starting only after storing prevents a first chunk that arrives quickly from finding no
        // entry and aborting as if cancelled.
        job.start()
    }

    /**
     * Returns true if the free space minus a reserve is smaller than the given size.
     */
    private fun isSpaceInsufficient(contentLength: Long): Boolean {
        // Measures the volume holding the primary external storage directory.
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        val availableBytes = stat.blockSizeLong * stat.availableBlocksLong
        val bufferSize = 500 * 1024 * 1024L // 500MB reserve
        // Example: with 2 GiB free, 1.5 GiB remain after the reserve, so a 2 GiB body is refused.
        // With an unknown length of -1, it is refused only when free space is already below the
        // reserve minus one byte.
        return availableBytes.toDouble() - bufferSize.toDouble() < contentLength
    }

    /**
     * Performs the actual download operation.
     */
    private suspend fun performDownload(
        downloadId: String,
        url: String,
        savePath: String,
        resumeSize: Long,
        isResume: Boolean,
        ignoreSsl: Boolean,
        headers: Map<String, String>,
        lengthHeader: String,
        deleteOnError: Boolean,
    ): Map<String, Any?> {
        val targetFile = File(savePath)
        // Missing parent directories are created. A failure here surfaces later when
        // FileOutputStream throws FileNotFoundException, which maps to FILE_NOT_FOUND.
        targetFile.parentFile?.mkdirs()

        // Created before the try, so a ClassCastException or malformed URL here leaves nothing to
        // close or disconnect.
        val connection = openConnection(url, ignoreSsl)
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null

        try {
            // Configure connection
            for ((key, value) in headers) {
                // The request never adds a Range header itself, so a resumed request depends on
                // the caller's headers to ask for the missing bytes.
                connection.setRequestProperty(key, value)
            }

            // Connect
            withContext(Dispatchers.IO) {
                connection.connect()
            }

            // Reading the response code sends the request if connect has not already done so.
            // Timeouts and DNS failures surface here or at connect.
            val statusCode = connection.responseCode
            val contentLengthStr = connection.getHeaderField(lengthHeader)
            val contentLength = contentLengthStr?.toLongOrNull() ?: -1L

            // Check for HTTP errors
            if (statusCode != HttpURLConnection.HTTP_OK &&
                statusCode != HttpURLConnection.HTTP_PARTIAL
            ) {
                // Response headers are copied so that Dart receives them in the error details, for
                // example on a 416 returned to a resume request that starts past the end.
                val responseHeaders = mutableMapOf<String, List<String>>()
                for ((key, values) in connection.headerFields) {
                    // HttpURLConnection stores the status line under the null key, and that key
                    // cannot go into the string-keyed map.
                    if (key != null) {
                        responseHeaders[key] = values?.toList() ?: emptyList()
                    }
                }
                throw HttpErrorException(
                    "HTTP error",
                    statusCode,
                    "HTTP_ERROR",
                    responseHeaders
                )
            }

            // Captured once and passed down so that every progress event can carry Last-Modified.
            val headerFields = connection.headerFields
            // A server that ignores the Range header sends the whole body (200): write it afresh
            val append = isResume && statusCode == HttpURLConnection.HTTP_PARTIAL

            // Check available space
            if (isSpaceInsufficient(contentLength)) {
                // The message text is what buildErrorMap matches to give error code -28.
                throw IOException("ENOSPC")
            }

            // Open streams and copy the response body
            return withContext(Dispatchers.IO) {
                // Both streams are kept in outer variables so the finally block can close
                // whichever of them was opened, even if a later step throws.
                val input = connection.inputStream
                inputStream = input
                // With append false the file is truncated. For example, a 200 response to a resume
                // request rewrites the file from byte 0, and resumeSize is passed as 0 so that
                // counting restarts too.
                val output = FileOutputStream(targetFile, append)
                outputStream = output
                streamToFile(
                    downloadId, input, output, if (append) resumeSize else 0L,
                    contentLength, append, targetFile, deleteOnError, headerFields
                )
                mapOf<String, Any?>(
                    "statusCode" to statusCode,
                    "filePath" to targetFile.absolutePath
                )
            }
        } finally {
            // Close streams and disconnect, logging failures
            try {
                // NonCancellable makes the close run even when the coroutine is being cancelled.
                // Each close sits in its own try so that one failure does not skip the others.
                withContext(NonCancellable + Dispatchers.IO) {
                    inputStream?.close()
                }
            } catch (e: Exception) {
                Log.w("TrimDownload", "Failed to close input stream: ${e.message}")
            }
            try {
                withContext(NonCancellable + Dispatchers.IO) {
                    outputStream?.close()
                }
            } catch (e: Exception) {
                Log.w("TrimDownload", "Failed to close output stream: ${e.message}")
            }
            try {
                connection.disconnect()
            } catch (e: Exception) {
                Log.w("TrimDownload", "Failed to disconnect: ${e.message}")
            }
        }
    }

    /**
     * Copies the input stream to the output stream with throttled progress updates.
     * Deletes the file on failure when deleteOnError is set.
     */
    @Throws(CancelledException::class)
    private suspend fun streamToFile(
        downloadId: String,
        inputStream: InputStream,
        outputStream: FileOutputStream,
        resumeSize: Long,
        contentLength: Long,
        isResume: Boolean,
        file: File,
        deleteOnError: Boolean,
        headerFields: Map<String?, List<String>>,
    ) {
        // Reads at most 32 KiB per iteration, so cancellation and the throttle are checked at that
        // granularity.
        val buffer = ByteArray(32 * 1024)
        var bytesRead: Int
        // Counting starts at the bytes already on disk, so "received" reports the whole file and
        // not just this response.
        var totalBytesRead = resumeSize
        var lastProgressUpdate = System.currentTimeMillis()
        var lastReportedBytes = resumeSize

        // Calculate total content length
        val totalContentLength = if (isResume && contentLength > 0) {
            // Example: 1,000 bytes already saved and a 206 response with length 4,000 give a total
            // of 5,000. An unknown length stays -1.
            contentLength + resumeSize
        } else {
            contentLength
        }

        try {
            // A read already blocked is not interrupted. Cancellation takes effect when the read
            // returns, and the 30-second read timeout bounds that wait.
            while (withContext(Dispatchers.IO) { inputStream.read(buffer) }.also { bytesRead = it } != -1) {
                // Check if download was cancelled
                val job = downloadJobs[downloadId]
                // cancelJob removes the entry, so the null check is what normally detects a
                // cancelDownload call. The thrown exception also passes through the catch below
                // before reaching startDownload.
                if (job == null || job.isCancelled) {
                    if (deleteOnError && file.exists()) {
                        file.delete()
                    }
                    throw CancelledException("Download cancelled")
                }

                // The loop is already on the IO dispatcher that the job was launched with, so each
                // switch here adds a cancellation check, not a thread change.
                withContext(Dispatchers.IO) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                totalBytesRead += bytesRead

                // Throttled progress updates (every 500ms)
                val now = System.currentTimeMillis()
                // Example: if chunks arrive every 100 ms, about one report goes out per five
                // chunks. The "speed" value sent is the byte count since the previous report, not
                // a per-second rate.
                if (now - lastProgressUpdate >= 500) {
                    reportProgress(
                        downloadId, totalBytesRead, totalContentLength,
                        totalBytesRead - lastReportedBytes, headerFields
                    )
                    lastReportedBytes = totalBytesRead
                    lastProgressUpdate = now
                }

                // Gives cancellation a suspension point even when reads return immediately.
                yield()
            }

            // The final report with a delta of 0 is sent only after a clean end of stream, so its
            // received count equals the bytes written.
            withContext(Dispatchers.IO) {
                outputStream.flush()
            }

            // Final progress for 100%
            reportProgress(downloadId, totalBytesRead, totalContentLength, 0, headerFields)
        } catch (e: Exception) {
            // Cleanup on error
            if (deleteOnError && file.exists()) {
                // Deletion is best effort. A failure is only logged, so the original exception
                // still propagates.
                try {
                    file.delete()
                } catch (ex2: Exception) {
                    Log.w("TrimDownload", "Failed to delete file on error: ${ex2.message}")
                }
            }
            // Rethrown unchanged so that buildErrorMap classifies the original cause.
            throw e
        }
    }

    /**
     * Sends a progress update to the download's event sink on the main thread.
     */
    private fun reportProgress(
        downloadId: String,
        received: Long,
        total: Long,
        bytesSinceLastReport: Long,
        headerFields: Map<String?, List<String>>,
    ) {
        // Sent as an empty string when the header is missing, because the event map has non-null
        // values.
        var lastModified = ""
        if (headerFields.containsKey("Last-Modified")) {
            lastModified = headerFields["Last-Modified"]?.firstOrNull() ?: ""
        }
        // The sink is looked up on the calling IO thread and captured, so an event already
        // launched still reaches that sink even if the listener is removed before it runs.
        val sink = progressSinks[downloadId]
        if (sink != null) {
            // Event sinks are called on the main thread, as Flutter platform channels require.
            scope.launch(Dispatchers.Main) {
                sink.success(
                    mapOf<String, Any>(
                        "downloadId" to downloadId,
                        "received" to received,
                        "total" to total,
                        "speed" to bytesSinceLastReport,
                        "lastModified" to lastModified
                    )
                )
            }
        }
    }

    /**
     * Opens an HTTP connection to the specified URL.
     */
    private fun openConnection(urlString: String, ignoreSsl: Boolean): HttpURLConnection {
        // Schemes other than http and https reach the plain cast below and fail with
        // ClassCastException, which is reported as UNKNOWN_ERROR.
        val url = URL(urlString)
        val connection: HttpURLConnection

        // Locale.US keeps lowercasing independent of the device's locale.
        when (url.protocol.lowercase(Locale.US)) {
            "https" -> {
                if (ignoreSsl) {
                    val httpsConn = url.openConnection() as HttpsURLConnection
                    // Trust any certificate and host for this connection only
                    createTrustAllSocketFactory()?.let { httpsConn.sslSocketFactory = it }
                    // The verifier is replaced even when the socket factory could not be created.
                    httpsConn.hostnameVerifier = trustAllHostnameVerifier
                    connection = httpsConn
                } else {
                    val httpsConn = url.openConnection() as HttpsURLConnection
                    // Apply stored SSL socket factory if available and host matches
                    if (HostChecks.matchesPolicy(url.host)) {
                        // Each stored value is applied independently. Whichever one is null leaves
                        // the connection's default in place.
                        sslSocketFactory?.let { httpsConn.sslSocketFactory = it }
                        hostnameVerifier?.let { httpsConn.hostnameVerifier = it }
                    }
                    connection = httpsConn
                }
            }
            else -> {
                connection = url.openConnection() as HttpURLConnection
            }
        }

        connection.requestMethod = "GET"
        // A connect or read that exceeds 30 seconds throws SocketTimeoutException, which is
        // reported as TIMEOUT with code -1001.
        connection.connectTimeout = 30000 // 30 seconds
        connection.readTimeout = 30000
        connection.doInput = true
        // Set here, before the caller's headers, so a caller header can replace it.
        connection.setRequestProperty("Connection", "keep-alive")
        connection.useCaches = false

        return connection
    }

    /**
     * Builds an error map from an exception for Flutter MethodChannel.
     */
    private fun buildErrorMap(e: Exception): Map<String, Any?> {
        // Order matters: SocketTimeoutException, ConnectException, EOFException,
        // UnknownHostException and FileNotFoundException are all IOExceptions, so they must be
        // matched before the IOException branch catches them as IO_ERROR.
        return when (e) {
            is CancelledException -> mapOf(
                "errorType" to "CANCELLED",
                "errorCode" to -999,
                "message" to (e.message ?: "Download was cancelled"),
                "details" to emptyMap<String, Any?>()
            )
            is SocketTimeoutException -> mapOf(
                "errorType" to "TIMEOUT",
                "errorCode" to -1001,
                "message" to (e.message ?: "Request timed out"),
                "details" to mapOf("timeOut" to e.javaClass.simpleName)
            )
            is ConnectException -> mapOf(
                "errorType" to "NO_INTERNET",
                "errorCode" to -1009,
                "message" to (e.message ?: "No internet connection"),
                "details" to mapOf("noInternet" to e.javaClass.simpleName)
            )
            is EOFException -> mapOf(
                "errorType" to "NETWORK_ERROR",
                "errorCode" to -1004,
                "message" to (e.message ?: "NETWORK_ERROR"),
                "details" to mapOf("networkError" to e.javaClass.simpleName)
            )
            is UnknownHostException -> mapOf(
                "errorType" to "DNS_LOOKIN_FAILED",
                "errorCode" to -1010,
                "message" to (e.message ?: "dns lookin failed"),
                "details" to mapOf("dns" to e.javaClass.simpleName)
            )
            is HttpErrorException -> mapOf(
                "errorType" to (e.errorType ?: "HTTP_ERROR"),
                "errorCode" to (e.statusCode ?: -1011),
                "message" to e.message.orEmpty(),
                "details" to mapOf(
                    "httpCode" to (e.statusCode ?: -1011),
                    "responseHeaders" to e.responseHeaders
                )
            )
            is FileNotFoundException -> mapOf(
                "errorType" to "FILE_NOT_FOUND",
                "errorCode" to -1100,
                "message" to (e.message ?: "File not found"),
                "details" to mapOf("path" to (e.message ?: ""))
            )
            is SecurityException -> mapOf(
                "errorType" to "PERMISSION_DENIED",
                "errorCode" to -403,
                "message" to (e.message ?: "Permission denied"),
                "details" to emptyMap<String, Any?>()
            )
            is IOException -> mapOf(
                "errorType" to "IO_ERROR",
                "errorCode" to when {
                    // Matches the message thrown by performDownload's space check, as well as any
                    // other IOException message that contains that text.
                    e.message?.contains("ENOSPC") == true -> -28
                    e.message?.contains("Network") == true -> -1000
                    else -> -500
                },
                "message" to (e.message ?: "IO error"),
                "details" to mapOf("ioErrorType" to e.javaClass.simpleName)
            )
            else -> mapOf(
                "errorType" to "UNKNOWN_ERROR",
                "errorCode" to -1,
                "message" to (e.message ?: "Unknown error"),
                "details" to mapOf("exceptionType" to e.javaClass.simpleName)
            )
        }
    }

    /**
     * Handles setListener method call from Flutter.
     */
    private fun handleSetListener(call: MethodCall, result: Result) {
        val downloadId = call.argument<String>("downloadId") ?: run {
            result.error("INVALID_ARGUMENT", "downloadId is required", null)
            return
        }

        // Dart must then listen on "trim_native_download/progress/<id>". Progress sent before
        // onListen runs is dropped, because no sink exists yet.
        createProgressChannel(downloadId)
        result.success(true)
    }

    /**
     * Handles cancelDownload method call from Flutter.
     */
    private fun handleCancelDownload(call: MethodCall, result: Result) {
        val downloadId = call.argument<String>("downloadId") ?: run {
            result.error("INVALID_ARGUMENT", "downloadId is required", null)
            return
        }

        // Only the job is cancelled here. Its own Result is still answered from the coroutine,
        // normally with a CANCELLED error.
        cancelJob(downloadId)
        // The listener is dropped too, so a cancelled download sends no further progress. An
        // unknown id still gets true.
        removeDownload(downloadId)

        result.success(true)
    }

    /**
     * Creates a progress event channel for a specific download ID.
     */
    @Synchronized
    private fun createProgressChannel(downloadId: String) {
        // Calling setListener twice for one id builds a new channel whose handler replaces the
        // earlier one on the same name.
        val channel = EventChannel(
            flutterPluginBinding.binaryMessenger, "trim_native_download/progress/$downloadId"
        )

        channel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // The sink is stored only when Flutter supplies one. The copy loop picks it up at
                // its next report.
                if (events != null) {
                    progressSinks[downloadId] = events
                }
            }

            override fun onCancel(arguments: Any?) {
                // Later progress for this id is dropped, but the download itself continues.
                progressSinks.remove(downloadId)
            }
        })

        // Stored so that removeDownload and onDetachedFromEngine can clear the handler.
        progressChannels[downloadId] = channel
    }

    /**
     * Cancels a download job.
     */
    private fun cancelJob(downloadId: String) {
        // Removing the job, not just cancelling it, is what the copy loop detects at its next
        // chunk.
        downloadJobs[downloadId]?.cancel(CancelledException("Download cancelled"))
        downloadJobs.remove(downloadId)
    }

    /**
     * Removes download state for a given download ID.
     */
    @Synchronized
    private fun removeDownload(downloadId: String) {
        // Repeats cancelJob's removal. Removing a key that is already gone has no effect, so
        // calling this again for the same id is harmless.
        downloadJobs.remove(downloadId)
        progressSinks.remove(downloadId)
        // Clearing the handler unregisters the channel name on the messenger, so a later
        // setListener for the same id starts afresh.
        progressChannels[downloadId]?.setStreamHandler(null)
        progressChannels.remove(downloadId)
    }
}
