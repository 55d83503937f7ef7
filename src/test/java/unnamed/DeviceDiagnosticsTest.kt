/*
 * Checks that DeviceIdUtils makes a device id once, stores it in a file under its documents folder
 * and reads it back. It also checks that MusicPlaybackDiagnostics writes events as JSON lines and
 * rotates a full log file.
 */
package unnamed

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceDiagnosticsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun deviceIdIsMadeOnceAndReadBackFromItsFile() {
        val id = DeviceIdUtils.getDeviceId()
        // The id is 40 upper-case hex digits.
        assertTrue(id, Regex("[0-9A-F]{40}").matches(id))
        val file = File(DeviceIdUtils.documentsDir, "${context.packageName}/.deviceinfo.rtf")
        assertEquals(id, file.readText())

        // With the in-memory id cleared, init must take the id from the file.
        DeviceIdUtils.deviceId = ""
        file.writeText("CACHED")
        DeviceIdUtils.init(context)
        assertEquals("CACHED", DeviceIdUtils.getDeviceId())
    }

    @Test
    fun diagnosticsAreWrittenAsJsonLinesAndRotated() {
        val dir = File(context.getExternalFilesDir(null), "music_playback_diagnostics").apply { mkdirs() }
        val first = File(dir, "music_playback_service_diag_0.jsonl")
        first.writeText("x".repeat(2 * 1024 * 1024 - 10) + "\n")

        MusicPlaybackDiagnostics.logEvent(context, "play", MusicPlaybackDiagnostics.buildObject("state", "started"), null)
        MusicPlaybackDiagnostics.diagExecutor.submit {}.get()

        // The old file, 2 MiB - 10 bytes plus a newline = 2,097,143 bytes, has moved to _1, and _0
        // holds the new entry alone.
        assertEquals(2 * 1024 * 1024 - 9L, File(dir, "music_playback_service_diag_1.jsonl").length())
        val entry = JSONObject(first.readLines().single())
        assertEquals("play", entry.getString("event"))
        assertEquals("started", entry.getJSONObject("service").getString("state"))
        assertTrue(entry.getJSONObject("system").has("network"))
    }
}
