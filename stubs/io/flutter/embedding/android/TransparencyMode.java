/* Stand-in for the Flutter embedding (not served): whether the Flutter surface would be transparent. */
package io.flutter.embedding.android;

public enum TransparencyMode {
    opaque,
    transparent
}
