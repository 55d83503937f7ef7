/* Stand-in for the Flutter embedding (not served): the plugins attached to one engine. */
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches the plugin to the engine; a second plugin of the same class is ignored. */
    void add(FlutterPlugin plugin);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);

    /** Detaches and drops the plugin of that class, if any. */
    void remove(Class<? extends FlutterPlugin> pluginClass);
}
