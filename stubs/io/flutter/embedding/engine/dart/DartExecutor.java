/* Stand-in for the Flutter embedding (not served): an in-process messenger with a "Dart side".
 *
 * Host code registers handlers with setMessageHandler and sends with send(...).
 * Whoever plays Dart (a test, or the app's start) registers handlers with setDartMessageHandler
 * and sends to the host with dispatchFromDart(...). A message with no handler gets a null reply.
 * Everything runs synchronously on the calling thread.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> hostHandlers = new LinkedHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new LinkedHashMap<>();
    private boolean executingDart;

    public DartExecutor() {}

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        executingDart = true;
    }

    public boolean isExecutingDart() {
        return executingDart;
    }

    // Host side.

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    /** Host to Dart: goes to the Dart-side handler of the channel, or replies null if none. */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            hostHandlers.remove(channel);
        } else {
            hostHandlers.put(channel, handler);
        }
    }

    /** The host channels that have a handler, in order of registration. */
    public Set<String> getChannels() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(hostHandlers.keySet()));
    }

    // Dart side.

    /** Registers what "Dart" does with messages the host sends on channel; null clears it. */
    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /** Dart to host: goes to the host handler of the channel, or replies null if none. */
    public void dispatchFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        deliver(hostHandlers.get(channel), message, reply);
    }

    private static void deliver(BinaryMessageHandler handler, ByteBuffer message, BinaryReply reply) {
        BinaryReply target = reply == null ? ignored -> {} : reply;
        if (handler == null) {
            target.reply(null);
            return;
        }
        if (message != null) {
            message.rewind();
        }
        handler.onMessage(message, answer -> {
            if (answer != null) {
                answer.rewind();
            }
            target.reply(answer);
        });
    }

    /** Which Dart function would run; recorded only. */
    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", "main");
        }
    }
}
