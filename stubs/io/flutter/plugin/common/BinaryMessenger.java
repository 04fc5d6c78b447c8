// Stand-in for the Flutter v1 embedding (io.flutter is not served): the link to the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
