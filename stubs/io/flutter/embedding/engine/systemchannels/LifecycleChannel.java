/* Stand-in for the Flutter embedding (not served): records the app lifecycle state last reported. */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;

public class LifecycleChannel {
    private final BinaryMessenger messenger;
    private String lastState;

    public LifecycleChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void appIsResumed() {
        lastState = "resumed";
    }

    public void appIsInactive() {
        lastState = "inactive";
    }

    public void appIsPaused() {
        lastState = "paused";
    }

    /** "resumed", "inactive", "paused", or null before any report. */
    public String getLastState() {
        return lastState;
    }
}
