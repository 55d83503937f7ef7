/* Stand-in for the Flutter embedding (not served): how Flutter content would be rendered. */
package io.flutter.embedding.android;

public enum RenderMode {
    surface,
    texture,
    image
}
