/* Stand-in for the Flutter embedding (not served): the platform channel, holding only its messenger. */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;

public class PlatformChannel {
    private final BinaryMessenger messenger;

    public PlatformChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}
