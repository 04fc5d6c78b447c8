// Stand-in for the Flutter v1 embedding (io.flutter is not served): the native half of a Flutter view.
package io.flutter.view;

public class FlutterNativeView {
}
