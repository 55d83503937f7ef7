/* Stand-in for the Flutter embedding (not served): an app component that holds an engine alone. */
package io.flutter.embedding.android;

public interface ExclusiveAppComponent<T> {
    /** Called when another component takes the engine. */
    void detachFromFlutterEngine();

    T getAppComponent();
}
